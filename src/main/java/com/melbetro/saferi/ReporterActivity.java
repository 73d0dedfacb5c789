/*
 * Shows and edits one reporter device's settings. The device is identified by the IMEI, MIN and
 * ADMINSEQ extras the screen is started with. onCreate loads config and app info and fills the
 * group spinner from the cached group list, then onStart sends a detail request through
 * requestInfo. The reply reaches onResponse, which fills the nickname, group, GPS, interval,
 * distance and battery fields. The apply button has applySettings pack those same fields into a
 * settings packet, and its reply shows a success or failure toast.
 */
package com.melbetro.saferi;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import app.alert.AudioAlertPlayer;
import app.device.DeviceInfo;
import app.device.GroupItem;
import app.device.ResponseCallback;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;

/* 재생기 화면 */
public class ReporterActivity extends Activity implements OnClickListener, ResponseCallback {
	
	public Context context = this;
	/**
	 * config and packetManager are created with the activity and loaded in onCreate; every request
	 * packet needs both, for the header and for the send.
	 */
	public ConfigStore config = new ConfigStore(this);
	public DeviceInfo packetManager = new DeviceInfo(this);
	
	/**
	 * Set from the intent extras in onCreate, which turns a missing value into "". requestInfo,
	 * applySettings, the title and the payment call parse mobileNumber as a long and adminSeq as
	 * an int, so both must hold digits.
	 */
	private String imei = "";
	private String mobileNumber = "";
	private String adminSeq = "";
	private AudioAlertPlayer alertSoundPlayer = null;	//  경보 Play
	/**
	 * Kept so both views can be handed to AudioAlertPlayer.play with each sample file.
	 */
	private ImageView startButton = null;
	private ImageView stopButton = null;
	/**
	 * Entry 0 is the no-group item with seq "0"; the entries after it follow the lines of
	 * config.groupList in order.
	 */
	private ArrayAdapter<GroupItem> groupAdapter = null;	// 그룹선택
	private Spinner groupSpinner = null;
	
