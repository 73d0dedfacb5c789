/*
 * Shows the "see more" menu screen. onCreate loads the stored config and app info, copies optional
 * intent extras, wires every row to onClick and fills in the login ID and version. onClick routes
 * each tapped view to another screen, a logout dialog, a manual page or the hidden developer
 * toggle. The retire screen is started for a result, and onActivityResult turns a "Y" answer into
 * a logout through LoginActivity. The back key returns to the monitor or report screen instead of
 * simply closing this one.
 */
package com.melbetro.saferi;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.location.Location;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.Date;

import dialog.CustomDialog;
import app.device.DeviceInfo;

/**
 * Registers itself as the click listener for all top-bar and body rows, so onClick tells them
 * apart by comparing the clicked view with findViewById results.
 */
public class SeeMoreActivity extends Activity implements View.OnClickListener {

	public Context 		context 	= this;
	/**
	 * Built while the activity is constructed, but its values are only usable after loadConfig
	 * succeeds in onCreate.
	 */
	public ConfigStore 	config 		= new ConfigStore(this);
	public DeviceInfo 	appInfo 	= new DeviceInfo(this);
	/**
	 * Kept in a field so the anonymous button listeners in onClick can dismiss the same dialog
	 * they belong to.
	 */
	public CustomDialog dialog 		= null;
	/**
	 * Counts taps on the version row for the life of this activity instance; it is never reset in
	 * this class.
	 */
	public int			versionClickCount = 0;
	
	/**
	 * The three extras default to empty strings so later equals calls never see null.
	 */
	private String  	prevActivity	= "";
	private String		autoActivity	= "";
	private String		autoEtc			= "";

	// onActivityResult로 응답시 전송할때 사용하는 키값
	private final static int REQCODE_RETIRE 		= 1; 


