/*
 * Shows a screen for choosing a date and an hour range, then opens a map activity with that query.
 * onCreate loads the config and device info, reads the reporter and admin extras, and bounds the
 * calendar to a window around today. onClick reads the date, the two spinners and the
 * position-type radio group, and checks that the range is valid. It then packs everything into a
 * Bundle and starts the Naver or Google map activity, chosen by location, country and
 * config.mapType.
 */
package com.melbetro.saferi;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.location.Location;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import app.device.DeviceInfo;

import com.melbetro.calendar.CalendarPickerView;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class PeriodActivity extends Activity implements OnClickListener {
	/**
	 * Both helpers are built at field initialisation with this activity. They only become usable
	 * after loadConfig and loadAppInfo succeed in onCreate.
	 */
	public Context context = this;
	public ConfigStore config = new ConfigStore(this);
	public DeviceInfo packetManager = new DeviceInfo(this);

	ScrollView scrollView = null;
	CalendarPickerView calendarView = null;
	Spinner startTimeSpinner = null;
	Spinner endTimeSpinner = null;

	/**
	 * These start empty and are set to empty again if the extras leave them null, so the Bundle
	 * built in onClick never carries a null here.
	 */
	String reporterImei = "";
	String reporterMin = "";
	String adminSeq = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		AppUtils.init();

		super.onCreate(savedInstanceState);

		// Sets the application's crashHandler as the default uncaught exception handler for every
		// thread in the process.
		Thread.setDefaultUncaughtExceptionHandler(((SaferiApplication) getApplicationContext()).crashHandler);

		// requestWindowFeature has to be called before setContentView, or Android throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_period);

		// On failure a toast is shown and onCreate returns early, so the calendar, spinners and
		// click listeners are never set up.
		if (this.config.loadConfig() < 0) {
			Toast.makeText(this, getString(R.string.comm_err_config_load), Toast.LENGTH_SHORT).show();
			return;
		}
		// 공용객체 초기화
		int errorCode = this.packetManager.loadAppInfo();
		if (errorCode < 0) {
			Toast.makeText(this, getString(R.string.comm_err_packetman_load) + " ERR" + errorCode,
					Toast.LENGTH_SHORT).show();
			return;
		}
		// 인텐드 처리
		try {
			Intent intent = getIntent();
			if (intent != null) {
				Bundle bundle = intent.getExtras();
				if (bundle != null) {
					this.reporterImei = bundle.getString("IMEI");
					this.reporterMin = bundle.getString("MIN");
					this.adminSeq = bundle.getString("ADMINSEQ");
				}
			}
		} catch (Exception eIntent) {
		}

		// Bundle.getString returns null for a missing key, so each value that is absent becomes an
		// empty string.
		if (this.reporterImei == null) {
			this.reporterImei = "";
		}
		if (this.reporterMin == null) {
			this.reporterMin = "";
		}
		if (this.adminSeq == null) {
			this.adminSeq = "";
		}

		// 화면 초기화
		String titleStr = getString(R.string.period_txt_title);
		((TextView) findViewById(R.id.period_title)).setText(titleStr);

		// 달력 초기화
		Calendar firstDay = Calendar.getInstance();
		// firstDay holds the earliest selectable day: three months back plus one
		// day. For example, 15 May gives 16 February.
		firstDay.add(Calendar.MONTH, -3); // 3개월전
		firstDay.add(Calendar.DATE, +1);

		Calendar endDay = Calendar.getInstance();
		// endDay holds the latest bound, tomorrow.
		endDay.add(Calendar.DATE, +1); // 내일

		// Today is preselected, so pressing OK without touching the calendar queries the current
		// day.
		Calendar today = Calendar.getInstance();

		this.scrollView = (ScrollView) findViewById(R.id.scrl_main);
		this.calendarView = (CalendarPickerView) findViewById(R.id.calendar_view);

		this.calendarView.init(firstDay.getTime(), endDay.getTime()).withSelectedDate(today.getTime());

		// 시작시간 콤보 초기화
		ArrayAdapter<CharSequence> startAdapter = ArrayAdapter.createFromResource(this, R.array.starttime,
				R.layout.spinner_item);
		startAdapter.setDropDownViewResource(R.layout.spinner_item_dropdown);

		this.startTimeSpinner = (Spinner) findViewById(R.id.period_spinn_starttime);
		this.startTimeSpinner.setPrompt(getString(R.string.period_time_start));
		this.startTimeSpinner.setAdapter(startAdapter);

		// Both spinner listeners are empty. The selected positions are read only when OK is
		// pressed.
		this.startTimeSpinner.setOnItemSelectedListener(new OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
			}

			@Override
			public void onNothingSelected(AdapterView<?> adapterView) {
			}
		});
		// Position 0 gives a start hour of 0 in onClick.
		this.startTimeSpinner.setSelection(0);

		// 종료시간 콤보 초기화
		ArrayAdapter<CharSequence> endAdapter = ArrayAdapter.createFromResource(this, R.array.endtime,
				R.layout.spinner_item);
		endAdapter.setDropDownViewResource(R.layout.spinner_item_dropdown);

		this.endTimeSpinner = (Spinner) findViewById(R.id.period_spinn_endtime);
		this.endTimeSpinner.setPrompt(getString(R.string.period_time_end));
		this.endTimeSpinner.setAdapter(endAdapter);

		this.endTimeSpinner.setOnItemSelectedListener(new OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
			}

			@Override
			public void onNothingSelected(AdapterView<?> adapterView) {
			}
		});
		// Position 23 gives an end hour of 24 in onClick, because one is added to the end
		// position. The default range is therefore 0 to 24.
		this.endTimeSpinner.setSelection(23);

		// 버튼 체크
		findViewById(R.id.ico_back).setOnClickListener(this);
		findViewById(R.id.btn_period_ok).setOnClickListener(this);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

	}

	// 버튼 클릭
	@Override
	public void onClick(View v) {

		Intent intent = null;
		Bundle bundle = null;

		// Each branch compares the clicked view with a fresh findViewById lookup.
		if (v == findViewById(R.id.ico_back)) {
			finish();

			// 검색
		} else if (v == findViewById(R.id.btn_period_ok)) {

			Date date = this.calendarView.getSelectedDate();

			// Formats the selected date as yyyyMMdd. For example, the 9th of March of any year
			// becomes yyyy0309.
			SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
			String selectDate = sdf.format(date);
			// The start hour is the spinner position, and the end hour is the position plus one.
			// Start position 5 with end position 4 gives 5 >= 5, which is rejected. End position 5
			// gives end hour 6, a one-hour range.
			byte startHour = (byte) this.startTimeSpinner.getSelectedItemPosition();
			byte endHour = (byte) (this.endTimeSpinner.getSelectedItemPosition() + 1);
			if (startHour >= endHour) {
				Toast.makeText(this, getString(R.string.period_wrong_time), Toast.LENGTH_SHORT).show();
				return;
			}

			// Maps the checked radio button to a position type: gps/wifi is 1 and all is 2. Any
			// other id returns without opening a map.
			int postype = 0;
			switch (((RadioButton) findViewById(((RadioGroup) findViewById(R.id.period_radio_group))
					.getCheckedRadioButtonId())).getId()) {
			case R.id.period_radio_gpswifi: {
				postype = 1;
				break;
			}
			case R.id.period_radio_all: {
				postype = 2;
				break;
			}
			default:
				return;
			}
			// 설정 로드
			if (this.config.loadConfig() < 0) {
				Toast.makeText(this, getString(R.string.comm_err_config_load), Toast.LENGTH_SHORT).show();
				return;
			}

			// VMODE 3 and the keys below, spelled as they stand, are what the map activity
			// receives.
			bundle = new Bundle();
			bundle.putInt("VMODE", 3);
			bundle.putString("ADMINSEQ", this.adminSeq);
			bundle.putString("REPOTERIMEI", this.reporterImei);
			bundle.putString("REPOTERMIN", this.reporterMin);
			bundle.putString("SELECTDATE", selectDate);
			bundle.putInt("STARTHOUR", startHour);
			bundle.putInt("ENDHOUR", endHour);
			bundle.putInt("POSTYPE", postype);

			// 한국에 있을때만 네이버지도 사용
			Location location = AppUtils.getLastLocation(PeriodActivity.this);
			// && binds tighter than ||, so this reads as (a known location inside Korea) or
			// (countryCode "kr"). A Korean-country config picks this branch even with no location.
			if (location != null && AppUtils.isInKorea(location.getLongitude(), location.getLatitude())
					|| this.config.countryCode.equals("kr")) {
				// mapType 1 or 2 opens Naver, and 3 opens Google. Any other value returns, so
				// nothing is started.
				switch (this.config.mapType) {
				case 1:
				case 2: // Naver
					intent = new Intent(this, NaverMapActivity.class);
					break;
				case 3: // Google
					intent = new Intent(this, GoogleMapActivity.class);
					break;
				default:
					return;
				}
			} else { // 한국이 아닐때는 구글맵
				// Outside this branch Google Maps is always used, with HIDECONTROLBTN set to true.
				bundle.putBoolean("HIDECONTROLBTN", true);
				intent = new Intent(this, GoogleMapActivity.class);
			}

			intent.putExtras(bundle);
			startActivity(intent);
			// Passing 0 and 0 switches off the transition animation.
			overridePendingTransition(0, 0);
		}
	}
}
