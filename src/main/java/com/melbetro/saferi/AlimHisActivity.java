/*
 * Shows a history of leave and arrive alerts for one target device, between two dates the user
 * picks from a list that runs from three months back up to today. onCreate loads config and app
 * info, reads the target from the Intent, fills both date spinners and sends the first request.
 * requestHistory packs loginSeq, IMEI, number, dates, alert type and a paging cursor into a
 * 102-byte packet with command 3400. onResponse parses the reply into table rows. The fields
 * cursor, rowCount and bClear carry paging state from one response to the next request: Search
 * resets them, and "more" keeps them so new rows are appended.
 */
package com.melbetro.saferi;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import app.device.DeviceInfo;
import app.device.ResponseCallback;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;

public class AlimHisActivity extends Activity implements View.OnClickListener, ResponseCallback {

	public Context context = this;
	/**
	 * Both helpers are built at field initialisation, but they are only loaded in onCreate;
	 * requestHistory and onResponse depend on that load having succeeded.
	 */
	public ConfigStore config = new ConfigStore(this);
	public DeviceInfo packetManager = new DeviceInfo(this);

	private String targetImei = "";
	private long targetMin = 0;
	private String targetNickname = "";

	private ArrayAdapter<String> dateAdapter = null;
	private Spinner startSpinner = null;
	private Spinner endSpinner = null;

	private RadioGroup radioGroup = null;

	/**
	 * Holds the regTime of the last row received, sent back as the paging key; 0 asks for the
	 * first page.
	 */
	private int cursor = 0;
	/**
	 * Counts rows shown so far, so appended rows keep numbering from where the last page stopped.
	 */
	private int rowCount = 0;
	/**
	 * When true, the next response replaces the table; when false, it appends to it.
	 */
	private boolean bClear = true;

	@Override
	protected void onCreate (Bundle savedInstanceState) {
		AppUtils.init();
		super.onCreate (savedInstanceState);
		Thread.setDefaultUncaughtExceptionHandler(((SaferiApplication)getApplicationContext()).crashHandler);
		requestWindowFeature (Window.FEATURE_NO_TITLE);
		setContentView (R.layout.activity_alim_his);

		// A negative result from either load returns before the spinners, radio group and click
		// listeners are set up, so the screen then sends no request.
		int configRet = config.loadConfig();
		if ( configRet < 0 ) {
			Toast.makeText(this, this.getString(R.string.comm_err_config_load), Toast.LENGTH_SHORT).show();
			return;
		}

		int packetManRet = packetManager.loadAppInfo();
		if ( packetManRet < 0 ) {
			Toast.makeText(this, this.getString(R.string.comm_err_packetman_load) + " ERR" + packetManRet, Toast.LENGTH_SHORT).show();
			return;
		}

		///////////////////////////// IMEI 확인
		try {
			Intent it = getIntent();
			if ( it != null ) {
				Bundle b = it.getExtras();
				if ( b != null ) {
					targetImei = b.getString("TGT_IMEI");
					targetMin = b.getLong("TGT_MIN");
					targetNickname = b.getString("TGT_NICKNAME");
				}
			}
		} catch ( Exception e ) { }
		// Missing extras leave these null, and later code calls equals and getBytes on them, so
		// they are set to empty strings.
		if ( targetImei == null ) targetImei = "";
		if ( targetNickname == null ) targetNickname = "";

		String targetTitle = "";
		// The title is prefixed with the nickname, or with the formatted number when the nickname
		// is empty; with no number, only the plain title is shown.
		if ( targetMin > 0 ) {
			targetTitle = "[" + (targetNickname.equals("") ? AppUtils.formatPhoneNumber(context, config.countryCode, targetMin, true)  : targetNickname) + "] " + getString(R.string.alimhis_txt_title);
		} 
		else {
			targetTitle = getString(R.string.alimhis_txt_title);
		}

		TextView titleTxt = (TextView)findViewById(R.id.txt_title);
		titleTxt.setText(targetTitle);

		/////////////////////////////// 시작 날짜 초기화
		Calendar today = Calendar.getInstance();
		Calendar temp = Calendar.getInstance();

		int todayYear = today.get(Calendar.YEAR);
		int todayMonth = today.get(Calendar.MONTH)+1;	// tm_mon 값은 1을 더해줘야 올바른 날짜 
		int todayDay = today.get(Calendar.DAY_OF_MONTH);

		ArrayList<String> dateList = new ArrayList<String>();

		// The list starts one day after the date three months back and steps a day at a time until
		// it reaches today. A three-month span is at most 92 days, so the 100-entry cap is not
		// reached first, and the last entry is always today.
		temp.add(Calendar.MONTH, -3); 		// 3개월전으로 처리
		temp.add(Calendar.DAY_OF_MONTH, 1);	// 3개월전 1일뒤- 

		for ( byte i = 0; i < 100; i++ ) {

			int year = temp.get(Calendar.YEAR);
			int month = temp.get(Calendar.MONTH)+1;	// tm_mon 값은 1을 더해줘야 올바른 날짜 
			int day = temp.get(Calendar.DAY_OF_MONTH);

			// Entries use yyyy-MM-dd; requestHistory removes the dashes to get the 8-byte yyyyMMdd
			// fields.
			dateList.add(String.format("%04d-%02d-%02d", year, month, day));

			if ( year == todayYear && month == todayMonth && day == todayDay ) {
				break;
			}

			temp.add(Calendar.DAY_OF_MONTH, 1); 
		}

		// 스피너1 - 시작일 //////////////////
		this.dateAdapter = new ArrayAdapter<String>(this, R.layout.spinner_item, dateList); // android.R.layout.simple_spinner_item 기본타입
		dateAdapter.setDropDownViewResource(R.layout.spinner_item_dropdown);  // android.R.layout.simple_spinner_dropdown_item 기본타입 
		startSpinner = (Spinner)findViewById(R.id.spinn_date_start);
		startSpinner.setPrompt(getString(R.string.alimhis_date_start));
		startSpinner.setAdapter(this.dateAdapter);

		endSpinner = (Spinner)findViewById(R.id.spinn_date_end);
		endSpinner.setPrompt(getString(R.string.alimhis_date_end));
		// Both spinners share one adapter, so they always offer the same dates.
		endSpinner.setAdapter(this.dateAdapter);

		// 현재 날짜 와 일치하면 선택
		String todayStr = String.format("%04d-%02d-%02d", today.get(Calendar.YEAR), today.get(Calendar.MONTH)+1, today.get(Calendar.DAY_OF_MONTH));
		// Today is the last list entry, so both spinners start on it and the first query covers
		// today only.
		for ( int i = 0; i < dateAdapter.getCount(); i++ ) {
			if ( dateAdapter.getItem(i).equals(todayStr) ) {
				startSpinner.setSelection(i);
				endSpinner.setSelection(i);
				break;
			}
		}

		// 라디오 
		radioGroup = (RadioGroup)findViewById(R.id.radio_group_alim);

		///////////////// 파라미터 초기화 ///////////////////////////////////////////////////////////////////
		findViewById(R.id.ico_back).setOnClickListener(this);
		findViewById(R.id.alim_his_search).setOnClickListener(this);
		findViewById(R.id.alim_his_txt_more).setOnClickListener(this);

		///////////////// 알림이력조회 1 (100개씩 요청)  ///////////////////////////////////////////////////////////////////
		requestHistory();

	}