	// 재생기 상세정보 요청
	public void requestInfo(){
		// The detail request is 127 bytes. Business fields start at offset 50 and take 15 + 8 + 4
		// = 27 bytes, ending at 77, and the rest stays zero.
		short packetSize = 127;
		byte[] sendPacket = new byte[packetSize];
		Arrays.fill(sendPacket, (byte)0);
		ByteBuffer sendBuffer = ByteBuffer.wrap(sendPacket);
		
		// [업무부]
		sendBuffer.position(50);
		// IMEI goes into a fixed 15-byte field and the loop zero-pads shorter values, so a 12-byte
		// IMEI is followed by 3 zero bytes.
		sendBuffer.put(imei.getBytes());			// CASE_NO / IMEI
		for(int i = 0 ; i < 15 - imei.getBytes().length ; i++)
			sendBuffer.put((byte)0);
		// ByteBuffer is big-endian by default, so SC_MIN takes 8 bytes and OPER_SEQ 4 bytes, most
		// significant first.
		sendBuffer.putLong(Long.parseLong(mobileNumber));	// SC_MIN
		sendBuffer.putInt(Integer.parseInt(adminSeq));		// OPER_SEQ
		
		// [헤더세팅]
		packetManager.writeHeader(config, sendPacket, packetSize, (short)2504, (byte)0);
		// writeHeader stamps transaction code 2504 into the packet. The task then sends it with
		// config.minNo and calls back onResponse of this activity.
		new PacketRequestTask(this, this, true, config, packetManager, sendPacket, config.minNo, false).execute();
	}
	
	
	// 설정 적용
	public void applySettings(){
		// The settings body fills the packet exactly: 50 + 15 IMEI + 8 MIN + 4 OPER_SEQ + 30
		// nickname + 5 one-byte fields + 4 group seq + 4 zero bytes = 120.
		short packetSize = 120;
		byte[] sendPacket = new byte[packetSize];
		Arrays.fill(sendPacket, (byte)0);
		ByteBuffer sendBuffer = ByteBuffer.wrap(sendPacket);
		
		// [업무부]
		sendBuffer.position(50);
		sendBuffer.put(imei.getBytes());			// CASE_NO / IMEI
		for(int i = 0 ; i < 15 - imei.getBytes().length ; i++)
			sendBuffer.put((byte)0);
		sendBuffer.putLong(Long.parseLong(mobileNumber));	// SC_MIN
		sendBuffer.putInt(Integer.parseInt(adminSeq));		// OPER_SEQ
		
		// Single quotes are dropped before encoding. The nickname field is a fixed 30 bytes,
		// cut when longer and zero-padded when shorter.
		String nickname = ((EditText)findViewById(R.id.edit_nickname)).getText().toString().replace("'", "");
		sendBuffer.put(nickname.getBytes(), 0, Math.min(nickname.getBytes().length, 30));		// NICKNAME
		for(int i = 0 ; i < 30 - nickname.getBytes().length ; i++)
			sendBuffer.put((byte)0);
		
		// The GPS toggle is sent as one byte, 1 when on and 0 when off.
		boolean useGPS = ((ToggleButton)this.findViewById(R.id.tgg_use_gps)).isChecked();
		if(useGPS)	sendBuffer.put((byte)1);
		else 		sendBuffer.put((byte)0);
		
		// 위치 갱신 주기
		String editStr = "";
		editStr = ((EditText)findViewById(R.id.edit_interv)).getText().toString();
		// Each input check returns before writeHeader and the send. An empty or out-of-range value
		// therefore shows a toast and sends nothing, and the partly filled local buffer is
		// dropped.
		if(editStr == null || editStr.equals("")){
			Toast.makeText(this, getString(R.string.reporter_alert_interv_input), Toast.LENGTH_SHORT).show();
			return;
		}
		// parseInt only sees text that passed the empty check, and the range check that follows
		// limits LOC_FREQ to 1–180.
		int value = Integer.parseInt(editStr);
		if(value < 1 || value > 180){
			Toast.makeText(this, getString(R.string.reporter_alert_interv_wrong), Toast.LENGTH_SHORT).show();
			return;
		}
		// The cast keeps the low 8 bits, so 180 becomes -76 as a Java byte but still carries the
		// bit pattern of 180.
		sendBuffer.put((byte)value);				// LOC_FREQ
		
		// 배터리 알림 설정
		boolean useBattalert = ((ToggleButton)findViewById(R.id.tgg_use_battalert)).isChecked();
		sendBuffer.put(useBattalert ? (byte)1 : (byte)0);
		
		editStr = ((EditText)findViewById(R.id.edit_battalert_limit)).getText().toString();
		if(editStr == null || editStr.equals("")){
			Toast.makeText(this, getString(R.string.reporter_alert_batt_input), Toast.LENGTH_SHORT).show();
			return;
		}
		value = Integer.parseInt(editStr);
		// The 10–100 range fits a signed byte, so onResponse can show the stored limit with
		// Byte.toString.
		if(value < 10 || value > 100){
			Toast.makeText(this, getString(R.string.reporter_alert_batt_wrong), Toast.LENGTH_SHORT).show();
			return;
		}
		sendBuffer.put((byte)value);				// BATT_LIMIT
		
		editStr = ((EditText)findViewById(R.id.edit_movedist)).getText().toString();
		if(editStr == null || editStr.equals("")){
			Toast.makeText(this, getString(R.string.reporter_alert_dist_input), Toast.LENGTH_SHORT).show();
			return;
		}
		value = Integer.parseInt(editStr);
		if(value < 1 || value > 100){
			Toast.makeText(this, getString(R.string.reporter_alert_dist_wrong), Toast.LENGTH_SHORT).show();
			return;
		}
		sendBuffer.put((byte)value);				// GPS_UPD_RANGE
		
		// The spinner always holds at least the no-group item, so there is a selection. Its seq
		// string, "0" for no group, goes out as a 4-byte int followed by 4 zero bytes.
		GroupItem groupItem = (GroupItem)groupSpinner.getSelectedItem();						// 재생기 그룹 Seq
		int groupSeq = Integer.parseInt(groupItem.getSeq());
		sendBuffer.putInt(groupSeq);
		sendBuffer.putInt(0);
		
		// [헤더세팅]
		packetManager.writeHeader(config, sendPacket, packetSize, (short)2602, (byte)0);
		
		// Unlike requestInfo, this passes the reporter's own MIN and true as the last argument.
		new PacketRequestTask(this, this, true, config, packetManager, sendPacket, Long.parseLong(mobileNumber), true).execute();
	}
	
