/*
 * Walks the user through the device settings that reporting depends on: location provider, battery
 * saver, background data, background location permission and hibernation exemption. onCreate loads
 * the config and app info, registers the five setting rows as click targets and records an event,
 * and onResume runs refreshToggles, which hides each row whose setting is satisfied, enables the
 * next button and closes the screen once everything is in place. Clicking a row that is not
 * satisfied opens a dialog that leads to a system settings screen or a permission request. Every
 * return from those screens passes through onActivityResult, which refreshes the rows again.
 */
package com.melbetro.saferi;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import com.google.android.gms.location.SettingsClient;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;

import app.device.DeviceInfo;
import dialog.CustomDialog;

/**
 설정체크화면 (팝업 액티비티)
 */
public class ReportSetActivity extends Activity implements View.OnClickListener {
	// #########################################################################
	// GLOBAL VARIABLES
	// #########################################################################
	public Context context  = this; // 컨택스트 (자신)

	/**
	 * Filled by loadConfig in onCreate; installKey is read from it right after.
	 */
	public ConfigStore config = new ConfigStore(this); // 환경설정 저장소
	public DeviceInfo packetManager = new DeviceInfo(this); // 패킷처리기
	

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
		setContentView(R.layout.activity_reportset);

		// 환경설정 조회
		int dbRet = 0;
		// On a negative result onCreate returns before any row gets a click listener, so the rows
		// stay inert, but onResume still runs refreshToggles.
		dbRet = config.loadConfig();
		if (dbRet < 0) {
			Toast.makeText(this,
					this.getString(R.string.comm_err_config_load),
					Toast.LENGTH_SHORT).show();
			return;
		}

		// 패킷관리자 초기화
		dbRet = packetManager.loadAppInfo();
		// The negative code is appended to the message, so a result of -3 shows as "ERR-3".
		if (dbRet < 0) {
			Toast.makeText(this,
					this.getString(R.string.comm_err_packetman_load) + " ERR" + dbRet,
					Toast.LENGTH_SHORT).show();
			return;
		}

		// 버튼 클릭 이벤트 등록
		findViewById(R.id.linear_pos).setOnClickListener(this);
		findViewById(R.id.linear_battsave).setOnClickListener(this);
		findViewById(R.id.linear_backdata).setOnClickListener(this);
		findViewById(R.id.linear_posperm).setOnClickListener(this);
		findViewById(R.id.linear_hibernation).setOnClickListener(this);
		