	@Override 
	protected void onCreate(Bundle savedInstanceState) { 
		// Runs before super.onCreate, so AppUtils is set up before any framework callback or later
		// code here can use it.
		AppUtils.init();

		super.onCreate(savedInstanceState); 

		// for catching exception
		SaferiApplication app = (SaferiApplication)getApplicationContext();
    	// Replaces the process-wide default handler, so an uncaught exception on any thread goes
    	// to the application's crash handler.
    	Thread.setDefaultUncaughtExceptionHandler( app.crashHandler );

		// requestWindowFeature must come before setContentView, or the framework rejects it.
		requestWindowFeature( Window.FEATURE_NO_TITLE );
		setContentView(R.layout.activity_seemore);

		String msg	= "";

		// A negative result from either loader leaves msg set and skips all view wiring. The
		// screen then shows its layout with no listeners and only the toast.
		if (config.loadConfig() < 0)
			msg	= getString(R.string.comm_err_config_load);
		else
		{
			// 앱정보 Load
			int retCode = appInfo.loadAppInfo();
			// The error code is appended to the message, so a load that returns -3 shows the
			// string followed by " ERR-3".
			if (retCode < 0)
				msg	= getString(R.string.comm_err_packetman_load) + " ERR" + retCode; 
			else
			{
				// Intent data
				try
				{
					// Any exception while reading extras is swallowed, leaving the defaults in
					// place.
					Intent intent = getIntent();
					if (intent != null)
					{
						Bundle extras = intent.getExtras();
						if (extras != null)
						{
							prevActivity 	= extras.getString("PREVACTIVITY");
							autoActivity 	= extras.getString("AUTOACT");
							autoEtc 		= extras.getString("AUTOETC");
						}
					}
				}
				catch (Exception err) {}
				// getString returns null for a missing key, so each field is normalised back to
				// "".
				if (prevActivity 	== null) prevActivity	= "";
				if (autoActivity 	== null) autoActivity	= "";
				if (autoEtc 	 	== null) autoEtc		= "";

				// top bar
				TextView txt = (TextView)findViewById(R.id.top_txt_title);
				txt.setText(R.string.seemore_title);
				findViewById(R.id.top_btn_track).setOnClickListener(this);
				findViewById(R.id.top_btn_qna).setOnClickListener(this);
				findViewById(R.id.top_linear_monitor).setOnClickListener(this);
				findViewById(R.id.top_linear_report).setOnClickListener(this);
				((ImageView)findViewById(R.id.top_btn_seemore)).setImageResource(R.drawable.top_btn_seemore);
				txt = (TextView)findViewById(R.id.top_txt_seemore);
				txt.setTextColor(Color.WHITE);
				
				// body
				findViewById(R.id.seemore_linear_logout).setOnClickListener(this);
				findViewById(R.id.seemore_linear_modifypw).setOnClickListener(this);
				findViewById(R.id.seemore_linear_retire).setOnClickListener(this);
				findViewById(R.id.seemore_linear_customer).setOnClickListener(this);
				findViewById(R.id.seemore_linear_setup).setOnClickListener(this);
				
				findViewById(R.id.seemore_linear_period).setOnClickListener(this);
				findViewById(R.id.seemore_linear_alim_zone).setOnClickListener(this);
				findViewById(R.id.seemore_linear_group).setOnClickListener(this);
				
				findViewById(R.id.seemore_linear_manual1).setOnClickListener(this);
				findViewById(R.id.seemore_linear_manual2).setOnClickListener(this);
				
				findViewById(R.id.seemore_linear_version).setOnClickListener(this);
				
				findViewById(R.id.seemore_linear_devel_setup).setOnClickListener(this);
				findViewById(R.id.seemore_linear_devel_log).setOnClickListener(this);

				txt = (TextView)findViewById(R.id.seemore_txt_loginid);
				txt.setText(config.loginId);

				String version = appInfo.appVersionName + appInfo.buildTypeFlag;
				txt = (TextView)findViewById(R.id.seemore_txt_ver);
				txt.setText(getString(R.string.seemore_version_no) + version);

				// The developer rows start hidden and appear only when the saved flag is exactly
				// "Y".
				if (config.develYn.equals("Y")) findViewById(R.id.seemore_linear_devel_option).setVisibility(View.VISIBLE);
				
				// 게시판 new치킨 아이콘 보임 여부
	            Long currDateTime = Long.parseLong(new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()));
	            Long destDateTime = Long.parseLong("20200530235959");
	            if (currDateTime < destDateTime){
	            	findViewById(R.id.ico_new1).setVisibility(View.VISIBLE);
	            	findViewById(R.id.ico_new2).setVisibility(View.VISIBLE);
	            }

				// With AUTOACT "SHOWREPLY" the customer screen opens at once on top of this menu,
				// with no transition.
				if (autoActivity.equals("SHOWREPLY")) {
					startActivity(new Intent(this, CustomerActivity.class));
					// no animation
					overridePendingTransition(0, 0);
				}
			}
		}

