/*
 * Shows a dialog-styled window where the user names a reporter group, either creating a new one or
 * renaming the one whose sequence number arrived in the launch extras. onCreate sizes the window,
 * reads GROUP_SEQ and GROUP_NAME, loads the config store and the device info, and only then
 * attaches the OK button. submitGroup validates the name, builds a fixed 113-byte request on
 * transaction 0xB72 and hands it to PacketRequestTask, which reports back through onResponse. A
 * successful reply returns a RELOAD_YN extra to the caller and closes the window; groupSeq decides
 * both the button label and whether the request creates or modifies.
 */
package com.melbetro.saferi;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import app.device.DeviceInfo;
import app.device.ResponseCallback;

import java.nio.ByteBuffer;
import java.util.Arrays;

//==============================================================================
public class ReporterGroupAddActivity extends Activity implements View.OnClickListener, ResponseCallback
//==============================================================================
{
					//상수 및 멤버 변수
					//----------------
	public		Context					context			= this;
	/**
	 * submitGroup reads loginSeq and minNo from this store, which onCreate fills through
	 * loadConfig before the OK button gets a listener.
	 */
	public		ConfigStore				session			= new ConfigStore(this);
	public		DeviceInfo			packetManager	= new DeviceInfo(this);
	
	private		float						dimAmount		= (float)0.2;				//화면 어둡게(0이 제일 밝고, 1이 제일 어두움)
	/**
	 * Fraction of the shorter screen side used as the window width in onCreate.
	 */
	private		float						widthRatio		= (float)0.9;			//화면 너비(0~1)
	private		float						sectionRatio	= (float)0.3;
	/**
	 * Zero means a new group; a positive value, taken from the GROUP_SEQ extra, means an existing
	 * group is being renamed.
	 */
	public int							groupSeq			= 0;
	public String						groupName		= "";
	
					//======================
					//  프로시저 시작
					//======================
	public void submitGroup ()
	//-------------------------
	{
					//변수
					//----
		byte[]			packetData;
		ByteBuffer	packetBuffer;
		int					indexI;

		// 입력값을 읽는다.

		String groupName = ((EditText)findViewById(R.id.edit_name)).getText().toString().trim();

		// The length is checked in default-encoding bytes, the same bytes later copied into the
		// packet, so the 50-byte limit matches the fixed name field; a ';' or newline is refused
		// before anything is sent.
		if (groupName.equals(""))
			Toast.makeText(this, getString(R.string.reportergroupadd_alert_input), Toast.LENGTH_SHORT).show();
		else if (groupName.getBytes().length > 50)
			Toast.makeText(this, getString(R.string.reportergroupadd_alert_maxlen), Toast.LENGTH_SHORT).show();
		else if (groupName.contains(";") || groupName.contains("\n"))
			Toast.makeText(this, getString(R.string.reportergroupadd_alert_escape), Toast.LENGTH_SHORT).show();

		else
		{
			// 패킷 전송

			packetData		= new byte[113];		// 헤더 50 + 데이터 63
			// A new array is already zero, so the padding loop below only moves the position
			// forward; the header bytes stay zero until writeHeader fills them.
			Arrays.fill(packetData, (byte) 0);
			packetBuffer	= ByteBuffer.wrap(packetData);
			// Layout after the 50-byte header: kind at 50, loginSeq at 51-54, groupSeq at 55-58,
			// name field 59-108, trailing int 109-112, for 113 bytes in all; ByteBuffer writes the
			// ints big-endian.
			packetBuffer.position(50); // 데이타 시작 직전까지 스킵

			packetBuffer.put (groupSeq == 0? (byte) 2 : (byte) 3);	//신규: 2, 수정: 3
			packetBuffer.putInt(session.loginSeq);
			packetBuffer.putInt(groupSeq);
			packetBuffer.put(groupName.getBytes());
			// Pads the name to exactly 50 bytes, e.g. a 12-byte name is followed by 38 zeros, so
			// the final int lands at offset 109.
			for (indexI = 0; indexI < 50 -groupName.getBytes().length; indexI++)
				packetBuffer.put((byte) 0);
			packetBuffer.putInt(0);

			// Fills the first 50 bytes with the total length and transaction code 0xB72, the same
			// code onResponse matches in its switch.
			packetManager.writeHeader(session, packetData, (short) packetData.length, (short) 0xB72, (byte) 0);

			// This activity is passed as the callback, so the reply or a negative error code
			// arrives in onResponse.
			new PacketRequestTask(this, this, true, session, packetManager, packetData, session.minNo, true).execute();
		}
	} // submitGroup
	//-----------------

	//==================================================================================
	public void logGroup(String content)
	//==================================================================================
	{
		((SaferiApplication)context.getApplicationContext()).writeLog("[GRPADD]" +content);
	}

	//======================
	//  onResponse
	//======================
	@Override
	public void onResponse(int errCode, byte[] responseData, String resultText)
	//-------------------------------------------------------------------------
	{
		ByteBuffer	responseBuffer;
		short		trCode;
		String		detailMessage;

		byte		transStat;
		byte		resultCode;
		byte		recordCount;
		byte		procGbn;
		short		textLength;
		
		// 1. 통신 실패 시 오류 처리

		if (errCode < 0)
		{
			// A negative errCode means no reply was produced, so responseData is not touched; the
			// message is shown and logged.
			detailMessage = String.format(getString(R.string.comm_err_comm_normal) +"\n[ERR(%d) %s]", errCode, resultText);
            Toast.makeText(this, detailMessage, Toast.LENGTH_LONG).show();
			logGroup(detailMessage);
			return;
		}

		// 2. 응답 전문 공통 헤더 읽기

		responseBuffer	= ByteBuffer.wrap(responseData);
		// The transaction code at header offset 9 and the status byte at 49 are read by absolute
		// index, so the buffer position is never used.
		trCode			= responseBuffer.getShort(9);

		transStat = responseBuffer.get(49);

		// 'E': 오류, 'I': 안내
		if (transStat == 69 || transStat == 73) {
			errCode = responseBuffer.getShort(50);
			textLength = responseBuffer.getShort(52);
			detailMessage = new String(responseData, 54, textLength).trim();
			if (transStat == 69)
			{
				detailMessage = detailMessage +"[" +errCode +"]";
				Toast.makeText(this, detailMessage, Toast.LENGTH_LONG).show();
				logGroup(detailMessage);
			}
			else if (transStat == 73)
				AppUtils.showMessage(context, detailMessage, false);
			// Both status kinds stop here, so such a reply never reaches the transaction switch.
			return;
		}

		// 3. 응답 전문 처리

		switch (trCode)
		{
			case 0xB72: // TR_MYREPORT_GROUP_APPLY
				procGbn			= responseBuffer.get(50);
				resultCode		= responseBuffer.get(51);
				recordCount		= responseBuffer.get(56);
				
				// Only resultCode decides the outcome; 1 means the change was applied.
				if (resultCode == 1)
				{
					// 변화가 있으면 목록 화면을 다시 읽는다

					Intent resultIntent = new Intent();
					resultIntent.putExtra("RELOAD_YN", "Y");
					// The result code is RESULT_CANCELED, so the caller must check the RELOAD_YN
					// extra rather than the result code.
					setResult(RESULT_CANCELED, resultIntent);
					// Closing hands the result intent to the launching activity; on any other
					// resultCode the window stays open so the user can edit and try again.
					finish();
				}
				else
				{
					Toast.makeText(this, getString(R.string.reportergroupadd_apply_fail), Toast.LENGTH_LONG).show();
				}
				break;
		}
	} // onResponse
	//-------------
	
	//======================
	//  onClick
	//======================
	@Override
	//-------------------
	public void onClick(View view)
	//-------------------
	{
		if (view == findViewById(R.id.btn_ok))
			submitGroup();
	} // onClick
	//-----------

	
	//==================================================================================
	@Override
	public void onConfigurationChanged(Configuration newConfig)
	//==================================================================================
	{
		super.onConfigurationChanged(newConfig);
		// 변경된 상태로 표시되도록 아무 처리도 하지 않음
	}
	
	//======================
	//  프로시저 끝
	//======================

	
	//======================
	//  onCreate()
	//======================
	@Override
	//---------------------------
	protected void onCreate(Bundle savedInstanceState)
	//---------------------------
	{
		//변수
		//----
		int					loadResult;
		WindowManager.LayoutParams	layoutParam;
		int						screenWidth, screenHeight;

		//초기화
		//------
		AppUtils.init();
		super.onCreate(savedInstanceState);

		Thread.setDefaultUncaughtExceptionHandler(((SaferiApplication) getApplicationContext ()).crashHandler);
		requestWindowFeature(Window. FEATURE_NO_TITLE);
		setContentView(R.layout.activity_reportergroupadd);

		layoutParam = getWindow().getAttributes();

		DisplayMetrics dm = context.getApplicationContext().getResources().getDisplayMetrics();
		screenWidth = dm.widthPixels;
		screenHeight = dm.heightPixels;

		// Width is 90% of the shorter side so it fits either orientation, e.g. a 1080x2340 screen
		// gives 972 pixels; the height is not changed.
		if (screenWidth > screenHeight) layoutParam.width = (int)(screenHeight * widthRatio);
		else layoutParam.width = (int)(screenWidth  * widthRatio);
		layoutParam.dimAmount = dimAmount;
		getWindow().setAttributes(layoutParam);
		// Dims the screen behind by dimAmount and removes the default window background, so the
		// layout appears as a floating dialog.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
		getWindow().setBackgroundDrawableResource(android.R.color.transparent);

		try
		{
			Intent intent = getIntent();             //Intent 받기

			if (intent != null)
			{
				Bundle	extras;
				extras = intent.getExtras();

				if (extras != null)
				{
					// getInt returns 0 when GROUP_SEQ is absent, which selects new-group mode.
					groupSeq = extras.getInt("GROUP_SEQ");
					groupName = extras.getString("GROUP_NAME");
				}
			}
		}
		catch (Exception ignored) { }

		// Normalises a missing GROUP_NAME, for which getString returns null, to an empty name.
		if (groupName == null) groupName = "";

		// 환경 설정 로드

		if (session.loadConfig() < 0)
		{
			Toast.makeText(this, getString(R.string.comm_err_config_load), Toast.LENGTH_SHORT).show();
			// Returning here leaves the OK button without a listener, so no request can be built
			// from an unloaded session.
			return;
		}

		// 통신용 환경파일 로드

		if ((loadResult = packetManager.loadAppInfo()) < 0)
		{
			Toast.makeText(this, getString(R.string.comm_err_packetman_load) +" ERR" +loadResult, Toast.LENGTH_SHORT).show();
			return;
		}

		// 초기화

		if (groupSeq > 0)	{
			((EditText) findViewById(R.id.edit_name)).setText (groupName);
			((TextView) findViewById(R.id.btn_ok)).setText(getString(R.string.reportergroupadd_btn_mod));
		}

		findViewById(R.id.btn_ok).setOnClickListener(this);
	} // onCreate
	//-------------

} // ReporterGroupAddActivity
//==========================
