/*
 * A dialog-sized screen where the user types or picks a phone number, checks it, and sends it to a
 * server in a fixed-layout request. The reply is parsed and shown as a list of rows. A search
 * starts from the OK button or a contact pick and runs through sendReportRequest, and the reply
 * returns through onResponse. Tapping a row and confirming sends op 0x02 with that row's index
 * along the same path. The shared state is the edit_min text (a number, optionally followed by a
 * newline and a contact name), the config and packetManager loaded in onCreate, and the dialog
 * field that each dialog reuses.
 */
package com.melbetro.saferi;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.text.InputType;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import app.device.DeviceInfo;
import app.device.ResponseCallback;
import dialog.CustomDialog;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.HashMap;
import java.util.regex.Pattern;

public class AddReporterActivity extends Activity implements OnClickListener, ResponseCallback {
	public Context context = this;
	public ConfigStore config = new ConfigStore(this);
	public DeviceInfo packetManager = new DeviceInfo(this);
	
	/**
	 * dimAmount is how dark the screen behind this window becomes, and widthRatio is the window
	 * width as a fraction of the shorter screen side.
	 */
	private float dimAmount = 0.2f;
	private float widthRatio = 0.90f;
	private float scaleRatio = 0.30f;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		AppUtils.init();
		super.onCreate(savedInstanceState);
		Thread.setDefaultUncaughtExceptionHandler(((SaferiApplication)getApplicationContext()).crashHandler);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_addreporter);
	
		WindowManager.LayoutParams lpWindow = getWindow().getAttributes();
		DisplayMetrics dm = context.getApplicationContext().getResources().getDisplayMetrics();
		int deviceWidth = dm.widthPixels;
		int deviceHeight = dm.heightPixels;
		// Using the shorter side keeps the width the same in both orientations, e.g. 1080x2340
		// gives 1080 * 0.90 = 972 px.
		if (deviceWidth > deviceHeight)
			deviceWidth = deviceHeight;
		lpWindow.width = (int)(deviceWidth * widthRatio);
		lpWindow.dimAmount = dimAmount;
		getWindow().setAttributes(lpWindow);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
		getWindow().setBackgroundDrawableResource(android.R.color.transparent);
		
		// 환경설정 파일 로드
		int nRet = 0;
		// If either load fails, onCreate returns before the click listeners are attached, so the
		// buttons do nothing.
		nRet = config.loadConfig();
		if (nRet < 0) {
			Toast.makeText(this, this.getString(R.string.comm_err_config_load), Toast.LENGTH_SHORT).show();
			return;
		}
		nRet = packetManager.loadAppInfo();
		if (nRet < 0) {
			Toast.makeText(this, this.getString(R.string.comm_err_packetman_load) + " ERR" + nRet, Toast.LENGTH_SHORT).show();
			return;
		}
		
		// 주요 객체 설정
		EditText editTel = (EditText)findViewById(R.id.edit_min);
		editTel.setImeOptions(EditorInfo.IME_ACTION_DONE);
		// Sets a numeric keyboard without installing a digits-only key listener, so setText can
		// still put the newline and contact name into this field.
		editTel.setRawInputType(InputType.TYPE_CLASS_NUMBER);
		
		// 이벤트 리스너 지정
		View linearBtnPhonebook = findViewById(R.id.linear_btn_phonebook);
		linearBtnPhonebook.setOnClickListener(this);
		
		View txtBtnOk = findViewById(R.id.txt_btn_ok);
		txtBtnOk.setOnClickListener(this);
	}
	
	private CustomDialog dialog = null;
	
	/**
	 * Runs the length, Hangul and digits-only checks in that order and stops at the first failure,
	 * so at most one toast appears. For example, "010-1234-5678" passes the length and Hangul
	 * checks but fails the digits-only check.
	 */
	public boolean isValidPhoneNumber(String tel, boolean showToast)
	{
		// 유효성 검사의 결과 (true/false)
		boolean valid = true;
		
		// 검사 순서 지정
		HashMap<Byte, Boolean> checkSequence = new HashMap<Byte, Boolean>();
		checkSequence.put((byte)0, true); // 전화번호 길이
		checkSequence.put((byte)1, true); // 한글 존재 여부
		checkSequence.put((byte)2, true); // 특수문자 존재 여부
		final byte MAX_ITER = (byte)3;
		
		for(byte nIdx = 0; nIdx < MAX_ITER; nIdx++) 
		{
			switch(nIdx) 
			{
				case 0: 
				{
					// 전화번호길이 검사
					if(checkSequence.get((byte)0) == true) 
					{
						// Counts characters, so "1234567" (7) is rejected and "12345678" passes.
						if(tel.length() < 8) 
						{
							valid = false;
							checkSequence.put((byte)0, false);
							if (showToast)
								Toast.makeText(
										AddReporterActivity.this, 
										"[" + tel + "] " + getString(R.string.addreporter_tel_tooshort), Toast.LENGTH_SHORT
										)
										.show();
						}
					}
					break;
				}
				case 1: 
				{
					// 한글 존재 검사
					if(checkSequence.get((byte)1) == true) 
					{
						for(int i = 0; i < tel.length(); i++) 
						{
							char c = tel.charAt(i);
							Character.UnicodeBlock unicodeBlock = Character.UnicodeBlock.of(c);
							// Any character in the syllable, compatibility jamo or jamo block
							// counts as Hangul.
							if(Character.UnicodeBlock.HANGUL_SYLLABLES.equals(unicodeBlock)
									|| Character.UnicodeBlock.HANGUL_COMPATIBILITY_JAMO.equals(unicodeBlock)
									|| Character.UnicodeBlock.HANGUL_JAMO.equals(unicodeBlock)) 
							{
								checkSequence.put((byte)1, false);
								valid = false;
								if (showToast)
									Toast.makeText(
											AddReporterActivity.this, 
											"[" + tel + "] " + getString(R.string.addreporter_tel_hangul), Toast.LENGTH_SHORT
											)
											.show();
								break;
							}
						}
					}
					break;
				}
				case 2: 
				{
					// 숫자 외 문자 존재 검사
					if(checkSequence.get((byte)2) == true) 
					{
						// The pattern also matches an empty string, but an empty input has already
						// failed the length check.
						if (!Pattern.matches("^[0-9]*$", tel))
						{
							checkSequence.put((byte)2, false);
							valid = false;
							if (showToast)
								Toast.makeText(
										AddReporterActivity.this, 
										"[" + tel + "] " + getString(R.string.addreporter_tel_onlynum), Toast.LENGTH_SHORT
										)
										.show();
							break;
						}
					}				
				}
			}
			// Ends the loop after the first failed check, so later checks and their toasts are
			// skipped.
			if(valid == false)
				break;
		}
					
		return valid;
	}
	
	@Override
	public void onClick(View v) {
		// Compares view identity with the views found by id to tell the two clickable areas apart.
		if (v == this.findViewById(R.id.linear_btn_phonebook)) {
			try {
				Intent intent = new Intent(Intent.ACTION_PICK);
				intent.setData(ContactsContract.CommonDataKinds.Phone.CONTENT_URI);
			    // Request code 1 is the one onActivityResult checks for.
			    startActivityForResult(intent, 1);
			}		    
			catch(Exception e) {
				// Reached when starting the pick fails, for example when no installed activity can
				// handle the contact pick.
				Toast.makeText(context, getString(R.string.addreporter_alert_unable_contacts), Toast.LENGTH_LONG).show();
			}
		}
		else if (v == this.findViewById(R.id.txt_btn_ok)) {
			// Op 0x01 is the search with index 0. Op 0x02 is sent from the row dialog with the
			// chosen entry index.
			sendReportRequest((byte)0x01, 0);
		}
	}

	/**
	 * Builds a 209-byte packet: a 50-byte header, then op(1), number(50), entry index(8), login
	 * id(50). That reaches 159 bytes and leaves the last 50 bytes zero.
	 */
	public void sendReportRequest(byte op, long entryIndex) {
		
		EditText editTel = (EditText)this.findViewById(R.id.edit_min);
		
		// 입력값에 엔터키가 있는 경우. 원상태로 복귀
		String inputTel = editTel.getText().toString().trim();
		// A contact pick leaves "number\n(name)" in the field. Only the part before the first
		// newline is sent, and the field is rewritten with both parts trimmed.
		if (inputTel.indexOf("\n") != -1) {
			String strTelName = inputTel.substring(inputTel.indexOf("\n")+1, inputTel.length()).trim();
			inputTel = inputTel.substring(0, inputTel.indexOf("\n")).trim();
			editTel.setText(inputTel + "\n" + strTelName);
		}
		else {
			editTel.setText(inputTel);
		}		
		
		// 입력값 Validation
		if (inputTel.equals("")) {
			Toast.makeText(this, this.getString(R.string.addreporter_alert_input), Toast.LENGTH_SHORT).show();
			return;
		}
		
		// 유효성 검사
		if(!(isValidPhoneNumber(inputTel, true))) 
		{
			return;
		}
		
		// A new search clears the old result rows, while op 0x02 keeps the list shown.
		if (op == 0x01) {
			// 요청 및 응답 결과 화면에 뿌려줄 때 화면 클리어를 위해. (검색 초기화)
			((LinearLayout)findViewById(R.id.container)).removeAllViews();
		}
		
		// 전송 전문 생성 (본문은 50번째 바이트부터 시작)
		byte[] packet = new byte[209];
		Arrays.fill(packet, (byte)0x00);
		ByteBuffer wrap = ByteBuffer.wrap(packet);
		// Bytes 0–49 stay zero here and are filled by writeHeader below.
		wrap.position(50);
		wrap.put(op); // op
		// Digits encode as one byte each. The padding below lines the entry index up at offset 101
		// only while the number is at most 50 bytes.
		wrap.put(inputTel.getBytes());
		// 고정길이 50Byte가 될 때까지 0x00로 채움
		for (int i = 0; i < 50 - inputTel.getBytes().length; i++)
			wrap.put((byte)0x00);
		// ByteBuffer writes big-endian by default, so the index goes into bytes 101–108 and the
		// login id starts at 109.
		wrap.putLong(entryIndex);
		wrap.put(config.loginId.getBytes());
		for (int i = 0; i < 50-config.loginId.length(); i++)
			wrap.put((byte)0x00);
		// Passes the full length 209 and the code 2151, which is the same code onResponse matches
		// in the reply.
		packetManager.writeHeader(config, packet, (short)packet.length, (short) 2151, (byte)0x00);
	
		// 전송. 응답은 콜백에서 확인.
		new PacketRequestTask(AddReporterActivity.this, AddReporterActivity.this, true, 
				config, packetManager, packet, config.minNo, true).execute(new String[0]);
	}
	
	@Override
	public void onResponse(int resultCode, byte[] buffAnswer, String szErr) {
		// A negative result code means the exchange itself failed, so buffAnswer is not read.
		if (resultCode < 0) {
			// 통신 중 오류 발생
			String errMsg = String.format(
					getString(R.string.comm_err_comm_normal) + "\n" +
							"[ERR(%d) %s]", resultCode, szErr);
			Toast.makeText(this, errMsg, Toast.LENGTH_LONG).show();
			logError(errMsg);
			return;
		}
		
		int nRcvBizType = 0;
		
		ByteBuffer wrap = ByteBuffer.wrap(buffAnswer);
		
		// The business code is a short at offset 9 and the message kind is the byte at offset 49
		// of the reply header. The body starts at 50.
		nRcvBizType = wrap.getShort(9);
		byte cMsgKind = wrap.get(49);
		
		int startPos = 50;
		// 오류('E') 또는 안내('I') 메시지 응답이면 메시지만 처리하고 종료
		switch(cMsgKind) 
		{
			case 'E':
			{
				// The error layout is code (short, at 50), text length (short, at 52), then the
				// text from 54.
				short nErr = wrap.getShort(startPos);
				String strContent = "";
				short nContentLen = wrap.getShort(startPos + 2);
				// boundedLength trims the declared length to the bytes actually present after
				// offset 54.
				strContent = new String(buffAnswer, startPos+4, boundedLength(buffAnswer, startPos+4, nContentLen)).trim();
				String stResult = strContent + "[" + nErr + "]";
				
				Toast.makeText(context, stResult, Toast.LENGTH_LONG).show();
				logError(stResult);
				return;
			}
			case 'I':
			{
				String msgInfo = "";
				// The info layout keeps the text length at 52 and the text at 54, the same offsets
				// as the error layout.
				short nContentLen = wrap.getShort(startPos + 2);
				msgInfo = new String(buffAnswer, startPos+4, boundedLength(buffAnswer, startPos+4, nContentLen)).trim();
				AppUtils.showMessage(context, msgInfo, false);
				return;
			}
			default: {
				break;
			}
		}
		
		// Only replies with code 2151 are handled, and any other code is dropped without a
		// message.
		switch(nRcvBizType)
		{
		case 2151:
			
			// Each entry is 54 bytes, starting at offset 103: index (8), number (8), model text
			// (30), install date int (4) and one more int (4). Entry i therefore starts at 103 +
			// 54*i.
			final byte H_POS_ADD_RESULT1 = 50; // 결과 Op (1:성공,2:실패)
			final byte H_POS_ADD_RESULT2 = 51; // 결과 상세 값
			final byte H_POS_ENTRY_COUNT = 102;
			final byte H_POS_START_INDEX = 103;
			final byte SZ_ENTRY_INDEX = 8;
			final byte SZ_ENTRY_MIN = 8;
			final byte SZ_ENTRY_MODEL = 30;
			final byte SZ_ENTRY_DATE = 4;
			
			final byte nRetType = wrap.get(H_POS_ADD_RESULT1);
			final byte nRetDetail = wrap.get(H_POS_ADD_RESULT2);
			final String entryMin = new String(buffAnswer, 52, 50);
			String dialogMsg = "";
			
			final byte entryCount = wrap.get(H_POS_ENTRY_COUNT);
			
		
			if (nRetType == 1)
			{
				if (nRetDetail == 1)
				{
					
					LayoutInflater inflaterRows = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					LinearLayout container = (LinearLayout)findViewById(R.id.container);
					TextView txtTitle = new TextView(this);
					txtTitle.setText(AppUtils.fromHtml(String.format(getString(R.string.addreporter_txt_result), entryCount)));
					txtTitle.setTextSize(17.0f);
					txtTitle.setTextColor(Color.BLACK);
					txtTitle.setTypeface(Typeface.DEFAULT_BOLD);
					txtTitle.setGravity(Gravity.CENTER_HORIZONTAL|Gravity.CENTER_VERTICAL);
					container.addView(txtTitle);
					int idxEntry = H_POS_START_INDEX;
					// The loop also stops when the next whole entry would run past the buffer. For
					// a 200-byte reply, the first entry ends at 157, which fits, but the second
					// would need 211, so only one row is drawn.
					for (int i = 0; i < entryCount
							&& idxEntry + SZ_ENTRY_INDEX + SZ_ENTRY_MIN + SZ_ENTRY_MODEL + SZ_ENTRY_DATE + 4 <= buffAnswer.length; i++) {
						long entryIndex = wrap.getLong(idxEntry);
						long entryMdn = wrap.getLong(idxEntry + SZ_ENTRY_INDEX);
						String model = new String(buffAnswer, idxEntry + SZ_ENTRY_INDEX + SZ_ENTRY_MIN, SZ_ENTRY_MODEL).trim();
						int installDate = wrap.getInt(idxEntry + SZ_ENTRY_INDEX + SZ_ENTRY_MIN + SZ_ENTRY_MODEL);
						int sort = wrap.getInt(idxEntry + SZ_ENTRY_INDEX + SZ_ENTRY_MIN + SZ_ENTRY_MODEL + SZ_ENTRY_DATE);

						LinearLayout rows = (LinearLayout)inflaterRows.inflate(R.layout.activity_addreporter_rows_data, null);
						
						String formattedMdn = AppUtils.formatPhoneNumber(context, config.countryCode, entryMdn, true);
						
						((TextView)rows.findViewById(R.id.txt_min)).setText(formattedMdn);
						((TextView)rows.findViewById(R.id.txt_brand)).setText(model);
						
						// The substrings need at least 8 characters, and the pairs 2–4, 4–6 and
						// 6–8 are shown separated by slashes.
						String installDateText = AppUtils.toDateTimeString(installDate);
						String formatDate = String.format("%s:%s/%s/%s", getString(R.string.addreporter_txt_installdate),
								installDateText.substring(2,4), installDateText.substring(4,6), installDateText.substring(6,8));
						((TextView)rows.findViewById(R.id.txt_time)).setText(formatDate);
						
						TextView txtBtnChoose = (TextView)rows.findViewById(R.id.txt_btn_choose);
						
						/* 리스트 뷰 안에 버튼 이벤트 등록 */
						txtBtnChoose.setTag(Long.valueOf(entryIndex));
						txtBtnChoose.setOnClickListener(new OnClickListener() {

							@Override
							public void onClick(View v) {
								final long chosenIndex = (Long)v.getTag();
								
								dialog = new CustomDialog(AddReporterActivity.this);
								dialog.setTitle(getString(R.string.addreporter_diag_req_title));
								dialog.setMessage(getString(R.string.addreporter_diag_req_content));
								// The index is stored on the dialog so the confirm handler can
								// read it back when the button is pressed.
								dialog.setTag(chosenIndex);
								dialog.setNegativeButton(getString(R.string.monitor_diag_cancel), new OnClickListener() {
									@Override
									public void onClick(View v) {
										dialog.dismiss();
									}
								});
								dialog.setPositiveButton(getString(R.string.addreporter_diag_req_request), new OnClickListener() {
									@Override
									public void onClick(View v) {
										dialog.dismiss();
										
										final long chosenIndex = (Long)dialog.getTag();
										// Reads and validates the current field text again, then
										// sends op 0x02. The row list is not cleared.
										sendReportRequest((byte)0x02, chosenIndex);
									}
								});
								dialog.setWidthRatio(0.8f);
								dialog.setCancelable(false);
								dialog.show();
							}
							
						});
						
						// TableRow.LayoutParams extends LinearLayout.LayoutParams, so the
						// container accepts it.
						container.addView(rows, new TableRow.LayoutParams(
								LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));					
						idxEntry += SZ_ENTRY_INDEX + SZ_ENTRY_MIN + SZ_ENTRY_MODEL + SZ_ENTRY_DATE + 4;
					}
				}
				else if (nRetDetail == 2)
				{
					// Detail 2 on a success reply offers to invite the number by SMS.
					dialog = new CustomDialog(this);
					dialog.setTitle(getString(R.string.addreporter_diag_title));
					dialog.setMessage(getString(R.string.addreporter_diag_content));
					dialog.setNegativeButton(getString(R.string.addreporter_diag_no), new OnClickListener() {
						@Override
						public void onClick(View v) {
							dialog.dismiss();
						}
					});
					dialog.setPositiveButton(getString(R.string.addreporter_diag_yes), new OnClickListener() {
						@Override
						public void onClick(View v) {
							dialog.dismiss();
							
							sendSms();
						}
					});
					dialog.show();
					
					return;
				}
			}
			// 조회 시 실패
			else if (nRetType == 2)
			{
				// Details 1, 4 and 5 each have their own message, and any other value shows the
				// generic failure text.
				if (nRetDetail == 1)
					dialogMsg = getString(R.string.addreporter_result_ok);
				else if (nRetDetail == 4)
					dialogMsg = getString(R.string.addreporter_result_oldver);
				else if (nRetDetail == 5)
					dialogMsg = getString(R.string.addreporter_result_remove);
				else
					dialogMsg = getString(R.string.addreporter_result_failed);
				
				dialog = new CustomDialog(this);
				dialog.setTitle(dialogMsg);
				dialog.setPositiveButton(getString(R.string.comm_diag_close), new OnClickListener() {
					@Override
					public void onClick(View v) {
						dialog.dismiss();
					}
				});
				dialog.setWidthRatio(0.8f);
				dialog.setCancelable(false);
				dialog.show();
			}
	
			break;
			
		default: {
			// 수신 전문의 거래코드 오류
			break;
		}
		}
	}

	/** SMS 발송을 하기 위해 문자 보내기 기능을 유도 */
	public void sendSms() {
		// Only the first line of the field is used as the recipient, leaving out a picked
		// contact's name.
		EditText editTel = (EditText)this.findViewById(R.id.edit_min);
		String strCallNumbers = editTel.getText().toString().trim();
		// 개행이 포함된 경우 첫 번째 번호만 발송
		if (strCallNumbers.indexOf("\n") != -1) {
			strCallNumbers = strCallNumbers.substring(0, strCallNumbers.indexOf("\n")).trim();
		}

		// An "smsto:" URI with ACTION_SENDTO opens a messaging app addressed to that number. The
		// body is the invite text followed by the web base URL plus "/sms/".
		Uri smsUri = Uri.parse("smsto:" + strCallNumbers);
		Intent smsIntent = new Intent(Intent.ACTION_SENDTO, smsUri);
		smsIntent.putExtra("sms_body", this.getString(R.string.addreporter_sms_content) + "\n" + 
				AppUtils.getWebBaseUrl(config.serverIp, packetManager.languageCode) + "/sms/");
		startActivity(smsIntent);
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// Request code 1 is the contact pick started in onClick.
		if (requestCode == 1) {
			if(resultCode == RESULT_OK) {
			    String Name = "";
			    String telNum = "";
			    Cursor cursor = null;
			    try {  
			        // Asks for the name and number columns of the picked row, in that order, so
			        // they can be read as indexes 0 and 1.
			        cursor = getContentResolver().query(intent.getData(), new String[]{ 
			                ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME, 
			                ContactsContract.CommonDataKinds.Phone.NUMBER}, 
			                null, null, null);
			        
			        // An empty result makes getString throw and a null cursor fails on this call.
			        // Both cases end in the catch below, which closes an open cursor.
			        cursor.moveToFirst();
			        Name  = cursor.getString(0);//0은 이름을 얻어옵니다. 
			        telNum = cursor.getString(1);//1은 번호를 받아옵니다. 
			        cursor.close();
			    } catch (Exception e) {
			    	if (cursor != null) cursor.close();
					Toast.makeText(
							AddReporterActivity.this,						 
							getString(R.string.addreporter_alert_loadfailed) + "\n\n" + e.getLocalizedMessage(), Toast.LENGTH_LONG
							 )
							 .show();	
			        return;
			    }
			    
			    // Null column values become empty strings so the string calls below cannot fail.
			    if (Name == null)
			    	Name = "";
			    if (telNum == null)
			    	telNum = "";	    
			    
			    // Strips the separators: "+82 (10) 1234-5678" becomes "821012345678". Any other
			    // character, such as '.', stays and later fails the digits-only check.
			    telNum = telNum.trim();
			    telNum = telNum.replace("-", "");
			    telNum = telNum.replace(" ", "");
			    telNum = telNum.replace("(", "");
			    telNum = telNum.replace(")", "");
			    telNum = telNum.replace("+", "");
			    Name = Name.trim();
			    
			    EditText editTel = (EditText)this.findViewById(R.id.edit_min);
			    editTel.setText(telNum + "\n" + "(" + Name + ")");
			    // Places the cursor after the number, before the newline and name.
			    editTel.setSelection(telNum.length());
			    
			    // Starts a search right away only when a number was found, and sendReportRequest
			    // still validates it.
			    if (!telNum.equals(""))
			    	sendReportRequest((byte)0x01, 0);
			}
		}

		// The base class is called for every request code, including ones not handled here.
		super.onActivityResult(requestCode, resultCode, intent);
	}
	
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}
	
	/**
	 * Adds the "[ADDRT]" prefix so this screen's entries can be picked out in the application log.
	 */
	public void logError(String strMsg) {
		((SaferiApplication)(context.getApplicationContext())).writeLog("[ADDRT]" + strMsg);
	}
	
	/**
	 * Clamps len to between 0 and the bytes left after offset. For a 60-byte buffer, offset 54 and
	 * len 100, it returns min(100, 6) = 6.
	 */
	private static int boundedLength(byte[] buff, int offset, int len) {
		if (len < 0)
			return 0;
		return Math.min(len, Math.max(0, buff.length - offset));
	}
}
