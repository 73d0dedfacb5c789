/*
 * Shows one device's status screen in two stages. onCreate fills most of the layout from a
 * comma-separated list passed in the launching intent. onStart then sends a binary status request,
 * with command 2504, built from the IMEI, MIN and admin-sequence extras. The reply comes back
 * through onResponse, which reads fixed payload offsets and overwrites the model, OS, app version,
 * login times, diagnosis and report-result views. wifiStatus is the one piece of state the two
 * stages share: onCreate sets it, and onResponse checks it before adding the Wi-Fi name. Network
 * failures, and 'E' error replies to command 2504, close the screen.
 */
package com.melbetro.saferi;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import app.device.DeviceInfo;
import app.device.ResponseCallback;

import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * The activity is both the listener for the back icon and the ResponseCallback that
 * PacketRequestTask reports to, so the request's result always returns to onResponse here.
 */
public class StateActivity extends Activity implements View.OnClickListener, ResponseCallback {

	public Context context = this;
	/**
	 * onCreate must load this first; requestStatus then passes it to writeHeader and
	 * PacketRequestTask, and its countryCode formats the title number.
	 */
	public ConfigStore config = new ConfigStore(this);
	/**
	 * Its loadAppInfo must succeed in onCreate before any view is filled; requestStatus later uses
	 * its writeHeader to fill the packet header.
	 */
	public DeviceInfo packetManager = new DeviceInfo(this);

	/**
	 * The next four fields start empty and are reset to "" when an intent extra is missing, so
	 * requestStatus and the split in onCreate never see null.
	 */
	private String imei = "";	
	private String min = "";	
	private String adminSeq = "";
	private String dataList = "";

	/**
	 * Stays 0 until onCreate copies list entry 14 into it; onResponse shows the Wi-Fi network name
	 * only when this is 1.
	 */
	private byte wifiStatus = 0x00;

	/**
	 * The zero-filled 127-byte packet gets its body at offset 50: the IMEI padded with zeros to 15
	 * bytes, an 8-byte MIN and a 4-byte admin sequence. That ends at byte 77 (50+15+8+4), and the
	 * rest stays zero. ByteBuffer writes both numbers big-endian by default.
	 */
	public void requestStatus() {
		// 접속자 상태 조회 요청 전문 구성
		byte[] packet = new byte[127];
		Arrays.fill(packet, (byte) 0);		
		ByteBuffer packetBuf = ByteBuffer.wrap(packet);
		// 본문 시작 위치
		packetBuf.position(50);
		packetBuf.put(imei.getBytes());
		// Pads the IMEI field to 15 bytes; for example, a 12-byte IMEI gets 3 zero bytes, while an
		// IMEI of 15 bytes or more gets none.
		for (int i = 0; i < 15 - imei.getBytes().length; i++) {
			packetBuf.put((byte) 0x00);
		}
		// min and adminSeq must be numeric text, because parseLong and parseInt throw
		// NumberFormatException on "" or on non-digits.
		packetBuf.putLong(Long.parseLong(min));	
		packetBuf.putInt(Integer.parseInt(adminSeq));	

		// 헤더 영역 바이트 설정 (명령 2504: 접속자 상태 조회)
		packetManager.writeHeader(config, packet, (short) packet.length, (short) 2504, (byte) 0x00);

		// 전송 스레드 구동
		PacketRequestTask request = new PacketRequestTask(this, this, true, config, packetManager, packet, config.minNo, false);
		// The task reports back by calling onResponse on this activity, because the activity is
		// passed as the callback.
		request.execute();
	}

	/**
	 * Prefixes every entry with [STATE] and writes it through the application-wide log; it is
	 * called for network failures and 'E' replies.
	 */
	public void logState(String msg) {
		SaferiApplication app = (SaferiApplication) context.getApplicationContext();	// 전역변수
		app.writeLog("[STATE]" + msg);
	}