	@Override
	public void onClick (View v) {

		// findViewById is looked up again on every click and compared by identity with the clicked
		// view.
		if ( v == findViewById(R.id.ico_back) ) {
			finish();
		}
		else if ( v == findViewById(R.id.alim_his_search) ) {
			// A new search starts from cursor 0, restarts row numbering and clears the table.
			rowCount = 0;
			cursor = 0;
			bClear = true;
			requestHistory();
		}
		else if ( v == findViewById(R.id.alim_his_txt_more) ) {
			// Keeps cursor and rowCount from the last page, so the server continues after the last
			// regTime and rows are appended.
			bClear = false;
			requestHistory();
		}
	}

	//////////////////// 알림이력요청 3400 ///////////////////////////////////////////
	public void requestHistory () {
		// 패킷 버퍼 생성
		byte[] packetBuff = new byte[102];
		Arrays.fill(packetBuff, (byte) 0);
		// Body layout after the 50-byte header: loginSeq at 50, IMEI at 54 (15 bytes), number at
		// 69 (8), start date at 77 (8), end date at 85 (8), alert type at 93 (1), cursor at 94
		// (4). That fills up to 98, and the last four bytes stay zero from the fill.
		ByteBuffer buff = ByteBuffer.wrap(packetBuff);

		// 헤더 다음 본문 시작 위치
		buff.position(50);
		/////////////////////////////////////////////////
		// int loginSeq, 4byte
		buff.putInt(config.loginSeq);
		///////////////////////////////////////////
		// char targetImei[15], 15byte
		buff.put(targetImei.getBytes());
		// Pads the IMEI with zeros to exactly 15 bytes, so the fields after it land at fixed
		// offsets.
		for (int i = 0; i < 15 - targetImei.getBytes().length; i++ ) buff.put((byte)0);
		// long deviceMdn,  8byte
		buff.putLong(targetMin);
		//////////////////////////////////////////
		// char reqDate[8], 8byte
		String startDate = ((String)startSpinner.getSelectedItem()).replace("-","");
		buff.put(startDate.getBytes());			// 시작날짜
		// char toDate[8];  	8byte     
		String endDate = ((String)endSpinner.getSelectedItem()).replace("-","");
		buff.put(endDate.getBytes());	 		// 끝날짜
		// char alimType; 		1byte
		RadioButton checkedRadio = (RadioButton)findViewById(radioGroup.getCheckedRadioButtonId());
		// Leave maps to 1, arrive to 2 and all to 3; any other checked id sends 0.
		byte alimType = 0;
		if ( checkedRadio.getId() == R.id.radio_leave ) {
			alimType = 1;
		}
		else if ( checkedRadio.getId() == R.id.radio_arrive ) {
			alimType = 2;
		}
		else if ( checkedRadio.getId() == R.id.radio_all ) {
			alimType = 3;
		}
		buff.put(alimType);
		// int cursor			4byte
		buff.putInt(cursor);
		/////////////////////////////////////////////////
		// 헤더 채우기
		packetManager.writeHeader(config, packetBuff, (short)102, (short)3400, (byte)0);
		// 통신 처리
		new PacketRequestTask(this, this, true, config, packetManager, packetBuff, config.minNo, false).execute();
	}