		// 가동상태변경 패킷 전송
		if (this.config.installKey > 0) {
			// The event is recorded only when installKey is positive, with code 5 and an empty
			// detail string.
			AppUtils.recordEvent(this, this.config.installKey, (byte) 5, "");
		}
	}

	@Override
	public void onResume() {
		// Runs on every return to the foreground, including after a settings screen, and
		// refreshToggles may finish the activity right here.
		super.onResume();
		
		// 스위치 설정
		refreshToggles();
	}

	/**
	 * 키보드 버튼별 처리
	 */
	@Override
	public boolean onKeyDown(int keycode, KeyEvent event) {
		// 뒤로 (BACK KEY) 버튼일 경우
		if(keycode == KeyEvent.KEYCODE_BACK) {
			// Result 12 marks leaving by the back key, apart from 10 (all settings done) and 11
			// (next button).
			setResult(12);
			finish();
		}
		return super.onKeyDown(keycode, event);
	}

	/**
	 * 버튼 클릭 처리
	 */
	@Override
	public void onClick(final View target) {
		// Final so the anonymous listeners can dismiss it; each branch assigns it at most once.
		final CustomDialog dialog;

		// 설정스위치 그룹 클릭
		if (target == findViewById(R.id.linear_pos)) {
			// GPS 또는 NET 값을 설정하지 않은경우 : 설정 가이드 표시
			String posMethod = AppUtils.getProviders(this.context);
			// getProviders yields a string of provider names; with neither "gps" nor "network" in
			// it, only the guide can help.
			if ( (!posMethod.contains("gps")) &&
			     (!posMethod.contains("network")) ){
				showPosGuide(1); // 가이드 표시
				return;
			}
			// 네트워크 위치 사용중일경우 : 처리 안함
			if (posMethod.contains("network")) {
				// A network provider already counts as location on in refreshToggles, which hides
				// this row, so nothing more is done.
				return;
			}

			// 위치 설정 상태 확인
			LocationRequest locationRequest = new LocationRequest.Builder(100L).build();
			LocationSettingsRequest locationSettingsRequest =
					new LocationSettingsRequest.Builder().addLocationRequest(locationRequest).build();

			SettingsClient settingsClient = LocationServices.getSettingsClient(this);
			// Listeners bound to this activity are dropped when it stops. Success leads to guide
			// version 2, and failure may open the system resolution dialog.
			settingsClient.checkLocationSettings(locationSettingsRequest)
				.addOnSuccessListener(this, new OnSuccessListener<LocationSettingsResponse>() {
					@Override
					public void onSuccess(LocationSettingsResponse locationSettingsResponse) {
						onSettingsOk(locationSettingsResponse);
					}
				})
				.addOnFailureListener(this, new OnFailureListener() {
					@Override
					public void onFailure(Exception e) {
						onSettingsFailure(e);
					}
				});
		} else
		// 배터리 절전모드 그룹 클릭
		if ( target == findViewById(R.id.linear_battsave)) {
			// 설정상태가 Ok일경우 설정창 비활성화
			if (AppUtils.getPowerSaveState(this.context) != 1) {
				return;
			}

			dialog = new CustomDialog(this);
			dialog.setTitle(getString(R.string.report_diag_setup_pwsave_title));
			dialog.setMessage(getString(R.string.report_diag_setup_pwsave_content));
			dialog.setPositiveButton(getString(R.string.comm_diag_setting), new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dialog.dismiss();
					Intent intent = new Intent(Settings.ACTION_BATTERY_SAVER_SETTINGS);
					// Request code 2 comes back through onActivityResult, which refreshes the
					// rows.
					startActivityForResult(intent, 2);
					overridePendingTransition(0,0);
				}
			});
			dialog.setCancelable(true);
			dialog.show();
		} else
		// 백그라운드 데이터 그룹 클릭
		if ( target == findViewById(R.id.linear_backdata)) {
			// 설정상태가 Ok일경우 설정창 비활성화
			if (AppUtils.getBackgroundDataState(this.context) != 1) {
				return;
			}

			dialog = new CustomDialog(this);
			dialog.setTitle(getString(R.string.report_diag_setup_backdata_title));
			dialog.setMessage(getString(R.string.report_diag_setup_backdata_content));
			dialog.setPositiveButton(getString(R.string.comm_diag_setting), new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dialog.dismiss();
					// The package URI opens the restriction setting for this app in particular.
					Intent intent = new Intent(Settings.ACTION_IGNORE_BACKGROUND_DATA_RESTRICTIONS_SETTINGS,  Uri.parse("package:" + getPackageName()));
					startActivityForResult(intent, 3);
					overridePendingTransition(0,0);
				}
			});
			dialog.setCancelable(true);
			dialog.show();
		} else
		// 백그라운드위치 권한 관련
		if ( target == findViewById(R.id.linear_posperm)) {
			// 설정상태가 Ok일경우 설정창 비활성화
			if (AppUtils.getBackgroundLocationState(this.context) != 2) {
				return;
			}

			dialog = new CustomDialog(this);
			dialog.setTitle(getString(R.string.report_diag_perm_backloc_title));
			dialog.setMessage(getString(R.string.report_diag_perm_backloc_content));
			dialog.setPositiveButton(getString(R.string.report_diag_perm_backloc_change), new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Request code 4 asks for background location, and the answer arrives in
					// onRequestPermissionsResult.
					dialog.dismiss();
					((Activity)context).requestPermissions(new String[]{Manifest.permission.ACCESS_BACKGROUND_LOCATION}, 4);
				}
			});
			dialog.setCancelable(true);
			dialog.show();
		}
		else
		// 최대절전모드 제외 관련
		if ( target == findViewById(R.id.linear_hibernation)) {
			// 설정상태가 Ok일경우 설정창 비활성화
			if (AppUtils.getHibernationState(this.context) != 2) {
				return;
			}

			dialog = new CustomDialog(this);
			dialog.setTitle(getString(R.string.perm_hibernation_name));
			// SDK 31 and 32 get the Android 12 text, 33 and above the Android 13 text, and
			// anything lower the general text.
			if ((Build.VERSION.SDK_INT == 31) || (Build.VERSION.SDK_INT == 32))
				dialog.setMessage(getString(R.string.perm_hibernation_dlg_12)); // 안드12
			else if (Build.VERSION.SDK_INT >= 33)
				dialog.setMessage(getString(R.string.perm_hibernation_dlg_13)); // 안드13
			else
				dialog.setMessage(getString(R.string.perm_hibernation_dlg));
			dialog.setPositiveButton(getString(R.string.comm_diag_ok), new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dialog.dismiss();

					Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:"+getPackageName()));
					// Request code 5 comes back through onActivityResult for a refresh.
					startActivityForResult(intent, 5);
				}
			});
			dialog.setCancelable(true);
			dialog.show();
		}
		else
		// 확인 버튼 클릭
		if (target == findViewById(R.id.tv_next)) {
			// tv_next carries this listener only while refreshToggles has enabled it, so this
			// branch runs only then.
			setResult(11);
			finish();
		}
	}

	/**
	 * 화면 회전 이벤트
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	/**
	 * 설정 창 이동후 복귀시 호출됨
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// Every request code, including 1 from the location resolution and 4 from the guide or
		// permission screens, falls into default and refreshes the rows.
		switch (requestCode) {
			case 2:
			case 3:
			case 5:
			default: {
				refreshToggles();
			}
			break;
		}
		super.onActivityResult(requestCode, resultCode, intent);
	}

	/**
	 * 권한 변경사항 얻기
	 */
	@Override
	public void onRequestPermissionsResult(final int requestCode, String[] permissions, int[] grantResults) {
		// Stops at the first denied permission, so one result shows at most one dialog; an empty
		// result, such as a cancelled request, shows none.
		for (int i = 0; i < permissions.length; i++) {
			if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
				final CustomDialog dialog = new CustomDialog(this);
				dialog.setTitle(getString(R.string.perm_alert_deny_title));
				dialog.setMessage(getString(R.string.report_diag_perm_backloc_deny_content));
				dialog.setNegativeButton(getString(R.string.comm_diag_close), new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						dialog.dismiss();
					}
				});
				dialog.setPositiveButton(getString(R.string.comm_diag_setting), new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						dialog.dismiss();
						// 사용자 권한 변경 가능한 설정화면 띄움
						Intent i = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", getPackageName(), null));
						// Reuses the permission request code, so the return lands in
						// onActivityResult and refreshes the rows.
						startActivityForResult(i, requestCode);
					}
				});
				dialog.setCancelable(true);
				dialog.show();
				break;
			}
		}
	}

	/**
	 * 스위치 그룹 갱신
	 */
	public void refreshToggles() {
		// nextEnabled needs location, battery saver and background location, while finishFlag
		// needs all five settings.
		boolean nextEnabled; // 설정완료 버튼 활성화 여부
		boolean finishFlag;  // 화면 종료 여부

		// 위치 토글
		boolean isOn = AppUtils.getProviders(this.context).contains("network");
		// Only the network provider counts as on; a gps-only setup leaves the row visible.
		if (isOn == true) {
			findViewById(R.id.linear_pos).setVisibility(View.GONE);
			((ImageView)findViewById(R.id.img_pos)).setImageResource(R.drawable.toggle_bg_on);
			nextEnabled = true;
			finishFlag = true;
		} else {
			findViewById(R.id.linear_pos).setVisibility(View.VISIBLE);
			((ImageView)findViewById(R.id.img_pos)).setImageResource(R.drawable.toggle_bg_off);
			nextEnabled = false;
			finishFlag = false;
		}

		// 배터리 절전모드 토글
		isOn = AppUtils.getPowerSaveState(this.context) == 2;
		if (isOn == true) {
			findViewById(R.id.linear_battsave).setVisibility(View.GONE);
			((ImageView)findViewById(R.id.img_battsave)).setImageResource(R.drawable.toggle_bg_on);
		} else {
			findViewById(R.id.linear_battsave).setVisibility(View.VISIBLE);
			((ImageView)findViewById(R.id.img_battsave)).setImageResource(R.drawable.toggle_bg_off);
			nextEnabled = false;
			finishFlag = false;
		}

		// 백그라운드 데이터 토글
		int flag = AppUtils.getBackgroundDataState(this.context);
		// Background data affects only finishFlag, never the next button.
		switch (flag) {
			case 1: {
				findViewById(R.id.linear_backdata).setVisibility(View.VISIBLE);
				((ImageView)findViewById(R.id.img_backdata)).setImageResource(R.drawable.toggle_bg_off);
				finishFlag = false;
			}
			break;
			default: {
				findViewById(R.id.linear_backdata).setVisibility(View.GONE);
				((ImageView)findViewById(R.id.img_backdata)).setImageResource(R.drawable.toggle_bg_on);
			}
			break;
		}

		// 백그라운드 위치권한 토글
		boolean checked = AppUtils.getBackgroundLocationState(this.context) == 1;
		if (checked == true) {
			findViewById(R.id.linear_posperm).setVisibility(View.GONE);
			((ImageView)findViewById(R.id.img_posperm)).setImageResource(R.drawable.toggle_bg_on);
		} else {
			findViewById(R.id.linear_posperm).setVisibility(View.VISIBLE);
			((ImageView)findViewById(R.id.img_posperm)).setImageResource(R.drawable.toggle_bg_off);
			nextEnabled = false;
			finishFlag = false;
		}

		// 최대절전모드 제외 권한 체크
		checked = AppUtils.getHibernationState(this) == 1;
		if (checked == true) {
			findViewById(R.id.linear_hibernation).setVisibility(View.GONE);
			((ImageView)findViewById(R.id.img_hibernation)).setImageResource(R.drawable.toggle_bg_on);
		} else {
			findViewById(R.id.linear_hibernation).setVisibility(View.VISIBLE);
			((ImageView)findViewById(R.id.img_hibernation)).setImageResource(R.drawable.toggle_bg_off);
			finishFlag = false;
		}

		// 위치, 배터리 절전모드, 백그라운드 위치권한 스위치가 ON상태인경우 하단 설정완료 버튼 활성화
		if (nextEnabled == true) {
			// 변경처리
			findViewById(R.id.tv_next).setBackgroundColor(Color.parseColor("#0166AF"));
			((TextView)findViewById(R.id.tv_next)).setTextColor(Color.WHITE);
			// The listener is attached only in the enabled state; the else branch clears it so
			// clicks on the grey button do nothing.
			findViewById(R.id.tv_next).setOnClickListener(this);
		} else {
			// 변경처리
			findViewById(R.id.tv_next).setBackgroundColor(Color.WHITE);
			((TextView)findViewById(R.id.tv_next)).setTextColor(Color.parseColor("#B8B8B8"));
			findViewById(R.id.tv_next).setOnClickListener(null);
		}
		
		// 전체 스위치가 모두 ON상태인경우 화면 종료
		if (finishFlag == true) {
			// Because this also runs from onResume, the screen closes with result 10 right after
			// opening when every setting is already satisfied.
			setResult(10);
			finish();
			return;
		}
	}

	/**
	 * diagVer says who asked: 1 a direct row click, 2 settings already satisfied, 3 a failed
	 * resolution dialog, 4 an unresolvable status. Any value other than 1 is also sent as an error
	 * report.
	 */
	public void showPosGuide(int diagVer) {
		final CustomDialog dialog = new CustomDialog(this);

		// 가이드 내용처리
		// - 제목
		if (AppUtils.getProviders(this.context).contains("gps") == false) {
			dialog.setTitle(getString(R.string.report_diag_setup_loc_title));
		} else {
			dialog.setTitle(getString(R.string.report_diag_setup_net_title));
			dialog.setMessage((Build.VERSION.SDK_INT < 28 ? getString(R.string.report_diag_setup_net_content1) : getString(R.string.report_diag_setup_net_content2))); // Android 8.1이하, 9이상일 경우 가이드 문구 다름
		}
		dialog.setPositiveButton(getString(R.string.comm_diag_setting), new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();

				// 설정화면 열기
				final Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
				// Request code 4 returns through onActivityResult, which refreshes the rows.
				startActivityForResult(intent, 4);
				overridePendingTransition(0,0);
			}
		});
		dialog.setCancelable(true);
		dialog.show();

		// 로그 전송
		if (diagVer != 1) {
			AppUtils.reportError(this, "[E][ReportSetActivity] ShowPosGuide Called..(" + diagVer + ")", "");
		}
	}
	
	/**
	 * Reached when the settings check passes even though this row is still shown, so the guide is
	 * shown and reported as version 2.
	 */
	private void onSettingsOk(LocationSettingsResponse locationSettingsResponse) {
		// 팝업 표시
		showPosGuide(2);
	}
	
	private void onSettingsFailure(Exception e){
		// Stays 4 unless the resolution path is taken, marking a failure with no dialog to offer.
		int iAction = 4; // 다음작업 코드 (no destination)
		
		// Only RESOLUTION_REQUIRED tries the system dialog; every other status falls through to
		// the guide with version 4.
		int statusCode = ((ApiException) e).getStatusCode();
		switch (statusCode) {
			// Location Disabled
			case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:
				try {
					// 팝업 표시
					iAction = 3; // 다음작업 코드 (popup)
					ResolvableApiException apiException = (ResolvableApiException) e;
					// Request code 1 reaches onActivityResult through its default branch, which
					// refreshes the rows.
					apiException.startResolutionForResult(this, 1);
					return;
				} catch (IntentSender.SendIntentException err) { 
					// 팝업 표시 실패시 가이드 표시
					showPosGuide(iAction);
					return;
				}
		}
		
		// 위치 설정 해결 불가시 가이드 표시
		showPosGuide(iAction);
	}
	

}
