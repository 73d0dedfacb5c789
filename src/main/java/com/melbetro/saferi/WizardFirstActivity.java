/*
 * A two-button wizard step: "yes" opens MonitorActivity, "no" opens ReportActivity, and either
 * choice finishes this screen with a fade. The back key must be pressed twice within two seconds
 * to leave. The first press shows a hint and sets backPressedOnce, and a delayed handler message
 * clears the flag again.
 */
package com.melbetro.saferi;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Toast;

public class WizardFirstActivity extends Activity implements View.OnClickListener
{
	private boolean backPressedOnce=false;
	private Handler handler = null;
	Toast backToast;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		AppUtils.init();
		super.onCreate(savedInstanceState);
		
		Thread.setDefaultUncaughtExceptionHandler(((SaferiApplication)getApplicationContext()).crashHandler);
		
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_wizardfirst);

		// Message 0 resets the back-press flag; it is posted 2000 ms after the first press.
		handler = new Handler(new Handler.Callback()
		{
			@Override
			public boolean handleMessage(Message msg)
			{
				if(msg.what==0)
					backPressedOnce=false;
				return true;
			}
		});
		
		findViewById(R.id.txt_btn_yes).setOnClickListener(this);
		findViewById(R.id.txt_btn_no).setOnClickListener(this);
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		if(keyCode == KeyEvent.KEYCODE_BACK)
		{
			// For example, a press at 0 s followed by one at 1.5 s finishes the screen, while a
			// second press at 2.5 s just shows the hint again.
			if(!backPressedOnce)
			{
				backToast = Toast.makeText(this, getString(R.string.comm_msg_press_back_again), Toast.LENGTH_SHORT);
				backToast.show();
				backPressedOnce = true;
				handler.sendEmptyMessageDelayed(0, 2000);
				return false;
			}
			else
			{
				// backToast is always set here because the flag is only true after the first
				// branch has created it.
				backToast.cancel();
				finish();
				return super.onKeyDown(keyCode, event);
			}
		}
		else
		{
			return super.onKeyDown(keyCode, event);
		}
	}

	
	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
	}

	@Override
	public void onClick(View v)
	{
		Intent intent = null;
		if(v == this.findViewById(R.id.txt_btn_yes))
			intent = new Intent(this, MonitorActivity.class);
		else if(v == this.findViewById(R.id.txt_btn_no))
			intent = new Intent(this, ReportActivity.class);
		else
			return;
		
		// Finishing after the launch removes this screen from the back stack.
		startActivity(intent);
		overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
		finish();
	}
}