		// An empty msg means both loads succeeded, so no toast is shown.
		if(!msg.equals("")) Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
	}

	@Override 
	public boolean onKeyDown(int keyCode, KeyEvent event) { 
		if(keyCode == KeyEvent.KEYCODE_BACK)	//Back 키를 눌렀을 때 
		{ 
			Intent intent = null;
			// An explicit PREVACTIVITY of MonitorActivity or ReportActivity wins. Any other value
			// falls through to the saved lastActivity.
			if (!prevActivity.equals(""))
			{
				if (prevActivity.equals("MonitorActivity")) 	intent = new Intent(this, MonitorActivity.class);
				else if (prevActivity.equals("ReportActivity")) intent = new Intent(this, ReportActivity.class);
			}
			
			// lastActivity 1 opens the report screen. Every other value, including 2, opens the
			// monitor screen.
			if (intent == null)
			{
				// 이전 선택된 메뉴가 Map이 아니라서 거기를 우선적으로 로딩한다. 
				if (config.lastActivity == 1)
					intent = new Intent(this, ReportActivity.class);
				else if (config.lastActivity == 2)
					intent = new Intent(this, MonitorActivity.class);
				else
					intent = new Intent(this, MonitorActivity.class);
			}
			startActivity(intent);
			// no animation
			overridePendingTransition(0, 0);
			// finish removes this menu, so the back key moves to a sibling tab instead of
			// returning to whatever was under this screen.
			finish();
		} 

		return super.onKeyDown(keyCode, event); 
	} 

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}
	
	@Override
	  public void onActivityResult(int requestCode, int resultCode, Intent intent) {
	  super.onActivityResult(requestCode, resultCode, intent);
	  
	  // Other request codes are ignored.
	  switch (requestCode) 
	  {
	  	// Only RETIRE_YN equal to "Y" counts as a finished withdrawal. A null intent, a missing
	  	// extra or any other value leaves the user here.
	  	case REQCODE_RETIRE: 
	  		if (intent != null)
	  		{
				String retireYn = intent.getStringExtra("RETIRE_YN");
				if (retireYn != null && retireYn.equals("Y"))	// 회원 탈퇴
				{
					Bundle bundle = new Bundle(); 
		            bundle.putString("ACTMODE", "LOGOUT");				// MAIN LOGOUT
		            // LOGOUTTYPE 10 marks withdrawal, unlike the 9 used for a normal logout.
		            // LOGOUTCODE 1 sends the user to the login screen.
		            bundle.putByte("LOGOUTTYPE", (byte)10);				// 회원 탈퇴
		            bundle.putByte("LOGOUTCODE", (byte)1);				// 로그인 화면으로
		            Intent actIntent = new Intent(context, LoginActivity.class).putExtras(bundle);
		            startActivity(actIntent);
		            // no animation
		            overridePendingTransition(0, 0);
		            finish();
				}
	  		}
	  		break;
	  }

	}


	@Override
	public void onClick(View v) {
		Intent intent = null;
		Bundle bundle = null;
		// Each branch compares the clicked view with a fresh findViewById lookup. Views matching
		// no branch reach the final return and nothing happens.
		if (v == findViewById(R.id.top_btn_track))	// 위치보기 
		{
			bundle = new Bundle(); 
			bundle.putInt("VMODE", 1);
			bundle.putBoolean("TRACKAMIN", true);

			Location location = AppUtils.getLastLocation(this);
			// When AppUtils.isInKorea accepts the last location, mapType picks the Naver (1), Daum
			// (2) or Google (3) screen, and any other value opens nothing. With no location, or
			// one outside that area, the Google map opens with its control buttons hidden.
			if (location != null && AppUtils.isInKorea(location.getLongitude(), location.getLatitude()))
			{
				if (config.mapType == 1)		intent = new Intent(this, NaverMapActivity.class);
				else if (config.mapType == 2)	intent = new Intent(this, DaumMapActivity.class);
				else if (config.mapType == 3)	intent = new Intent(this, GoogleMapActivity.class);
				else return;
			}
			else
			{
				bundle.putBoolean("HIDECONTROLBTN", true);
				intent = new Intent(this, GoogleMapActivity.class);
			}
			intent.putExtras(bundle);
			startActivity(intent);
		}
		else if (v == findViewById(R.id.top_btn_qna))
		{
			intent = new Intent(this, CustomerActivity.class);
			startActivity(intent);
		}
		else if (v == findViewById(R.id.top_linear_report)) {
			// The top-bar tabs swap screens: they finish this activity and return early, so the
			// shared no-animation call at the end runs only once.
			intent = new Intent(this, ReportActivity.class);
			startActivity(intent);
			// no animation
			overridePendingTransition(0, 0);
			finish();
			return;
		}
		else if (v == findViewById(R.id.top_linear_monitor))
		{
			intent = new Intent(this, MonitorActivity.class);
			startActivity(intent);
			// no animation
			overridePendingTransition(0, 0);
			finish();
			return;
		}
		else if (v == findViewById(R.id.seemore_linear_logout))
		{
			dialog = new CustomDialog(this);
			dialog.setTitle(getString(R.string.seemore_logout_diag_title));
			// The message differs depending on whether hasEnabledRow(null) reports a row, so the
			// user is told about that state before logging out.
			dialog.setMessage(config.hasEnabledRow(null) ? getString(R.string.seemore_logout_diag_content2) : getString(R.string.seemore_logout_diag_content));
			dialog.setNegativeButton(getString(R.string.seemore_logout_diag_cancel), 
					new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dialog.dismiss();
				}
			});
			dialog.setPositiveButton(getString(R.string.seemore_logout_diag_logout), 
					new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dialog.dismiss();

					Bundle bundle = new Bundle(); 
					bundle.putString("ACTMODE", "LOGOUT");				// MAIN LOGOUT
					// LOGOUTTYPE 9 marks a logout the user chose in the app.
					bundle.putByte("LOGOUTTYPE", (byte)9);				// 앱 자체 logout
					bundle.putByte("LOGOUTCODE", (byte)1);				// 로그인 화면으로
					Intent actIntent = new Intent(context, LoginActivity.class).putExtras(bundle);
					startActivity(actIntent);
					// no animation
					overridePendingTransition(0, 0);
					finish();
				}
			});
			dialog.show();
			return;
		}
		else if (v == findViewById(R.id.seemore_linear_modifypw))
		{
			intent = new Intent(this, ModifyPwActivity.class);
			startActivity(intent);
		}
		else if (v == findViewById(R.id.seemore_linear_retire))
		{
			intent= new Intent(this, RetireActivity.class);
			// Started for a result so onActivityResult can act on the withdrawal outcome under
			// REQCODE_RETIRE.
			startActivityForResult(intent, REQCODE_RETIRE);
		}
		else if (v == findViewById(R.id.seemore_linear_customer))
		{
			intent = new Intent(this, CustomerActivity.class);
			startActivity(intent);
		}
		else if (v == findViewById(R.id.seemore_linear_setup))
		{
			intent = new Intent(this, SetupActivity.class);
			startActivity(intent);
		}
		else if (v == findViewById(R.id.seemore_linear_period))
		{
			intent = new Intent(this, ManagePeriodActivity.class);
			startActivity(intent);
		}
		else if (v == findViewById(R.id.seemore_linear_alim_zone))
		{
			intent = new Intent(this, AlimZoneActivity.class);
			startActivity(intent);
		}
		else if (v == findViewById(R.id.seemore_linear_group))
		{
			intent = new Intent(this, ReporterGroupActivity.class);
			startActivity(intent);
		}
		else if (v == findViewById(R.id.seemore_linear_manual1))
		{
			// Both manual rows build the page URL from the configured server and the device
			// language, then return without the shared transition override.
			AppUtils.openUrl(this, AppUtils.getWebBaseUrl(config.serverIp, appInfo.languageCode) + "/manual/howto.html");
			return;
		}
		else if (v == findViewById(R.id.seemore_linear_manual2))
		{
			AppUtils.openUrl(this, AppUtils.getWebBaseUrl(config.serverIp, appInfo.languageCode) + "/manual/errorrange.html");
			return;
		}
		else if (v == findViewById(R.id.seemore_linear_version))		// 20회 누르면 개발자 모드 설정
		{
			versionClickCount++;
			// The counter appears on screen from the 16th tap on. Only the tap that brings it to
			// exactly 20 flips develYn and saves it, so taps 21 and later change nothing.
			if ( versionClickCount > 15 ) {
				TextView txt = (TextView)findViewById(R.id.cnt_press);
				txt.setText( Integer.toString(versionClickCount) );
			}
			if (versionClickCount == 20) {
				if (config.develYn.equals("Y"))
				{
					findViewById(R.id.seemore_linear_devel_option).setVisibility(View.GONE);
					config.develYn = "N";
				}
				else
				{
					findViewById(R.id.seemore_linear_devel_option).setVisibility(View.VISIBLE);
					config.develYn = "Y";
				}
				// Saves the new flag under the DEVELYN key, so the onCreate visibility check sees
				// it on the next launch.
				config.upsertConfig(new String[]{"DEVELYN"}, new String[]{config.develYn});
			}
			return;
		}
		else if (v == findViewById(R.id.seemore_linear_devel_setup))
		{
			intent = new Intent(this, DevelSetupActivity.class);
			startActivity(intent);
		}
		else if (v == findViewById(R.id.seemore_linear_devel_log))
		{
			intent = new Intent(this, DevelLogActivity.class);
			startActivity(intent);
		}
		else return;
		
		// no animation
		overridePendingTransition(0, 0);
	}

}
