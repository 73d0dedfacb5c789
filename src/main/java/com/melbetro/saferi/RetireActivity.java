/*
 * Lets a user remove an account: the screen collects an id, a password and a reason, checks them
 * in onClick, asks for confirmation in a CustomDialog, and only then has sendRetire build a
 * transaction-2301 request for PacketRequestTask. The reply comes back through onResponse, which
 * writes one of three result messages into retire_txt_result and, when the removed account is the
 * logged-in one, sets a RETIRE_YN result for the caller. For social logins (session.social 1) the
 * id is fixed to the session's login id and the password is hidden and never required. Buttons are
 * wired only after both the session and the device info load in onCreate.
 */
package com.melbetro.saferi;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import dialog.CustomDialog;
import app.device.DeviceInfo;
import app.device.ResponseCallback;

import java.nio.ByteBuffer;
import java.util.Arrays;

//==============================================================================
public class RetireActivity extends Activity implements View.OnClickListener, ResponseCallback
//==============================================================================
{
					//상수 및 멤버 변수
					//----------------
	public		Context					context			= this;
	public		ConfigStore				session			= new ConfigStore(this);
	public		DeviceInfo				packetManager	= new DeviceInfo(this);
	/**
	 * Kept in a field so the dialog's own button listeners can dismiss it; replaced each time
	 * confirmation is shown.
	 */
	public		CustomDialog			dialog			= null;
	
					//======================
					//  프로시저 시작
					//======================
	public void sendRetire ()
	//--------------------------
	{
					//변수
					//----
		byte[]			packetData;
		ByteBuffer		packetBuffer;
		int				indexI;

		String  id		= ((EditText)findViewById(R.id.edit_id)).getText().toString().trim();
		String  pw		= ((EditText)findViewById(R.id.edit_pw)).getText().toString().trim();
		String  problem	= ((EditText)findViewById(R.id.edit_problem)).getText().toString().trim();
		// A social account always sends the session's login id, whatever the id field holds.
		if (session.social == 1)
		{
			id = session.loginId;
		}

		// 헤더 50 + ID 50 + PW 50 + 회원번호 4 + 구분 1 + 예비 50 + 길이 2 + 사유
		packetData = new byte[207
				+ problem.getBytes().length ];
		// The size is the 207 fixed bytes plus the reason, e.g. a 30-byte reason gives 237 bytes;
		// the reason is the only variable part and must stay last.
		Arrays.fill(packetData, (byte) 0);
		packetBuffer = ByteBuffer.wrap(packetData);
		// Offsets after the header: id 50-99, password 100-149, loginSeq 150-153, social 154,
		// reserve 155-204, reason length 205-206, reason from 207.
		packetBuffer.position(50);

		// An id over 50 bytes is cut to its first 50; the padding loop's bound is then zero or
		// negative and writes nothing, so the field is always exactly 50 bytes.
		if (id.getBytes().length <= 50) packetBuffer.put(id.getBytes());
		else packetBuffer.put(id.getBytes(), 0, 50);
		for (indexI = 0; indexI < 50 - id.getBytes().length; indexI++) packetBuffer.put((byte) 0);

		if (pw.getBytes().length <= 50) packetBuffer.put(pw.getBytes());
		else packetBuffer.put(pw.getBytes(), 0, 50);
		for (indexI = 0; indexI < 50 - pw.getBytes().length; indexI++) packetBuffer.put((byte) 0);

		// loginSeq takes four big-endian bytes and social a single byte, keeping the reserve block
		// at offset 155.
		packetBuffer.putInt(session.loginSeq);
		packetBuffer.put(session.social);

		//예비 ID
		for (indexI = 0; indexI < 50; indexI++) packetBuffer.put((byte) 0);

		// The length prefix is a short, so the reason's byte count must fit in one.
		packetBuffer.putShort((short) problem.getBytes().length);
		packetBuffer.put(problem.getBytes());

		// Transaction code 2301 is the case onResponse handles.
		packetManager.writeHeader(session, packetData, (short) packetData.length, (short) 2301, (byte) 0);
		new PacketRequestTask(this, this, true, session, packetManager, packetData, session.minNo, true).execute ();

	}
					//======================
					//  프로시저 시작
					//======================
	public void logRetire (String content)
	//------------------------
	{
		((SaferiApplication)context.getApplicationContext()).writeLog("[RETIR]" +content);
	} // logRetire
	//-------------
	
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

		byte		resultType;
		byte		resultCode;
		short		textLength;
		
		// 1. 통신 실패 시 오류 처리

		if (errCode < 0)
		{
			detailMessage = String.format(getString(R.string.comm_err_comm_normal) +"\n[ERR(%d) %s]", errCode, resultText);
            Toast.makeText(this, detailMessage, Toast.LENGTH_LONG).show();
			logRetire(detailMessage);
			return;
		}

		// 2. 응답 전문 공통 헤더 읽기

		responseBuffer	= ByteBuffer.wrap(responseData);
		// The transaction code at header offset 9 chooses the branch in the switch below.
		trCode			= responseBuffer.getShort(9);

		// Header byte 49 is the result type; 69 and 73 are ASCII 'E' and 'I'.
		resultType = responseBuffer.get(49);

		// 'E': 오류, 'I': 안내
		if (resultType == 69 || resultType == 73) {
			errCode = responseBuffer.getShort(50);
			textLength = responseBuffer.getShort(52);
			detailMessage = new String(responseData, 54, textLength).trim();
			if (resultType == 69)
			{
				detailMessage = detailMessage +"[" +errCode +"]";
				Toast.makeText(this, detailMessage, Toast.LENGTH_LONG).show();
				logRetire(detailMessage);
			}
			else if (resultType == 73)
				AppUtils.showMessage(context, detailMessage, false);
			// Returning keeps status replies away from the result-code handling.
			return;
		}
		
		// 3. 응답 전문 처리

		switch (trCode)
		{
			case 2301:				//회원 탈퇴
				resultCode		= responseBuffer.get(50);
				// The id is read again from the field at reply time; for social accounts the field
				// holds the session login id set in onCreate.
				String id  = ((EditText)findViewById(R.id.edit_id)).getText().toString().trim();

				// 1 reports success, 2 and 3 select other fixed messages; any other value leaves
				// the result text unchanged.
				if (resultCode == 1)
				{
					((TextView)findViewById(R.id.retire_txt_result)).setText(AppUtils.fromHtml(String.format(getString(R.string.retire_txt_result1), id)));
					// Only removing the logged-in account reports RETIRE_YN; the activity stays
					// open either way, showing the result text.
					if (session.loginId.equals(id))
					{
						Intent resultIntent = new Intent();
						resultIntent.putExtra("RETIRE_YN", "Y");
						// Result code 0 equals RESULT_CANCELED, so the caller learns of the
						// removal from the RETIRE_YN extra, not from the code.
						setResult(0, resultIntent);
					}
				}
				else if (resultCode == 2)
				{
					((TextView)findViewById(R.id.retire_txt_result)).setText(AppUtils.fromHtml(getString(R.string.retire_txt_result2)));
				}
				else if (resultCode == 3)
				{
					((TextView)findViewById(R.id.retire_txt_result)).setText(AppUtils.fromHtml(getString(R.string.retire_txt_result3)));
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
		if (view == findViewById(R.id.ico_back))
		{
			finish();
		}
		else if (view == findViewById(R.id.retire_btn_retire))
		{
			String id  = ((EditText)findViewById(R.id.edit_id)).getText().toString().trim();
			String warning;

			// checkId returns an empty string when the id is acceptable, otherwise the message
			// to show.
			warning  = AppUtils.checkId(id, this);

			if (!warning.equals(""))
			{
				Toast.makeText(this, warning, Toast.LENGTH_SHORT).show();
				return;
			}

			// The password is required only for non-social accounts, the only ones whose password
			// field is shown.
			if (session.social == 0)
			{
				String pw  = ((EditText)findViewById(R.id.edit_pw)).getText().toString().trim();
				if (pw.equals(""))
				{
					Toast.makeText(this, getString(R.string.comm_alert_pw_input), Toast.LENGTH_SHORT).show();
					return;
				}
			}
				
			// 탈퇴 사유 입력 여부를 확인한다

			String problem = ((EditText)findViewById(R.id.edit_problem)).getText().toString().trim();
			// A reason is mandatory; it becomes the variable-length tail of the request.
			if (problem.equals(""))
			{
				Toast.makeText(this, getString(R.string.retire_alert_cause_input), Toast.LENGTH_SHORT).show();
				return;
			}

			// 탈퇴 확인창 표시

			dialog = new CustomDialog(this);

			dialog.setTitle(getString(R.string.retire_diag_title));
			dialog.setMessage(String.format(getString(R.string.retire_diag_content), id));

			// Cancel only dismisses the dialog; nothing is sent.
			dialog.setNegativeButton(getString(R.string.retire_diag_cancel), new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					dialog.dismiss();
				}
			});

			dialog.setPositiveButton(getString(R.string.retire_diag_retire), new View.OnClickListener() {
				@Override
				public void onClick(View view) {

					dialog.dismiss();
					// The request is sent only from this confirmation button, after all the checks
					// above have passed.
					sendRetire ();
				}
			});

			dialog.show();
		}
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
	protected void onCreate (Bundle savedInstanceState)
	//---------------------------
	{
		//변수
		//----
		String						loadErr			= "";
		int							resultcode;
		
		//환경설정
		//--------
		AppUtils.init();
		super.onCreate(savedInstanceState);

		Thread.setDefaultUncaughtExceptionHandler(((SaferiApplication) getApplicationContext ()).crashHandler);
		requestWindowFeature(Window. FEATURE_NO_TITLE);
		setContentView(R.layout.activity_retire);

		// 환경 설정 로드

		if (session.loadConfig() < 0)
		{
			// Load failures are collected into loadErr and shown once at the end; in both failure
			// cases no button gets a listener.
			loadErr = getString(R.string.comm_err_config_load);
		}
		else if ((resultcode = packetManager.loadAppInfo()) < 0)
		{
			loadErr = getString(R.string.comm_err_packetman_load) +" ERR" +resultcode;
		}
		else
		{
			findViewById(R.id.ico_back).setOnClickListener(this);
			findViewById(R.id.retire_btn_retire).setOnClickListener(this);

			if (session.social == 1)
			{
				((EditText)findViewById(R.id.edit_id)).setText(session.loginId);
				findViewById(R.id.edit_id).setEnabled(false);
				// The locked id field is greyed out and the password field removed, matching the
				// social branch in sendRetire.
				findViewById(R.id.edit_id).setBackgroundColor(Color.parseColor("#E4E4E4"));
				findViewById(R.id.edit_pw).setVisibility(View.GONE);
			}
		}
		if (!loadErr.equals("")) Toast.makeText(this, loadErr, Toast.LENGTH_SHORT).show();
	} // onCreate
	//-------------

} // RetireActivity
//==========================