	public void logMessage (String message) {
		// 로그 기록
		((SaferiApplication)context.getApplicationContext()).writeLog("[ALIMH]" + message);
	}

	//////////////////////// 응답 처리 ///////////////////////////////////////////////////////////////////
	@Override
	public void onResponse (int errno, byte[] response, String errstr) {

		///////////////////////////// 에러 처리
		if ( errno < 0 ) {
			String errMsg = String.format(getString(R.string.comm_err_comm_normal) + "\n[ERR(%d) %s]", errno, errstr);
			Toast.makeText(this, errMsg, Toast.LENGTH_LONG).show();
			logMessage(errMsg);
			return;
		}

		// Any reply shorter than the 50-byte header is rejected before fixed offsets are read.
		if ( response == null || response.length < 50 ) {
			Toast.makeText(this, this.getString(R.string.comm_err_packet), Toast.LENGTH_SHORT).show();
			return;
		}

		ByteBuffer buff = ByteBuffer.wrap(response);

		////////////////////////// 패킷 COMMAND
		short packetCommand = buff.getShort(9);
		// The command is read at offset 9 and the message type at offset 49.
		byte msgType = buff.get(49);

		//////////////////////////// 일반 에러 처리
		if ( msgType == 69 || msgType == 73 ) {

			if ( response.length < 54 ) {
				Toast.makeText(this, this.getString(R.string.comm_err_packet), Toast.LENGTH_SHORT).show();
				return;
			}

			short errCode = buff.getShort(50);
			short errTextLen = buff.getShort(52);
			// The declared text length is clamped to the bytes actually present after offset 54.
			// For example, a 60-byte reply that claims 20 bytes yields 6.
			int errTextLength = Math.max(0, Math.min(errTextLen, response.length - 54));
			String errStr = new String(response, 54, errTextLength).trim();

			// Type 69 shows a toast with the error code and logs it; type 73 shows only the text
			// through AppUtils.showMessage.
			if ( msgType == 69 ) {
				String errMessage = new StringBuilder().append(errStr).append("[").append(errCode).append("]").toString();
				Toast.makeText(context, errMessage, Toast.LENGTH_LONG).show();
				logMessage(errMessage);
			}
			else if ( msgType == 73 ) {
				AppUtils.showMessage(context, errStr, false);
			}
			return;
		}

		//////////////////////////// 알림이력 조회
		if ( packetCommand == 3400 ) {
			// At least 56 bytes are needed because cnt is read at offset 55 and rows start at 56;
			// result and failCode are read but not used.
			if ( response.length < 56 ) {
				Toast.makeText(this, this.getString(R.string.comm_err_packet), Toast.LENGTH_SHORT).show();
				return;
			}

			int offset = 50;

			// char result;				1byte
			byte result = buff.get(offset);
			// char failCode;			1byte
			byte failCode = buff.get(offset + 1);
			// char cnt;				1byte
			int cnt = AppUtils.toUnsigned(buff.get(offset + 5));

			offset += 6;

			LayoutInflater inflater = (LayoutInflater)getSystemService (Context.LAYOUT_INFLATER_SERVICE);

			TableLayout body = (TableLayout)findViewById(R.id.bodycontainer);
			TableRow newRow = null;

			// Clearing happens before rows are added, and the empty notice appears only on a fresh
			// search that returns zero rows.
			if ( bClear ) {
				body.removeAllViewsInLayout();
			}

			if ( bClear && cnt == 0 ) {
				TextView noHistory = new TextView(this);
				noHistory.setText("\n" + this.getString(R.string.alimhis_txt_result) + "\n\n\n\n");
				noHistory.setTextSize(16);
				noHistory.setTextColor(Color.parseColor("#606060"));
				noHistory.setTypeface(Typeface.DEFAULT_BOLD);
				noHistory.setGravity(Gravity.CENTER);
				body.addView(noHistory);
			}

			// 리스트
			for ( int i = 0; i < cnt; ++i ) {

				// Each row has a 10-byte fixed part: id, regTime, type and msgLen. The loop stops
				// if that part would run past the reply.
				if ( offset + 10 > response.length ) {
					break;
				}

				// int id;					4byte
				int eventId = buff.getInt(offset);
				// int regTime;				4byte
				int regTime = buff.getInt(offset + 4);
				// char alimType; 			1byte
				byte alimType = buff.get(offset + 8);
				// char msgLen;				1byte
				int msgLen = AppUtils.toUnsigned(buff.get(offset + 9));
				// msgLen is clamped to the bytes left, so a truncated last row still parses. For
				// example, a row at offset 56 with msgLen 20 moves the next row to offset 86.
				msgLen = Math.max(0, Math.min(msgLen, response.length - offset - 10));

				// Each row overwrites cursor, so after the loop it holds the last row's regTime
				// for the next "more" request.
				cursor = regTime;

				// char msg[255];			255byte
				String msg = "";
				if ( msgLen > 0 ) {
					msg = (new String(response, offset + 10, msgLen)).trim();
				}
				if ( msg == null ) msg = "";

				// ID 번호
				newRow = (TableRow)inflater.inflate (R.layout.activity_alim_his_data, null);

				//1. 번호 /////////////////////
				String no = String.format("%d.", rowCount + i + 1);

				TextView numberView = (TextView)newRow.findViewById (R.id.txt_no);
				// Type 2 rows get their own number colour, text colour and arrive icon; all other
				// rows keep the layout defaults.
				if ( alimType == 2 ) {
					numberView.setTextColor(Color.parseColor("#2C8AFF"));
				}
				numberView.setText(no);

				//2. 시간/////////////////////
				String timeStr = AppUtils.toDateTimeString(regTime);

				// Characters 4 to 12 are read as two-character fields shown as "MM/dd HH:mm", so
				// toDateTimeString must return at least 12 characters or substring throws.
				String timeParsed = String.format("%s/%s %s:%s", timeStr.substring(4, 6), timeStr.substring(6, 8), timeStr.substring(8, 10), timeStr.substring(10, 12));

				// 머무른 시간
				String[] msgParts = msg.split(":");
				// Only the third colon-separated field of the message is shown, after the time and
				// the minutes label. For example, "a:b:15" shows "15"; fewer than three fields
				// shows nothing.
				String minutesParsed = msgParts.length > 2 ? msgParts[2] : "";

				// 모양 고치기
				msg = timeParsed + this.getString(R.string.alimhis_txt_minutes) + minutesParsed;

				TextView msgView = (TextView)newRow.findViewById (R.id.txt_msg);
				if ( alimType == 2 ) {
					msgView.setTextColor(Color.parseColor("#414141"));
				}
				msgView.setText(msg + "\n");

				// 4. 알림타압 뷰 /////////////////////
				if ( alimType == 2 ) {
					ImageView imageView = (ImageView)newRow.findViewById(R.id.alim_his_type);
					imageView.setImageResource(R.drawable.alim_his_arrive);
				}
				body.addView(newRow, new TableRow.LayoutParams (TableRow.LayoutParams.FILL_PARENT, TableRow.LayoutParams.WRAP_CONTENT));

				/////////////////////////////////////////////////
				// 행 고정 길이 10byte + 메시지 길이
				offset += 10 + msgLen;
			}

			// A full page of 100 or more rows shows "more"; anything less hides it.
			if ( cnt >= 100 ) {
				findViewById(R.id.alim_his_txt_more).setVisibility(View.VISIBLE);
			}
			else {
				findViewById(R.id.alim_his_txt_more).setVisibility(View.GONE);
			}

			// rowCount grows by the declared cnt, even if the loop stopped early on a short reply.
			rowCount += cnt;
		}
		else {
			// Any command other than 3400 that is not an error type is reported as a bad packet.
			Toast.makeText(this, this.getString(R.string.comm_err_packet), Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	public void onConfigurationChanged (Configuration newConfig) {
		// Only calls the superclass; no layout is rebuilt here.
		super.onConfigurationChanged (newConfig);
	}

	@Override
	public void onDestroy () {
		// Only calls the superclass; no pending request is cancelled here.
		super.onDestroy();
	}
}
