package com.melbetro.saferi;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.Toast;

import app.device.DeviceInfo;

/**
 보고주기설정 (팝업 액티비티)
 */
public class ReportIntervActivity extends Activity implements View.OnClickListener {
	// #########################################################################
	// GLOBAL VARIABLES
	// #########################################################################
	public Context context  = this; // 컨택스트 (자신)

	public ConfigStore config = new ConfigStore(this); // 환경설정 저장소
	public DeviceInfo packetManager = new DeviceInfo(this); // 패킷처리기

	/**
	 * Fraction of the screen behind the popup that is darkened, from 0 (none) to 1 (black).
	 */
	private float dimAmount = 0.2f; // 배경 명도 (0~1)
	/**
	 * Applied to the shorter screen side, so the popup keeps the same width in portrait and
	 * landscape.
	 */
	private float widthRatio = 0.9f;
	private float sideRatio = 0.3f;

	// #########################################################################
	// METHODS
	// #########################################################################
	/**
	 * Class for initialization
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		AppUtils.init();

		// 부모 클래스 초기화
		super.onCreate(savedInstanceState);

		// 전역 예외처리기 설정
		Thread.setDefaultUncaughtExceptionHandler(((SaferiApplication) getApplicationContext()).crashHandler);

		// 화면 초기화
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_reportinterv);

		// 팝업창 디자인 설정
		WindowManager.LayoutParams params = getWindow().getAttributes();
		DisplayMetrics metrics = this.context.getApplicationContext().getResources().getDisplayMetrics();
		// The shorter side sets the width. For example, 1080x2340 gives 1080 * 0.9 = 972 px in
		// either orientation.
		int deviceWidth = metrics.widthPixels;
		int deviceHeight = metrics.heightPixels;

		// 뷰 크기 결정
		params.width = (int)(deviceWidth > deviceHeight ? deviceHeight * this.widthRatio : deviceWidth * this.widthRatio);

		// 배경 명도 결정
		params.dimAmount = this.dimAmount;
		getWindow().setAttributes(params);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);

		// 배경을 투명하게 설정 (둥근모서리 적용을 위함)
		this.getWindow().setBackgroundDrawableResource(android.R.color.transparent);

		// 환경설정 조회
		int dbRet = 0;
		// A failed load returns before the buttons get listeners and before the stored value is
		// shown.
		dbRet = config.loadConfig();
		if (dbRet < 0) {
			Toast.makeText(this,
					this.getString(R.string.comm_err_config_load),
					Toast.LENGTH_SHORT).show();
			return;
		}

		// 패킷관리자 초기화
		dbRet = packetManager.loadAppInfo();
		if (dbRet < 0) {
			Toast.makeText(this,
					this.getString(R.string.comm_err_packetman_load) + " ERR" + dbRet,
					Toast.LENGTH_SHORT).show();
			return;
		}

		// 버튼 클릭 이벤트 등록
		findViewById(R.id.txt_btn_close).setOnClickListener(this);
		findViewById(R.id.txt_btn_ok).setOnClickListener(this);

		// 값 표시
		EditText edit_interv = (EditText)findViewById(R.id.edit_interv);
		edit_interv.setText(Short.toString(config.interval));
		// Puts the cursor after the last digit so the user can edit from the end.
		edit_interv.setSelection(Short.toString(config.interval).length());
	}

	/**
	 * 버튼 클릭 처리
	 */
	@Override
	public void onClick(View target) {
		// 닫기 버튼클릭
		if ( target == findViewById(R.id.txt_btn_close)) {
			finish();
			overridePendingTransition(0,0);
		} else
		// 저장 버튼클릭
		if ( target == findViewById(R.id.txt_btn_ok)) {
			String strInterv = ((EditText)findViewById(R.id.edit_interv)).getText().toString();

			// 값이 누락된 경우
			if ( (strInterv == null) || (strInterv.equals("")) ) {
				Toast.makeText(context,
						getString(R.string.reportinterv_alert_noinput),
						Toast.LENGTH_SHORT).show();
				return;
			}
			// 값이 잘못된 경우
			Short newInterv = Short.parseShort(strInterv);
			// Only 1 to 180 is accepted. Out-of-range input keeps the popup open with the typed
			// text.
			if ( (newInterv < 1) || (newInterv > 180)) {
				Toast.makeText(context,
						getString(R.string.reportinterv_alert_wrong),
						Toast.LENGTH_SHORT).show();
				return;
			}
			
			// 기존값과 동일한 경우 : 저장안함
			if (config.interval == newInterv) {
				finish();
				overridePendingTransition(0,0);
				return;
			}
			
			// 환경설정 저장
			long dbRet = config.upsertConfig(new String[] { "INTERVAL" }, new String[] { Short.toString(newInterv) });
			// A result of zero or less counts as a failed save, and the popup stays open with the
			// old value kept, so a second OK tries the save again.
			if (dbRet <= 0) {
				Toast.makeText(this,
						this.getString(R.string.comm_err_config_save),
						Toast.LENGTH_SHORT).show();
				return;
			}
			config.interval = newInterv;
			// Result 10 tells the caller a new interval was stored.
			setResult(10);
			finish();
			overridePendingTransition(0,0);
		}
	}

	/**
	 * 화면 회전 이벤트
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}



}
