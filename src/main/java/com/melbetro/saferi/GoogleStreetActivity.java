/*
 * Shows a Street View panorama at the position passed in the intent, in a full-screen window with
 * no title or action bar. onCreate reads POSX as longitude and POSY as latitude. The panorama
 * callback then enables panning, navigation, zoom and street names and moves to that point, and
 * the back button closes the screen.
 */
package com.melbetro.saferi;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;

import com.google.android.gms.maps.SupportStreetViewPanoramaFragment;
import com.google.android.gms.maps.model.LatLng;

import streetview.PanoramaReadyCallback;
import streetview.StreetViewPanorama;

public class GoogleStreetActivity extends androidx.appcompat.app.AppCompatActivity implements OnClickListener {
	public Context context = this;
	public Double longitude;
	/**
	 * The chained assignment sets both coordinates to 0.0, which stays in place when no extras
	 * arrive.
	 */
	public Double latitude = longitude = 0.0;
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		AppUtils.init();
		super.onCreate(savedInstanceState);

		Thread.setDefaultUncaughtExceptionHandler(((SaferiApplication)getApplicationContext()).crashHandler);
		
		// Hardware acceleration and full screen are set on the window before the layout is
		// inflated.
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED, WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		//// FEATURE_NO_TITLE은 setContentView 보다 위에 나와야함 ////
		requestWindowFeature(Window.FEATURE_NO_TITLE);	
		getSupportActionBar().hide();
		setContentView(R.layout.activity_google_streetview);
				
		try {
			Intent intent = getIntent();
			if(intent != null) {
				Bundle extras = intent.getExtras();
				if(extras != null) {
					// Bundle.getDouble returns 0.0 for a missing key, so an absent coordinate
					// stays at 0.0.
					this.longitude = extras.getDouble("POSX");
					this.latitude  = extras.getDouble("POSY");					
				}
			}
		} catch(Exception e) {}
		
		findViewById(R.id.top_btn_back).setOnClickListener(this);
		
		SupportStreetViewPanoramaFragment streetViewPanoramaFragment =(SupportStreetViewPanoramaFragment)getSupportFragmentManager()
                                                                    .findFragmentById(R.id.frgm_streetview);
        streetViewPanoramaFragment.getStreetViewPanoramaAsync(new PanoramaReadyCallback() {
            @Override
            public void onPanoramaReady(StreetViewPanorama panorama) {
                panorama.setPanningGesturesEnabled(true);
                panorama.setUserNavigationEnabled(true);
				panorama.setZoomGesturesEnabled(true);
				panorama.setStreetNamesVisible(true);
				// LatLng takes latitude first, so POSY comes before POSX here.
				panorama.setPosition(new LatLng(latitude, longitude), 1000);
            }
        });
	}
	
	@Override
	public void onClick(View v) {
		if (v == findViewById(R.id.top_btn_back)) {
			finish();	
		}
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
	}
}
