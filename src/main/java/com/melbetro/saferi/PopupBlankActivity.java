/*
 * Opens an empty dimmed window that turns the screen on and shows over the lock screen, then
 * closes itself half a second after onCreate. Its finish also removes the task, and its handler
 * ignores every message, serving only to post that delayed close on the main thread.
 */
package com.melbetro.saferi;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.Window;
import android.view.WindowManager;

public class PopupBlankActivity extends Activity 
{
	//액티비티
    private Handler handler;
	
    //finish
	//------
	@Override
	public void finish()
	{       		
		// The delayed close comes through here, so the short-lived task is also removed from the
		// recents list.
		super.finishAndRemoveTask();
	}
	//------
	//finish
	
	//onDestroy
	//---------
	@Override
	public void onDestroy()
	{
	    super.onDestroy();
	}		
	//---------
	//onDestroy
	
	//onCreate
	//--------
    @Override
    protected void onCreate(Bundle savedInstanceState) 
    {        
		AppUtils.init();
		
        super.onCreate(savedInstanceState);
        
        Thread.setDefaultUncaughtExceptionHandler(((SaferiApplication)this.getApplicationContext()).crashHandler);
        
        WindowManager.LayoutParams lpWindow = new WindowManager.LayoutParams();
        
        lpWindow.flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND;
        lpWindow.dimAmount = 0.6f;	//나머지 부분 dim 처리
        
        // setAttributes replaces all window attributes with the new params, so the wake and
        // lock-screen flags must be added after it.
        this.getWindow().setAttributes(lpWindow);
        
        Window window = this.getWindow();
    	window.addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
    	window.addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
    	window.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
    	
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);   //타이틀바 없애기 앞에 선언되어야 한다.
        
        setContentView(R.layout.activity_popupblank);

        this.handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    default:
                        break;
                }
            }
        };

        // 잠시 후 스스로 닫힘
        handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				// Runs 500 ms after onCreate, on the main looper the handler was built with.
				finish();
			}
        }, 500);
    }
	//--------
	//onCreate

	//onConfigurationChanged
	//----------------------
	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
	    super.onConfigurationChanged(newConfig);
	    
	}
	//----------------------
	//onConfigurationChanged
	
}