	@Override
	public void onResponse(int result, byte[] body, String resultString) {
		// A negative result means the request itself failed. The message joins the fixed text, the
		// code and resultString; it is shown, logged, and then the screen closes.
		if(result < 0) {	// 네트워크 에러
			String resStr = String.format(getString(R.string.comm_err_comm_normal) + "\n[ERR(%d) %s]", result, resultString);
			Toast.makeText(this, resStr, Toast.LENGTH_LONG).show();
			
			this.logMessage(resStr);
			
			finish();
			return;
		}
		
		ByteBuffer buffer = ByteBuffer.wrap(body);
		// Every reply has its transaction code at offset 9 and its result kind at 49. Kinds 69 and
		// 73 carry a business message, with its code at 50, its length at 52 and its text from 54.
		short trCode = buffer.getShort(9);
		byte errGbn = buffer.get(49);
		
		if(errGbn == 69 || errGbn == 73){	// 실패 or 정보
			short bizErrCode = buffer.getShort(50);
			short bizErrLen = buffer.getShort(52);
			String bizErrStr = new String(body, 54, bizErrLen).trim();
			if(errGbn == 69){	// 실패
				String resStr = bizErrStr + "[" + bizErrCode + "]";
				Toast.makeText(context, resStr, Toast.LENGTH_LONG).show();
				this.logMessage(resStr);
				
				// Only a failed detail request closes the screen; a failed apply keeps the form
				// open with its inputs.
				if(trCode == 2504)	finish();
			}else if(errGbn == 73){	// 정보
				AppUtils.showMessage(context, bizErrStr, true);
			}
		}else{			// success
			if(trCode == 2504){				// 재생기 상세조회
				byte errCode = buffer.get(50);
				if(errCode == 2){			// 재생기가 가입이 안된 경우
					Toast.makeText(this, getString(R.string.reporter_alert_apply_noreg), Toast.LENGTH_SHORT).show();
					finish();
				}else{
					// The detail reply is read at fixed offsets. Text fields are fixed-width byte
					// ranges decoded with the platform charset, and only some of them are trimmed.
					String reporterName = new String(body, 51, 30);
					String omsSeq = new String(body, 81, 30);			// 서비스번호
					
					// 없는 항목 얻음
					byte svcCode = buffer.get(111);						// 과금 SVC_CODE
					byte svcDvsioCode = buffer.get(112);				// 서비스분류코드
					String svcDvsioName = new String(body, 113, 100).trim();	// 서비스분류명: 여기에 서비스 기간 들어옴
					int validPayDate = buffer.getInt(213);				// 연체일
					int errorLeaveDate = buffer.getInt(217);			// 해지 예약일
					String orgCustName = new String(body, 221, 100);	// 가입자 명
					String orgAddr = new String(body, 321, 50);		// 가입자 주소
					byte cornCyle = buffer.get(371);
					byte cornHour = buffer.get(372);
					String reporterNickname = new String(body, 373, 50).trim();	// 닉네임
					byte isReqLocation = buffer.get(423);
					byte locFreq = buffer.get(424);
					byte battAlertYN = buffer.get(425);
					byte batteryLimit = buffer.get(426);
					byte soundChange = buffer.get(427);
					byte gpsUpdRange = buffer.get(428);
					
					// SC 단말그룹 Seq
					int scGroupSeq = buffer.getInt(429);
					String scGroupName = new String(body, 433, 50);
					short mediaSize = buffer.getShort(483);
					String mediaString = new String(body, 485, mediaSize);
					
					((EditText)findViewById(R.id.edit_nickname)).setText(reporterNickname);
					
					// The probe carries only the seq. ArrayAdapter.getPosition finds it through
					// GroupItem.equals; a seq not in the list gives -1, and entry 0 (no group) is
					// shown instead.
					GroupItem testItem = new GroupItem(Integer.toString(scGroupSeq), "");
					groupSpinner.setSelection(Math.max(groupAdapter.getPosition(testItem), 0));
					
					// 서비스기간 설정
					((TextView)findViewById(R.id.txt_svcperiod)).setText(AppUtils.formatServicePeriod(svcDvsioName));
					if(!svcDvsioName.contains(" ~ ")){
						// 서비스기간 '~' 정보 없으면 [사용료 정보] 버튼 안보이게 한다.
						this.findViewById(R.id.btn_gopay).setVisibility(View.GONE);
					}
					
					((ToggleButton)findViewById(R.id.tgg_use_gps)).setChecked((isReqLocation == 1) ? true : false);
					// LOC_FREQ and GPS_UPD_RANGE are read through AppUtils.toUnsigned, matching
					// applySettings, which packs values up to 180 into one byte.
					String updCycle = (AppUtils.toUnsigned(locFreq) > 0) ? Integer.toString(AppUtils.toUnsigned(locFreq)) : "0";
					((EditText)findViewById(R.id.edit_interv)).setText(updCycle);
			
					String updRange = (AppUtils.toUnsigned(gpsUpdRange) > 0) ? Integer.toString(AppUtils.toUnsigned(gpsUpdRange)) : "0";
					((EditText)findViewById(R.id.edit_movedist)).setText(updRange);
					
					((ToggleButton)findViewById(R.id.tgg_use_battalert)).setChecked((battAlertYN == 1) ? true : false);
					((EditText)findViewById(R.id.edit_battalert_limit)).setText(Byte.toString(batteryLimit));
				}
			}else if(trCode == 2602){		// 설정적용
				Toast toast = null;
				// Offset 50 of a successful apply reply is a result byte, and only 1 counts as
				// applied.
				byte errCode = buffer.get(50);
				if(errCode == 1)	toast = Toast.makeText(this, getString(R.string.reporter_alert_apply_ok), Toast.LENGTH_LONG);
				else				toast = Toast.makeText(this, getString(R.string.reporter_alert_apply_fail), Toast.LENGTH_SHORT);
				
				toast.show();
			}
		}
	}
	
