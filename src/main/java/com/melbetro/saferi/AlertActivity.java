/*
 * Shows an HTML message from the "ALERTMSG" extra, with tappable links. If the intent, the extras
 * or the key is missing, the layout's own text stays.
 */
package com.melbetro.saferi;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.view.MotionEvent;
import android.view.Window;
import android.widget.TextView;

public class AlertActivity extends Activity {
		
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		AppUtils.init();
		super.onCreate(savedInstanceState);
		Thread.setDefaultUncaughtExceptionHandler(((SaferiApplication)getApplicationContext()).crashHandler);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_alert);
		
		String msg = "";
		try {
			Intent intent = getIntent();
			if (intent != null) {
				Bundle datas = intent.getExtras();
				if (datas != null)
					msg = datas.getString("ALERTMSG");
			}
		} catch (Exception e) {
			msg = "";
		}
		
		// Bundle.getString returns null for an absent key, so null is treated as empty.
		if (msg == null) msg = "";
		
		if (!msg.equals("")) {
			TextView txtAlertMsg = (TextView)findViewById(R.id.alert_msg);
			txtAlertMsg.setText(AppUtils.fromHtml(msg));
			// Without LinkMovementMethod, links in the HTML text would be shown but not respond to
			// taps.
			txtAlertMsg.setMovementMethod(LinkMovementMethod.getInstance());
		}		
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Returning false without calling the base handler skips its default handling of touches
		// that no view consumes.
		return false;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}
}