	/**
	 * 통신 결과 처리 (결과 패킷 처리)
	 */
	@Override
	public void onResponse(int result, byte[] payload, String szErr) {

		String msg = "";
		String errMsg = "";

		// 네트워크 에러
		if (result < 0) {	
			// A negative result means the exchange itself failed. For example, result -3 with the
			// text "timeout" shows the localized message followed by "[ERR(-3) timeout]", then
			// logs it and closes the screen.
			errMsg = getString(R.string.comm_err_comm_normal);
			msg = String.format(errMsg + "\n[ERR(%d) %s]", result, szErr);
			Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
			logState(msg);
			finish();
			return ;
		}

		// 전문 헤더 파싱
		ByteBuffer packetBuf = ByteBuffer.wrap(payload);
		// The command sits at offset 9 and the reply type at 49. These offsets hold for both
		// error and normal packets.
		short command = packetBuf.getShort(9);
		byte replyType = packetBuf.get(49);

		// 69('E'): 에러, 73('I'): 어플리케이션 에러
		if (replyType == 69 || replyType == 73) {
			// 에러전문 처리
			short errorCode = packetBuf.getShort(50);
			// The message length at 52 is clamped by boundedLength, so an oversize or negative
			// length cannot make new String throw. For example, a 60-byte payload with length 100
			// yields only the 6 bytes from 54.
			short strLength = packetBuf.getShort(52);
			msg = new String(payload, 54, boundedLength(payload, 54, strLength)).trim();

			// An 'E' reply shows a toast with the code appended and logs it. An 'I' reply goes to
			// AppUtils.showMessage with no log, and only an 'E' reply to 2504 closes the screen.
			if (replyType == 69) {
				errMsg = msg + "[" + errorCode + "]";
				Toast.makeText(context, errMsg, Toast.LENGTH_LONG).show();
				logState(errMsg);
				// An 'E' error to this screen's request (2504) closes the screen, as in
				// ReporterActivity.
				if (command == 2504) {
					finish();
				}
			} else if (replyType == 73) {
				AppUtils.showMessage(context, msg, true);
			}
		} else {
			// 정상전문 처리
			switch (command) {
			// The fixed-width strings below are read without clamping, so the payload must reach
			// at least offset 485; only the trailing push message is bounded.
			case 2504:	// 접속자 상태 조회 응답
				
				// 분실위치 신고 어플 신청 여부
				short v_USE = packetBuf.get(50);
				// A value of 2 ends the screen with the reporter_alert_apply_noreg toast before
				// any view is updated.
				if (v_USE == 0x02) {
					Toast.makeText(this, getString(R.string.reporter_alert_apply_noreg), Toast.LENGTH_SHORT).show();
					finish();
					return;
				}

				// 단말기 모델명	
				short str_length = 30;		
				int byte_offset = 51;
				// trim strips the NUL bytes that pad a short model name inside its 30-byte field,
				// because String.trim removes every character at or below U+0020.
				String v_TelModel = new String(payload, byte_offset, str_length).trim();

				// OS 버전	
				byte_offset = 81;
				str_length = 30;
				String v_OSVersion = new String(payload, byte_offset, str_length).trim();

				// 버전	
				byte v_Version = packetBuf.get(111);
				byte v_Force = packetBuf.get(112);

				// 미사용 필드
				byte_offset = 113;		
				str_length = 100;
				String v_Mail = new String(payload, byte_offset, str_length);

				// 최종로그인	최종로그아웃
				int v_LastLogin = packetBuf.getInt(213);
				// Both times are raw ints that AppUtils.toDateTimeString turns into text; the view
				// code below formats them only when they are positive and shows "-" otherwise.
				int v_LastLogout = packetBuf.getInt(217);

				// 신고 실패 시 표시할 메시지
				byte_offset = 221;		
				str_length = 100;
				String v_Exception = new String(payload, byte_offset, str_length).trim();

				// 신고 결과 메시지
				byte_offset = 321;		
				str_length = 50;
				String v_Mail_RTN_MSG = new String(payload, byte_offset, str_length).trim();

				// 신고 결과 카운트
				byte v_Mail_RTN_COUNT = packetBuf.get(371);

				// 최종로그아웃 행 숨김 및 신고 결과 구분 플래그
				byte v_LastLogoutFlag = packetBuf.get(372);

				// 미사용 필드
				byte_offset = 373;
				str_length = 50;
				String v_MAILRTNCODE = new String(payload, byte_offset, str_length);

				// 미사용 필드
				packetBuf.get(423);
				packetBuf.get(424);
				packetBuf.get(425);
				packetBuf.get(426);
				packetBuf.get(427);
				packetBuf.get(428);
				packetBuf.getInt(429);

				// WI-FI 이름
				byte_offset = 433;
				str_length = 30;
				String v_WifiName = new String(payload, byte_offset, str_length).trim();

				// 미사용 필드
				byte_offset = 463;
				str_length = 20;
				String v_InstallDate = new String(payload, byte_offset, str_length);

				// 기기 정밀 진단 PUSH MSG 길이
				short nPushMsgLength = packetBuf.getShort(483);

				// 기기 정밀 진단 PUSH MSG
				byte_offset = 485;
				// The length comes from the packet, so it is clamped to the bytes left after 485;
				// a payload that ends at 485 gives an empty message.
				str_length = (short) boundedLength(payload, byte_offset, nPushMsgLength);
				String v_TelDiagnPushMsg = new String(payload, byte_offset, str_length).trim();

				// 기기 진단 결과에 대한 View Update
				TextView diagnosis = (TextView)findViewById(R.id.txt_diagnosis);
				// fromHtml lets the server's diagnosis text carry markup such as font tags.
				diagnosis.setText(AppUtils.fromHtml(v_TelDiagnPushMsg));

				// 단말기 정보 표시에 대한 View Update
				TextView model = (TextView)findViewById(R.id.txt_model);
				model.setText(v_TelModel);

				TextView osver = (TextView)findViewById(R.id.txt_osver);
				osver.setText(v_OSVersion);

				TextView appver = (TextView)findViewById(R.id.txt_appver);
				// A force flag of 1 shows the version number in a different color with the
				// state_info_update_need text; the version is a signed byte printed with %d.
				if (v_Force== 0x01) {
					appver.setText(AppUtils.fromHtml(String.format("<font color='#EC5A4E'>%d (" + getString(R.string.state_info_update_need) + ")</font>", v_Version)));
				}
				else {
					appver.setText(AppUtils.fromHtml(String.format("<font color='#27A3DC'>%d</font>", v_Version)));
				}

				TextView lastlogin = (TextView)findViewById(R.id.txt_lastlogin);
				String last_login = AppUtils.toDateTimeString(v_LastLogin);
				String dateText;
				if (v_LastLogin > 0) {
					// Takes characters 2 to 13 of the converted string in pairs, dropping the
					// first two, and joins them as xx-xx-xx xx:xx:xx; the string must be at least
					// 14 characters long.
					dateText = String.format("%s-%s-%s %s:%s:%s", last_login.substring(2,4), last_login.substring(4,6), last_login.substring(6,8),
								last_login.substring(8,10), last_login.substring(10,12), last_login.substring(12,14));
				}
				else {
					dateText = "-";
				}
				lastlogin.setText(AppUtils.fromHtml(dateText));

				TextView lastlogout = (TextView)findViewById(R.id.txt_lastlogout);
				String last_logout = AppUtils.toDateTimeString(v_LastLogout);
				if (v_LastLogout > 0) {
					dateText = String.format("%s-%s-%s %s:%s:%s", last_logout.substring(2,4), last_logout.substring(4,6), last_logout.substring(6,8),
							last_logout.substring(8,10), last_logout.substring(10,12), last_logout.substring(12,14));
				}
				else {
					dateText = "-";
				}
				lastlogout.setText(AppUtils.fromHtml(dateText));

				// The same flag also chooses, further down, between the report-result text and the
				// failure text.
				if (v_LastLogoutFlag == 1) {
					TableRow trRow1 = (TableRow)findViewById(R.id.row_lastlogout1);
					trRow1.setVisibility(View.GONE);
					TableRow trRow2 = (TableRow)findViewById(R.id.row_lastlogout2);
					trRow2.setVisibility(View.GONE);
				}

				// 전송 상태 정보 및 그에 대한 View UPDATE
				if (wifiStatus == 1) {
					if (!v_WifiName.equals("")) {
						TextView wifiTitle = (TextView) findViewById(R.id.txt_wifi_title);
						wifiTitle.setText(getString(R.string.state_wifi_name) + " (" + v_WifiName + ")");
					}
				} 
				String result_data = "";

				if (v_LastLogoutFlag == 1) {
					// 신고 결과 표시
					result_data = v_Mail_RTN_MSG;
					// Extra results are folded into a count. For example, count 3 appends "(+2"
					// followed by the state_info_state_persion text, and the whole string is then
					// put into the state_info_state_result format. Counts above 127 read as
					// negative bytes and get no suffix.
					if (v_Mail_RTN_COUNT > 1) {
						result_data = result_data + "(+" + (v_Mail_RTN_COUNT - 1) + getString(R.string.state_info_state_persion) + ")";
					}
					result_data = String.format(getString(R.string.state_info_state_result), result_data);
				}
				else {
					// 실패 메시지 표시
					result_data = v_Exception;
					// The failure text is wrapped in a font tag, which fromHtml below renders as
					// colored text.
					result_data = "<font color='#EC5A4E'>" + result_data + "</font>";
				}
				TextView reportState = (TextView)findViewById(R.id.txt_reportstate);
				reportState.setText(AppUtils.fromHtml(result_data));
				break;
			}
		}	
	}