	/**
	 * Lines from this screen carry the [RPTER] prefix in the application log.
	 */
	public void logMessage(String message){
		SaferiApplication saferiApp = (SaferiApplication)context.getApplicationContext();
		saferiApp.writeLog("[RPTER]" + message);
	}

	@Override
	public void onClick(View v) {
		// Views are matched by identity against findViewById, so each branch fires for the view
		// registered in onCreate. The back icon and the close button both finish.
		if(v == this.findViewById(R.id.ico_back) || v == this.findViewById(R.id.btn_close)){ // 닫기
			finish();
		}else if(v == this.findViewById(R.id.btn_gopay)){	// 사용료 정보
			// The payment call gets config's IMEI and MIN as well as this reporter's IMEI and MIN.
			AppUtils.openPayment(context, (byte)config.payType, config.imei, config.minNo, imei, Long.parseLong(mobileNumber), config.countryCode, config.serverIp, packetManager.languageCode);
		}else if(v == this.findViewById(R.id.btn_play_start_battalert)){	// 배터리 알림 설정 재생
			// The sample file is picked by language: audio/batterylow_ko.mp3 for "ko" and
			// audio/batterylow_en.mp3 for any other code.
			String defaultFileName = "audio/batterylow_";
			String extension = ".mp3";
			if(packetManager.languageCode.equals("ko"))	defaultFileName += "ko";
			else										defaultFileName += "en";
			defaultFileName += extension;
			alertSoundPlayer.play(defaultFileName, (byte)255, startButton, stopButton, true);
		}else if(v == this.findViewById(R.id.btn_play_stop_battalert)){		// 배터리 알림 설정 중지
			alertSoundPlayer.stop();
		}else if(v == this.findViewById(R.id.btn_apply)){	// 설정 적용
			applySettings();
		}
	}
	
