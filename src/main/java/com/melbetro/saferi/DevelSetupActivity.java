/*
 * Developer settings screen for stored configuration: a debug toggle, a test-server toggle that
 * switches host and port together, a pay-type radio group and a model field. Each toggle or radio
 * change is written at once through ConfigStore.upsertConfig, with an error toast when it returns
 * zero or less. The model text is saved only in onDestroy, and only if it differs from the loaded
 * value. Start and stop buttons play a bundled alert sound through AudioAlertPlayer, which is
 * disposed on destroy. Setup stops with a toast if the config or app info fails to load.
 */
package com.melbetro.saferi;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.Toast;
import android.widget.ToggleButton;

import app.alert.AudioAlertPlayer;
import app.device.DeviceInfo;

public class DevelSetupActivity extends Activity implements View.OnClickListener 
{
	public Context     context = this;
	public ConfigStore     config = new ConfigStore(this);
	public DeviceInfo  packetManager = new DeviceInfo(this);
	public AudioManager    audioManager = null;
	
	private AudioAlertPlayer audioPlayer = null;
	private ImageView     startMusicButton = null;
	private ImageView      stopMusicButton = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
        AppUtils.init();
        super.onCreate(savedInstanceState);
        Thread.setDefaultUncaughtExceptionHandler(((SaferiApplication)getApplicationContext()).crashHandler);      // 예외발생시 처리를 담당하는 핸들러 지정
        
        requestWindowFeature(Window.FEATURE_NO_TITLE);                // 부모액티비티의 타이틀바 제거		
		setContentView(R.layout.activity_devel_setup);
  
        // 환경설정 로드
        int result = config.loadConfig();
        // An early return here leaves audioPlayer null, which is why onDestroy checks it before
        // dispose.
        if(result<0)
		{
			Toast.makeText(this, getString(R.string.comm_err_config_load), Toast.LENGTH_SHORT).show(); 
			return;
		}
		
		// 메시지 처리부 설정
        result = packetManager.loadAppInfo();
        if(result<0)
		{
			Toast.makeText(this, getString(R.string.comm_err_packetman_load)+" ERR"+result, Toast.LENGTH_SHORT).show(); 
			return;
		}
		
		audioManager = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
		audioPlayer = new AudioAlertPlayer(context);
		
		findViewById(R.id.ico_back).setOnClickListener(this);
        findViewById(R.id.txt_btn_model).setOnClickListener(this);
        startMusicButton = (ImageView)findViewById(R.id.btn_play_start_music);
        startMusicButton.setOnClickListener(this);
        stopMusicButton = (ImageView)findViewById(R.id.btn_play_stop_music);
        stopMusicButton.setOnClickListener(this);
        

        // Declared final so the listener can read its checked state.
        final ToggleButton debugToggle = (ToggleButton) findViewById(R.id.tgg_debug);
        debugToggle.setOnClickListener(new View.OnClickListener()
        {
			@Override
			public void onClick(View view) 
			{
				// Stored as the strings "Y" and "N" under the key DEBUGYN.
				if (debugToggle.isChecked())	{ config.debugYn = "Y";	} else { config.debugYn = "N"; }	
		        String names[] = {"DEBUGYN"};
		        String values[] = {config.debugYn};
		        if(config.upsertConfig(names, values) <= 0)
		        {
					Toast.makeText(context, getString(R.string.comm_err_config_save), Toast.LENGTH_SHORT).show();
		        }
			} 
        });

        final ToggleButton testServerToggle = (ToggleButton) findViewById(R.id.tgg_test_server);
        testServerToggle.setOnClickListener(new View.OnClickListener()
        {
			@Override
			public void onClick(View view) 
			{
				// Checked selects the staging host on port 19700, unchecked the service host on
				// 9700; both keys go into one upsert.
				if (testServerToggle.isChecked())	{ config.serverIp = "staging.host.example";	config.serverPort = 19700;}
				else								{ config.serverIp = "lbs.service.example"; config.serverPort = 9700; }
		        String names[] = {"SVRIP", "SVRPORT"};
		        // serverPort is a short, so it is written with Short.toString.
		        String values[] = {config.serverIp, Short.toString(config.serverPort)};
		        if(config.upsertConfig(names, values) <= 0)
		        {
					Toast.makeText(context, getString(R.string.comm_err_config_save), Toast.LENGTH_SHORT).show();
		        }
			} 
        });
        
        final RadioGroup  radioGroup = (RadioGroup)findViewById(R.id.radio_group_paytype);
        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() 
        {
        	public void onCheckedChanged(RadioGroup group, int checkedId) 
        	{
        		// An id matching none of the three leaves payType unchanged, and the old value is
        		// rewritten.
        		if (checkedId == R.id.radio_paytype_1)         { config.payType = 1;  }
        		else if (checkedId == R.id.radio_paytype_2)    { config.payType = 2;  }
				else if (checkedId == R.id.radio_paytype_3)    { config.payType = 3;  }
		        String names[] = {"PAYTYPE"};
		        // payType is a byte, written as its decimal string.
		        String values[] = {Byte.toString(config.payType)};
		        if(config.upsertConfig(names, values) <= 0)
		        {
					Toast.makeText(context, getString(R.string.comm_err_config_save), Toast.LENGTH_SHORT).show();
		        }
        	}
        });
        
		// Registered listeners are already in place here: setChecked fires no click listener, but
		// radioGroup.check fires onCheckedChanged, so restoring the pay type also saves it again.
		if(config.debugYn.equals("Y"))             { debugToggle.setChecked(true); }
		// The toggle state is inferred from the host string alone, so any other host shows as
		// unchecked.
		if(config.serverIp.equals("staging.host.example")) { testServerToggle.setChecked(true); }
        if(config.payType == 1)                     { radioGroup.check(R.id.radio_paytype_1); }
        else if(config.payType == 2)                { radioGroup.check(R.id.radio_paytype_2); }
        else if(config.payType == 3)                { radioGroup.check(R.id.radio_paytype_3); }
        ((EditText)findViewById(R.id.edit_model)).setText(config.model);             
	}
	
	@Override
	public void onClick(View v) 
	{
		if (v == findViewById(R.id.ico_back)) { finish(); }
		else if( v == findViewById(R.id.btn_play_start_music) )  { audioPlayer.play("audio/alim_arrive.mp3", (byte)-1, startMusicButton, stopMusicButton, true); } 
        else if( v == findViewById(R.id.btn_play_stop_music) )   { audioPlayer.stop();} 
		else if( v == findViewById(R.id.txt_btn_model) )         
		{
			((EditText)findViewById(R.id.edit_model)).setText(Build.MODEL);             
		}
	}
	
	@Override
	public void onDestroy() 
	{
		// The value is trimmed before comparing, so a change in surrounding spaces alone causes no
		// write.
		String model = ((EditText)findViewById(R.id.edit_model)).getText().toString().trim(); 
		if(!model.equals(config.model))
		{
			config.model = model;
			String names[] = {"MODEL"};
			String values[] = {model};
			if(config.upsertConfig(names, values) <= 0) 
			{
				Toast.makeText(context, getString(R.string.comm_err_config_save), Toast.LENGTH_SHORT).show();
			}
		}
		
		// Null when onCreate returned early, before the player was created.
		if(audioPlayer !=null) audioPlayer.dispose();
		super.onDestroy();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
	    super.onConfigurationChanged(newConfig);
	}
}
