/*
 * Runs a permission setup screen with three rows: basic permissions, battery optimisation
 * exemption and overlay display. updateToggles reads each status from AppUtils, hides rows whose
 * status is 1 and recolours the toggles. It enables the next button only when basic and battery
 * are both done, and moves on to IntroActivity by itself when all three are done. Tapping a row
 * whose status is 2 asks for the permission or opens the matching system settings screen. Each
 * return to this activity, through onResume or onActivityResult, runs updateToggles again, which
 * keeps the screen in step. The back key has to be pressed twice within two seconds to close the
 * screen.
 */
package com.melbetro.saferi;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import app.device.DeviceInfo;

import dialog.CustomDialog;

public class PermActivity extends Activity implements OnClickListener {
    public Context context = this;
    public DeviceInfo packetManager = new DeviceInfo(this);
    /**
     * Set by the first back press and cleared by handler message 0 two seconds later.
     */
    private boolean backPressed = false;

    public CustomDialog dialog = null;
    private Toast toast;
    private Handler handler;
    
    /**
     * Only the basic check sets next and allDone to true. A battery status other than 1 clears
     * both, and a popup status other than 1 clears only allDone. So next means basic and battery,
     * and allDone means all three. For example, basic 1, battery 1 and popup 2 gives next true and
     * allDone false.
     */
    public void updateToggles() {
    	
    	boolean next = false;
    	boolean allDone = false;
    	
    	// 기본설정
    	if ( AppUtils.getBasicStatus(context, packetManager) == 1 ) {
    		findViewById(R.id.linear_basic).setVisibility(View.GONE);
			((ImageView) findViewById(R.id.img_basic)).setImageResource(R.drawable.toggle_bg_on);
			next = true;
			allDone = true;
    	} else {
    		findViewById(R.id.linear_basic).setVisibility(View.VISIBLE);
    		((ImageView) findViewById(R.id.img_basic)).setImageResource(R.drawable.toggle_bg_off);
    		next = false;
    		allDone = false;
    	}    	
        
    	// 배터리설정
    	if ( AppUtils.getBatteryStatus(context) == 1 ) {
    		findViewById(R.id.linear_batt).setVisibility(View.GONE);
    		((ImageView) findViewById(R.id.img_batt)).setImageResource(R.drawable.toggle_bg_on);
    	} else {
    		findViewById(R.id.linear_batt).setVisibility(View.VISIBLE);
    		((ImageView) findViewById(R.id.img_batt)).setImageResource(R.drawable.toggle_bg_off);
    		next = false;
    		allDone = false;
    	}
    	
    	if ( AppUtils.getPopupStatus(this) == 1 ) {
    		findViewById(R.id.linear_popup).setVisibility(View.GONE);
    		((ImageView) findViewById(R.id.img_popup)).setImageResource(R.drawable.toggle_bg_on);
    	} else {
    		findViewById(R.id.linear_popup).setVisibility(View.VISIBLE);
    		((ImageView) findViewById(R.id.img_popup)).setImageResource(R.drawable.toggle_bg_off);
    		allDone = false;
    	}
    	
    	// When next is false the listener is removed, so taps on tv_next are ignored until the
    	// statuses change.
    	if ( next ) {
    		findViewById(R.id.tv_next).setBackgroundColor(Color.parseColor("#0166AF"));
    		((TextView) findViewById(R.id.tv_next)).setTextColor(Color.parseColor("#FFFFFF"));
    		findViewById(R.id.tv_next).setOnClickListener(this);
    	} else {
    		findViewById(R.id.tv_next).setBackgroundColor(Color.parseColor("#FFFFFF"));
    		((TextView) findViewById(R.id.tv_next)).setTextColor(Color.parseColor("#B8B8B8"));
    		findViewById(R.id.tv_next).setOnClickListener(null);
    	}
    	
    	// Leaves without the SKIPCHKPERM extra. Because onResume calls this method, opening the
    	// screen with everything already granted goes straight on.
    	if ( allDone ) {
    		Intent intent = new Intent(this, IntroActivity.class);
            startActivity(intent);
			overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
            finish();
    	}
    	
    	
    }
    
    
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Refreshes the rows after returning from a settings screen or a permission flow started
        // with startActivityForResult.
        updateToggles();
        super.onActivityResult(requestCode, resultCode, intent);
    }
    
    // 버튼 클릭
    @Override
    public void onClick(View v) {
    	
    	Intent intent = null;
        Bundle bundle = null;
    	
    	// 기본설정
    	if (v == findViewById(R.id.linear_basic)) {
    		// Asks for the permissions in packetManager.requiredPermissions with request code 1.
    		// The outcome arrives in onRequestPermissionsResult, and status values other than 2 do
    		// nothing.
    		if ( AppUtils.getBasicStatus(context, packetManager) == 2 ) {
    			requestPermissions(packetManager.requiredPermissions.toArray(new String[0]), 1);
    		}
    		
    	// 배터리설정	
    	} else if (v == findViewById(R.id.linear_batt)) {
    		if ( AppUtils.getBatteryStatus(context) == 2 ) {
    			
    			// The dialog's positive button opens the system request to ignore battery
    			// optimisations for this package, with request code 2.
    			// @SuppressLint("BatteryLife") silences the lint warning about that intent.
    			this.dialog = new CustomDialog(this);
        		this.dialog.setTitle(getString(R.string.report_diag_setup_batt_title));
        		this.dialog.setMessage(getString(R.string.report_diag_setup_batt_content));
        	    this.dialog.setPositiveButton(
        	    	getString(R.string.comm_diag_setting),
        	        new OnClickListener() {
        	        	@SuppressLint("BatteryLife")
	                    @Override
	                    public void onClick(View v) {
	        	            dialog.dismiss();

	        	            Intent intent = new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
	        	                    Uri.parse("package:" + getPackageName()));

	        	            startActivityForResult(intent, 2);
	        	        	
	        	        }
        	        }
        	    );
    	    	
        	    this.dialog.setCancelable(true);
        	    this.dialog.show();
    		}    		
    	
    	// 배너설정
    	} else if (v == findViewById(R.id.linear_popup)) {
    		if ( AppUtils.getPopupStatus(context) == 2 ) {    			
    			// The message is formatted with the app name. The positive button opens the
    			// overlay permission screen for this package, with request code 3.
    			this.dialog = new CustomDialog(this);
        		this.dialog.setTitle(getString(R.string.perm_popup_name));//배너표시
        		this.dialog.setMessage(String.format(getString(R.string.perm_popup_dlg), getString(R.string.app_name)));
        	    this.dialog.setPositiveButton(
        	    	getString(R.string.comm_diag_ok),
        	        new OnClickListener() {
	                    @Override
	                    public void onClick(View v) {	
	        	            dialog.dismiss();

	        	            Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
	        	                    Uri.parse("package:" + getPackageName()));

	        	            startActivityForResult(intent, 3);
	        	        	
	        	        }
        	        }
        	    );
    	    	
        	    this.dialog.setCancelable(true);
        	    this.dialog.show();
    		} 
    		
    	// 다음단계Btn
        } else if (v == findViewById(R.id.tv_next)) {
        	
        	// A manual next step passes SKIPCHKPERM "Y" to IntroActivity. The automatic path in
        	// updateToggles does not.
        	bundle = new Bundle();
            bundle.putString("SKIPCHKPERM", "Y");
        	
            intent = new Intent(this, IntroActivity.class).putExtras(bundle);
            startActivity(intent);
			overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
            finish();
        }
    	
	}
    
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

    }
    
    // Activity 초기화
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // 공용모듈 초기화
        AppUtils.init();

        super.onCreate(savedInstanceState);

        Thread.setDefaultUncaughtExceptionHandler(((SaferiApplication) getApplicationContext()).crashHandler);

        setContentView(R.layout.activity_perm);
        
        // The handler runs on the main looper. Message 0, sent two seconds after the first back
        // press, resets the back flag.
        handler = new Handler(Looper.getMainLooper()) {            
            @Override
            public void handleMessage(Message msg) {

                if(msg.what == 0){
                    backPressed = false;
                }
            }
        };

        // tv_next gets its listener in updateToggles, depending on the statuses.
        findViewById(R.id.linear_basic).setOnClickListener(this);
        findViewById(R.id.linear_batt).setOnClickListener(this);
        findViewById(R.id.linear_popup).setOnClickListener(this);
    }
    
    // Activity Shown
    @Override
    public void onResume() {
    	super.onResume();
    	updateToggles();
    }

    // 권한체크
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // result becomes false if any grant is denied. An empty grantResults array leaves it true,
        // so no dialog appears.
        boolean result = true;
        for (int i = 0; i < grantResults.length; i++) {
            if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                result = false;
            }
        }
        if (!result) {
        	
        	// The deny dialog can either just close or open the app's details settings. It reuses
        	// requestCode, so onActivityResult refreshes the rows on return.
        	this.dialog = new CustomDialog(this);
        	this.dialog.setTitle(getString(R.string.perm_alert_deny_title));
        	this.dialog.setMessage(getString(R.string.perm_alert_deny_content));
    	    this.dialog.setNegativeButton(
    	    	getString(R.string.comm_diag_close),
    	        new OnClickListener() {
    	            @Override
    	            public void onClick(View v) {
    	                dialog.dismiss();
    	            }
    	        });
    	    this.dialog.setPositiveButton(
    	            getString(R.string.perm_alert_btn),
    	            new OnClickListener() {
    	                @Override
    	                public void onClick(View v) {
    	                    dialog.dismiss();
    	                    Intent i = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
    	                            Uri.fromParts("package", getPackageName(), null));
    	                    startActivityForResult(i, requestCode);
    	                }
    	            });
    	    this.dialog.setCancelable(true);
    	    this.dialog.show();
    	}
    }
    

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // The first press shows a toast, sets the flag, schedules the reset and returns false
        // without calling super, so the activity stays open. A second press within 2000 ms cancels
        // the toast and finishes the activity. Other keys go straight to super.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (!backPressed) {
                this.toast = Toast.makeText(this, getString(R.string.comm_msg_press_back_again), Toast.LENGTH_SHORT);
                this.toast.show();
                backPressed = true;
                handler.sendEmptyMessageDelayed(0, 2000);
                return false;
            } else {
                this.toast.cancel();
                finish();
            }
        }
        return super.onKeyDown(keyCode, event);
    }
}