	@Override  
    public void onConfigurationChanged(Configuration newConfig) {  
		super.onConfigurationChanged(newConfig);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// AppUtils.init runs before super.onCreate and before any view or config work.
		AppUtils.init();
		super.onCreate(savedInstanceState);
		// Sets the application's crash handler as the default for every thread.
		Thread.setDefaultUncaughtExceptionHandler(((SaferiApplication)getApplicationContext()).crashHandler);

		// Android requires requestWindowFeature before setContentView.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_reporter);

		// Config and app info must load before any request can be built, and either failure closes
		// the screen.
		if(config.loadConfig() < 0){
       		Toast.makeText(this, getString(R.string.comm_err_config_load), Toast.LENGTH_SHORT).show();
       		finish();
       		return;
       	}
		int ret = packetManager.loadAppInfo();
		if(ret < 0){
    		Toast.makeText(this, getString(R.string.comm_err_packetman_load) + " ERR" + ret, Toast.LENGTH_SHORT).show();
			finish();
			return;
		}
		
		// Reporter의 IMEI값을 전달받는다.
		try{
			// An exception while reading extras is swallowed, so fields read before it keep their
			// values. The null checks below cover keys that are absent.
			Intent intent = getIntent();
			if(intent != null){
				Bundle bundle = intent.getExtras();
				if(bundle != null){
					imei = bundle.getString("IMEI");
					mobileNumber = bundle.getString("MIN");
					adminSeq = bundle.getString("ADMINSEQ");
				}
			}
		}catch(Exception e){}
		if(imei == null)			imei = "";
		if(mobileNumber == null)	mobileNumber = "";
		if(adminSeq == null)		adminSeq = "";
		
		alertSoundPlayer = new AudioAlertPlayer(context);
		this.findViewById(R.id.ico_back).setOnClickListener(this);			// 닫기
		this.findViewById(R.id.btn_gopay).setOnClickListener(this);			// 사용료 정보
		
		startButton = ((ImageView)this.findViewById(R.id.btn_play_start_battalert));	// 배터리 알림 설정 재생
		startButton.setOnClickListener(this);
		
		stopButton = ((ImageView)this.findViewById(R.id.btn_play_stop_battalert));		// 배터리 알림 설정 중지
		stopButton.setOnClickListener(this);
		
		this.findViewById(R.id.btn_apply).setOnClickListener(this);			// 적용
		this.findViewById(R.id.btn_close).setOnClickListener(this);			// 닫기
		
		// 타이틀 설정
		String titleString = AppUtils.formatPhoneNumber(context, config.countryCode, Long.parseLong(mobileNumber), true);
		titleString = String.format("%s %s", titleString, getString(R.string.reporter_txt_title));
		((TextView) this.findViewById(R.id.txt_title)).setText(titleString);
		
		// 단말그룹List
		ArrayList<GroupItem> groupList = new ArrayList<GroupItem>();
		// Entry 0 has seq "0"; onResponse falls back to this entry when the reply names a group
		// not in the list.
		groupList.add(new GroupItem("0", getString(R.string.reporter_setup_nogroup)));
		// An empty cached list leaves only the no-group entry.
		if(!config.groupList.equals("")){
			String[] groupArr = config.groupList.split("\n");
			for(byte i = 0 ; i < groupArr.length ; i++){
				// config.groupList holds one "seq;name" per line, as ReporterGroupActivity saves
				// it; limit -1 keeps an empty name as groupFields[1].
				String[] groupFields = groupArr[i].split(";", -1);
				groupList.add(new GroupItem(groupFields[0], groupFields[1]));
			}
		}
		groupAdapter = new ArrayAdapter<GroupItem>(this, R.layout.spinner_item_reporter, groupList);
		groupAdapter.setDropDownViewResource(R.layout.spinner_item_reporter_dropdown);
		groupSpinner = (Spinner)this.findViewById(R.id.spinn_group);
		groupSpinner.setAdapter(groupAdapter);
	}

	@Override
	protected void onStart() {
		super.onStart();

		// requestInfo runs on every start, not only the first, so coming back to the screen
		// reloads the fields. It runs after onCreate has built the adapter that onResponse
		// searches.
		requestInfo();
	}

	@Override
	public void onDestroy() {
		// The null check covers an early return from onCreate before the player was created.
		if(alertSoundPlayer != null){
			alertSoundPlayer.dispose();
		}
		super.onDestroy();
	}

}