	@Override
	public void onClick(View v) {
		// Only the back icon has this listener, so any other view reaching here does nothing.
		if (v == findViewById(R.id.ico_back)) {
			// BACK 버튼
			finish();
		} 
	}

	/**
	 * 화면 설정 변경
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		String errMsg = "";
		int ret;
		// AppUtils.init runs before anything else. The crash handler is then set as the default
		// for every thread in the process, not only this screen.
		AppUtils.init();
		super.onCreate(savedInstanceState);

		Thread.UncaughtExceptionHandler handler = ((SaferiApplication)getApplicationContext()).crashHandler;	// 전역변수
		Thread.setDefaultUncaughtExceptionHandler(handler);
		// requestWindowFeature has to come before setContentView, because Android rejects window
		// features once content is set.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_state);

		// Config and app info load in that order, and either failure ends the screen. A
		// loadAppInfo code of -2, for example, shows the message followed by "ERR-2".
		if (config.loadConfig() < 0) {
			// 환경설정 복원
			errMsg = getString(R.string.comm_err_config_load);
			Toast.makeText(this, errMsg, Toast.LENGTH_SHORT).show();
			finish();
			return;
		} else if ((ret = packetManager.loadAppInfo()) < 0) {
			// 패킷매니저 설정
			errMsg = getString(R.string.comm_err_packetman_load) + " ERR" + ret;
			Toast.makeText(this, errMsg, Toast.LENGTH_SHORT).show();
			finish();
			return;
		}	

		// 접속자 상태 데이터 수신
		try {
			Intent intent = getIntent();
			if (intent != null) {
				Bundle sendData = intent.getExtras();
				if (sendData != null) {
					adminSeq =  sendData.getString("ADMINSEQ");
					imei =  sendData.getString("IMEI");
					min = sendData.getString("MIN");
					dataList = sendData.getString("DATALIST");
				}
			}
		} catch (Exception ex) {
		}

		if (imei == null) {
			imei = "";
		}

		if (min == null) {
			min = "";
		}

		if (adminSeq == null) {
			adminSeq = "";
		}

		if (dataList == null) {
			dataList = "";
		}

		// Entries 2 to 24 are read by position, so the list must have at least 25 entries.
		// String.split also drops trailing empty entries, so those positions must hold text.
		String[] v_arrTel = dataList.split(",");

		registerClickListeners();

		// 타이틀명 설정
		String sTitle = String.format("%s %s", AppUtils.formatPhoneNumber(context, config.countryCode, Long.parseLong(v_arrTel[2]), true), getString(R.string.state_txt_title));

		TextView title = (TextView)findViewById(R.id.txt_title);
		title.setText(sTitle);

		// 현재시간/위치 정보 
		String sStrTime = AppUtils.toDateTimeString(Integer.parseInt(v_arrTel[3]));

		// The report time uses only characters 4 to 11 of the converted string, in four pairs.
		String sDate = String.format("(%s:%s/%s %s:%s)", 
				getString(R.string.state_txt_time_report),
				sStrTime.substring(4, 6),		// 월
				sStrTime.substring(6, 8),		// 일
				sStrTime.substring(8, 10),		// 시
				sStrTime.substring(10, 12)		// 분
				);

		TextView time = (TextView)findViewById(R.id.txt_time);
		time.setText(sDate);

		// 마지막 위치정보 기록 시간
		String sStrGpsTime = AppUtils.toDateTimeString(Integer.parseInt(v_arrTel[4]));	
		String sGpsDate = String.format("%s-%s-%s %s:%s:%s", 
				sStrGpsTime.substring(2, 4),	// 년
				sStrGpsTime.substring(4, 6),	// 월
				sStrGpsTime.substring(6, 8),	// 일
				sStrGpsTime.substring(8, 10),	// 시
				sStrGpsTime.substring(10, 12),	// 분
				sStrGpsTime.substring(12, 14)	// 초
				);

		TextView gpstime = (TextView)findViewById(R.id.txt_gps_time);
		gpstime.setText(sGpsDate);

		// 수집 기간
		if (Integer.parseInt(v_arrTel[6]) == 0) {
			String sPeriod = String.format("[%s:%s]", getString(R.string.state_txt_time_perid), getString(R.string.state_txt_time_free));
			TextView dataTime = (TextView)findViewById(R.id.txt_period);
			dataTime.setText(sPeriod);
		}
		else {
			sStrTime = AppUtils.toDateTimeString(Integer.parseInt(v_arrTel[5]));
			String sStrTimeEnd = AppUtils.toDateTimeString(Integer.parseInt(v_arrTel[6]));
			String sPeriod = String.format(
					"[%s : %s.%s.%s ~ %s.%s.%s]", 
					getString(R.string.state_txt_time_perid),
					sStrTime.substring(2, 4),		// 년
					sStrTime.substring(4, 6),		// 월
					sStrTime.substring(6, 8),		// 일
					sStrTimeEnd.substring(2, 4),	// 년
					sStrTimeEnd.substring(4, 6),	// 월
					sStrTimeEnd.substring(6, 8)		// 일
					);

			TextView dataTime = (TextView)findViewById(R.id.txt_period);
			dataTime.setText(sPeriod);
		}

		// 상세 값 설정 	
		TextView model = (TextView)findViewById(R.id.txt_model);
		model.setText(v_arrTel[7]);		//휴대폰 모델명

		TextView speed = (TextView)findViewById(R.id.txt_speed);
		// Entry 8 must fit a short; it goes through AppUtils.convertSpeed before the km suffix is
		// added.
		speed.setText(String.format("%dkm", AppUtils.convertSpeed(Short.parseShort(v_arrTel[8])))); // 휴대폰 속도 

		TextView alti = (TextView)findViewById(R.id.txt_alti);
		// Altitude is stored in tenths, and integer division truncates, so 1234 shows as 123m.
		alti.setText(String.format("%dm", Integer.parseInt(v_arrTel[9]) / 10));	//	휴대폰 위치 고도			

		TextView coords = (TextView)findViewById(R.id.txt_coords);
		// Coordinates are integers scaled by a million, so 37123456 shows as 37.123456.
		coords.setText(String.format("%f / %f", Integer.parseInt(v_arrTel[10]) / 1000000.0, Integer.parseInt(v_arrTel[11]) / 1000000.0));

		// GPS 및 네트워크 값 설정	
		byte GPSStatus = Byte.parseByte(v_arrTel[12]);
		byte NetworkStatus = Byte.parseByte(v_arrTel[13]);

		LinearLayout position = (LinearLayout)findViewById(R.id.linear_ico_pos);
		// The position icon turns red only when both GPS and network report 2; every other pair
		// shows blue.
		if (GPSStatus == 2 && NetworkStatus == 2) {
			position.setBackgroundResource(R.drawable.state_linear_ico_bg_red);
		} else {
			position.setBackgroundResource(R.drawable.state_linear_ico_bg_blue);
		}

		ImageView gpsimg = (ImageView)findViewById(R.id.img_ico_gps);
		LinearLayout gps = (LinearLayout)findViewById(R.id.linear_ico_gps);
		TextView gpstitle = (TextView)findViewById(R.id.txt_gps_title);

		// GPS 3 swaps the icon and the title; 1 or 3 gives a blue background, and any other value
		// gives gray.
		if ((byte)3 == GPSStatus) gpsimg.setImageResource(R.drawable.state_ico_gps_notuse);
		if ((byte)1 == GPSStatus || (byte)3 == GPSStatus) {
			gps.setBackgroundResource(R.drawable.state_linear_ico_bg_blue);
		} else {
			gps.setBackgroundResource(R.drawable.state_linear_ico_bg_gray);
		}
		if ((byte)3 == GPSStatus) {
			gpstitle.setText(getString(R.string.state_gps_name) + "(" + getString(R.string.state_gps_notuse) + ")");
		}

		LinearLayout net = (LinearLayout)findViewById(R.id.linear_ico_net);
		// Network 1 is blue. Otherwise the background is red when GPS is 1 or 3, and gray when it
		// is not.
		if ((byte)1 == NetworkStatus) {
			net.setBackgroundResource(R.drawable.state_linear_ico_bg_blue);
		} else if ((byte)1 == GPSStatus || (byte)3 == GPSStatus) {
			net.setBackgroundResource(R.drawable.state_linear_ico_bg_red);
		} else {
			net.setBackgroundResource(R.drawable.state_linear_ico_bg_gray);
		}

		//	wifi
		byte wifiStatus = Byte.parseByte(v_arrTel[14]);
		// The local variable shadows the field, so the value is copied into the field explicitly
		// for onResponse to read.
		this.wifiStatus = wifiStatus;

		ImageView wifiimg = (ImageView)findViewById(R.id.img_ico_wifi);
		LinearLayout wifi = (LinearLayout)findViewById(R.id.linear_ico_wifi);
		TextView wifititle = (TextView)findViewById(R.id.txt_wifi_title);

		// Only 2 gives a gray background; every other value, including 0, gives blue. Only 1 and 3
		// change the title text.
		if ((byte)3 == wifiStatus) wifiimg.setImageResource(R.drawable.state_ico_wifi_notconn);
		if ((byte)2 == wifiStatus) {
			wifi.setBackgroundResource(R.drawable.state_linear_ico_bg_gray);
		} else {
			wifi.setBackgroundResource(R.drawable.state_linear_ico_bg_blue);
		}

		if ((byte)1 == wifiStatus) {
			wifititle.setText(getString(R.string.state_wifi_name) + "(" + getString(R.string.state_wifi_conn) + ")");
		} else if ((byte)3 == wifiStatus) {
			wifititle.setText(getString(R.string.state_wifi_name) + "(" + getString(R.string.state_wifi_notconn) + ")");
		}

		// 네트워크 데이터
		byte DataStatus = Byte.parseByte(v_arrTel[15]);
		ImageView dataimg = (ImageView)findViewById(R.id.img_ico_data);
		LinearLayout data = (LinearLayout)findViewById(R.id.linear_ico_data);
		TextView datatitle = (TextView)findViewById(R.id.txt_data_title);

		// Values 3, 4 and 9 swap the icon and each set its own title; only 1 gets a blue
		// background, and every other value gets red.
		if ((byte)3 == DataStatus || (byte)4 == DataStatus || (byte)9 == DataStatus) dataimg.setImageResource(R.drawable.state_ico_data_notable);
		if ((byte)1 == DataStatus) {
			data.setBackgroundResource(R.drawable.state_linear_ico_bg_blue);
		} else {
			data.setBackgroundResource(R.drawable.state_linear_ico_bg_red);
		}	

		if ((byte)4 == DataStatus) {
			datatitle.setText(getString(R.string.state_data_name) + "(" + getString(R.string.state_data_background) + ")");
		} else if ((byte)9 == DataStatus) {
			datatitle.setText(getString(R.string.state_data_name) + "(" + getString(R.string.state_data_usimerror) + ")");
		} else if ((byte)3 == DataStatus) {
			datatitle.setText(getString(R.string.state_data_name) + "(" + getString(R.string.state_data_notavail) + ")");
		}

		// 배터리
		byte batteryValue = Byte.parseByte(v_arrTel[16]);
		byte batteryState = Byte.parseByte(v_arrTel[17]);
		byte batterySave = Byte.parseByte(v_arrTel[18]);

		String b_title = getString(R.string.state_batt_name) + " " + batteryValue + "%";
		String b_imgname = "";

		LinearLayout batt = (LinearLayout)findViewById(R.id.linear_ico_batt);
		ImageView battimg = (ImageView)findViewById(R.id.img_ico_batt);
		TextView batttitle = (TextView)findViewById(R.id.txt_batt_title);

		// Save mode wins over charging state; a battery that is neither in save mode nor in state
		// 1 gets gray with no suffix.
		if ((byte)1 == batterySave) {
			batt.setBackgroundResource(R.drawable.state_linear_ico_bg_red);
			b_title += "(" + getString(R.string.state_batt_savemode) + ")";
		} else if ((byte)1 != batteryState) {
			batt.setBackgroundResource(R.drawable.state_linear_ico_bg_gray);
		} else {
			batt.setBackgroundResource(R.drawable.state_linear_ico_bg_blue);
			b_title += "(" + getString(R.string.state_batt_charging) + ")";
		}

		// State 0 is mapped to 2 only for the image name, after the background has been chosen.
		// For example, 30% with state 1 gives state_ico_batt_1_40, and 30% with state 0 gives
		// state_ico_batt_2_40.
		if ((byte)0 == batteryState) batteryState = (byte)2;
		if (batteryValue < 10) {
			b_imgname = "@drawable/state_ico_batt_" + batteryState + "_0";
		} else if (batteryValue >= 10 && batteryValue < 25) {
			b_imgname = "@drawable/state_ico_batt_" + batteryState + "_20";
		} else if (batteryValue >= 25 && batteryValue < 50) {
			b_imgname = "@drawable/state_ico_batt_" + batteryState + "_40";
		} else if (batteryValue >= 50 && batteryValue < 75) {
			b_imgname = "@drawable/state_ico_batt_" + batteryState + "_60";
		} else if (batteryValue >= 75 && batteryValue < 90) {
			b_imgname = "@drawable/state_ico_batt_" + batteryState + "_80";
		} else if (batteryValue >= 90) {
			b_imgname = "@drawable/state_ico_batt_" + batteryState + "_90";
		}

		// getIdentifier returns 0 when no drawable has that name, and then the layout's image is
		// kept.
		int b_imgResourceId = this.getResources().getIdentifier(b_imgname, "drawable", this.getPackageName());
		if (b_imgResourceId != 0) battimg.setImageResource(b_imgResourceId);
		batttitle.setText(b_title);

		// 벨 모드
		LinearLayout ring = (LinearLayout)findViewById(R.id.linear_ico_ring);
		ImageView ringimg = (ImageView)findViewById(R.id.img_ico_ring);
		TextView ringtitle = (TextView)findViewById(R.id.txt_ring_title);

		byte belValue = Byte.parseByte(v_arrTel[19]);
		String r_title = getString(R.string.state_bell_name);
		int r_imgid = R.drawable.state_ico_ring_normal;

		// 101 and 102 are the only special values. Any other value is shown as a percentage, so 70
		// gives "(70%)" with the normal icon and a blue background.
		if (belValue == 101 || belValue == 102) {
			ring.setBackgroundResource(R.drawable.state_linear_ico_bg_gray);
		} else {
			ring.setBackgroundResource(R.drawable.state_linear_ico_bg_blue);
		}

		if (belValue == 101) {
			r_title = r_title + "(" + getString(R.string.state_bell_vibration) + ")";
			r_imgid = R.drawable.state_ico_ring_vibrate;
		} else if (belValue == 102) {
			r_title = r_title + "(" + getString(R.string.state_bell_silence) + ")";
			r_imgid = R.drawable.state_ico_ring_silence;
		} else {
			r_title = r_title + "(" + belValue + "%)"; 
			r_imgid = R.drawable.state_ico_ring_normal;
		}

		ringimg.setImageResource(r_imgid);
		ringtitle.setText(r_title);

		// 화면 센서
		byte screenSensor = Byte.parseByte(v_arrTel[20]);
		LinearLayout screen = (LinearLayout)findViewById(R.id.linear_ico_screen);

		if ((byte)1 == screenSensor) {
			screen.setBackgroundResource(R.drawable.state_linear_ico_bg_blue);
		} else{
			screen.setBackgroundResource(R.drawable.state_linear_ico_bg_gray);
		}

		// 도즈 모드
		byte dozeMode = Byte.parseByte(v_arrTel[21]);
		LinearLayout doze = (LinearLayout)findViewById(R.id.linear_ico_doze);
		if ((byte)1 == dozeMode) {
			doze.setBackgroundResource(R.drawable.state_linear_ico_bg_blue);
		} else {
			doze.setBackgroundResource(R.drawable.state_linear_ico_bg_gray);
		}

		// For the fake-GPS and whitelist icons a value of 1 is red; for permissions a value of 1
		// is blue and anything else is red.
		byte fakeGps = Byte.parseByte(v_arrTel[22]);
		LinearLayout fake = (LinearLayout)findViewById(R.id.linear_ico_fake);
		if ((byte)1 == fakeGps) {
			fake.setBackgroundResource(R.drawable.state_linear_ico_bg_red);
		} else {
			fake.setBackgroundResource(R.drawable.state_linear_ico_bg_gray);
		}

		byte whiteTel = Byte.parseByte(v_arrTel[23]);
		LinearLayout whitelist = (LinearLayout)findViewById(R.id.linear_ico_whitelist);
		if ((byte)1 == whiteTel) {
			whitelist.setBackgroundResource(R.drawable.state_linear_ico_bg_red);
		} else {
			whitelist.setBackgroundResource(R.drawable.state_linear_ico_bg_blue);
		}

		byte permissionTel = Byte.parseByte(v_arrTel[24]);
		LinearLayout perms = (LinearLayout)findViewById(R.id.linear_ico_perms);
		if ((byte)1 == permissionTel) {
			perms.setBackgroundResource(R.drawable.state_linear_ico_bg_blue);
		} else {
			perms.setBackgroundResource(R.drawable.state_linear_ico_bg_red);
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	/**
	 * 화면 전환 이벤트 (활성화)
	 */
	@Override
	protected void onStart() {
		// onStart runs each time the screen becomes visible again, so the status request is resent
		// each time with the extras kept from onCreate.
		super.onStart();

		// 접속자 상태 조회 요청
		requestStatus();
	}

	/**
	 * 버튼 클릭 이벤트 등록
	 */
	private void registerClickListeners() {
		findViewById(R.id.ico_back).setOnClickListener(this);
	}

	/**
	 * 버퍼 범위 내로 제한된 길이 반환
	 */
	private static int boundedLength(byte[] buf, int offset, int length) {
		// Clamps to the bytes left after offset and never goes below 0. For example, a 500-byte
		// buffer at offset 485 with length 40 gives 15, and an offset past the end gives 0.
		return Math.max(0, Math.min(length, buf.length - offset));
	}
}
