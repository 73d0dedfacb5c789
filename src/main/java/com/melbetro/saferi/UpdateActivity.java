/*
 * Offers buttons that open the app's listing in an installed store app through an ACTION_VIEW
 * intent. When AppUtils.getStoreType returns "o", only the second store's button is shown. If no
 * app can handle the intent, a toast is shown and the screen stays open. AppUtils.init runs before
 * super.onCreate, and requestWindowFeature runs before setContentView, which that call requires.
 */
package com.melbetro.saferi;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.TextView;
import android.widget.Toast;

/**
 * Screen that sends the user to an app store to update, choosing the store from
 * AppUtils.getStoreType.
 */
public class UpdateActivity extends Activity implements View.OnClickListener
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		AppUtils.init();
		super.onCreate(savedInstanceState);
		
		Thread.setDefaultUncaughtExceptionHandler(((SaferiApplication)getApplicationContext()).crashHandler);
		
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_update);

		findViewById(R.id.linear_btn_playstore).setOnClickListener(this);
		findViewById(R.id.linear_btn_onestore).setOnClickListener(this);
		
		((TextView)findViewById(R.id.txt_etc1)).setText(AppUtils.getStyledText(this, R.string.update_txt_help1));
		((TextView)findViewById(R.id.txt_etc2)).setText(AppUtils.getStyledText(this, R.string.update_txt_help2));
		
		// The first button is visible unless the layout hides it, so only the "o" case changes
		// visibility.
		if(AppUtils.getStoreType(this).equals("o")) {
			findViewById(R.id.linear_btn_playstore).setVisibility(View.GONE);
			findViewById(R.id.linear_btn_onestore).setVisibility(View.VISIBLE);
		}
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		// Touches on the activity outside any view are reported as not handled.
		return false;
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
	}
	
	@Override
	public void onClick(View v)
	{
		// Buttons are matched by comparing the clicked view with the looked-up view by identity.
		if(v == findViewById(R.id.linear_btn_playstore)) {
			try {
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setData(Uri.parse("market://details?id=" + "com.melbetro.saferi"));
				startActivity(intent);
			} catch(Exception e) {
				// startActivity throws ActivityNotFoundException when no installed app handles the
				// URI, which this catch turns into a toast.
				Toast.makeText(this, getString(R.string.update_alert_run), Toast.LENGTH_SHORT).show();
				return;
			}
		} else if(v == findViewById(R.id.linear_btn_onestore)) {
			try {
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setData(Uri.parse("onestore://common/product/0000754801"));
				startActivity(intent);
			} catch (Exception e) {
				Toast.makeText(this, getString(R.string.update_alert_run), Toast.LENGTH_SHORT).show();
				return;
			}
		} else {
			return;
		}
		
		try {
			// This is reached only after a successful launch and disables the transition
			// animation; the activity itself is not finished.
			overridePendingTransition(0, 0);
		} catch(Exception e) {
			Toast.makeText(this, getString(R.string.update_alert_run), Toast.LENGTH_SHORT).show();
		}
	}
}
