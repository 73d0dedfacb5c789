/*
 * Shows the user's list of up to five location-tracking entries and starts, stops or deletes
 * tracking for each one. Entries live in ConfigStore as newline-separated rows of
 * semicolon-separated fields. refreshList rebuilds one view per row through createRow, whose
 * buttons record the row index in selectedIndex. They then send a binary 3500 (start) or 3600
 * (stop) packet through PacketRequestTask. onResponse decodes the reply, rewrites the selected
 * row, tells ReportService to start, stop or reload, and shows a result dialog. A 3500 reply with
 * code 8 can chain into a 5300 period-report request.
 */
package com.melbetro.saferi;

import dialog.CustomDialog;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import app.device.DeviceInfo;
import app.device.ResponseCallback;

import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;

public class ReportActivity extends Activity implements OnClickListener, ResponseCallback {
	/**
	 * Points at this activity; the click listeners pass it to AppUtils checks and intents.
	 */
	public Context context = this;
	private SaferiApplication app = null;
	/**
	 * Built at field initialisation, before onCreate, so it holds no loaded values until onCreate
	 * calls loadConfig.
	 */
	public ConfigStore config = new ConfigStore(this);
	/**
	 * Built alongside config; its fields such as languageCode and carrierName are read only after
	 * onCreate calls loadAppInfo.
	 */
	public DeviceInfo packetSender = new DeviceInfo(this);

	/**
	 * A shared slot for the most recent dialog. The anonymous listeners dismiss it through this
	 * field at click time.
	 */
	private CustomDialog dialog = null;
	private Toast toast = null;
	/**
	 * Created in onCreate on the main looper; onKeyDown uses it to clear backPressed two seconds
	 * after the first back press.
	 */
	private Handler handler = null;
	private boolean backPressed = false;

	private LinearLayout container = null;
	/**
	 * Five slots, matching the five-row cap in addReportItem and the add button. refreshList nulls
	 * them and refills them with the views built by createRow.
	 */
	private LinearLayout rows[] = {null, null, null, null, null};
	/**
	 * Index of the row whose start or stop button was last confirmed; -1 until one is tapped.
	 * onResponse and onActivityResult read it to know which row a reply or returned settings
	 * screen belongs to.
	 */
	private byte selectedIndex = -1;
	
	/**
	 * Filled from the AUTOACT and AUTOETC extras in onCreate; never null after onCreate, because
	 * null extras are replaced by "".
	 */
	private String autoAct = "";
	private String autoEtc = "";

	/**
	 * Returns true only when a new row was stored. A full list or a duplicate name shows a toast
	 * and returns false, and the caller must refresh the list itself on true.
	 */
	public boolean addReportItem(String addItem) {
		int toastId;

		// 실시간 위치추적 등록은 최대 5개까지만 가능함
		if (config.getRowCount() >= 5) {
			toastId = R.string.report_alert_add_max;
		} else {
			// addItem is expected as "name,value": part 0 becomes the row name and part 1 its
			// second field. With no comma, newItem[1] does not exist and the access throws.
			String[] newItem = addItem.split(",");
			if (!config.hasRowName(newItem[0])) {
				config.addRow(newItem[0], newItem[1]);
				return true;
			} else {
				// 이미 실시간 위치추적 관리자로 등록되어 있음
				toastId = R.string.report_alert_add_dupli;
			}
		}
		// Reached only on failure; toastId holds either the max-rows text or the duplicate text.
		Toast.makeText(this, getString(toastId), Toast.LENGTH_LONG).show();
		return false;
	}

	/**
	 * Builds a 5300 request on a zeroed 157-byte array. The body is 15 (IMEI) + 8 (minNo) + 1 + 1
	 * + 2 + 30 + 30 + 5 + 8 + 1 + 6 = 107 bytes after the 50-byte header.
	 */
	public void requestPeriodReport() {
		// 5300 요청: 헤더 50바이트 + 본문 107바이트
		final int bufferLen = 157;
		byte[] sendData = new byte[bufferLen];
		Arrays.fill(sendData, (byte) 0);
		ByteBuffer buffer = ByteBuffer.wrap(sendData);
		// The body starts at offset 50; offsets 0 to 49 are left zero for writeHeader to fill
		// afterwards.
		buffer.position(50);
		buffer.put(config.imei.getBytes());
		// Zero-pads the IMEI to 15 bytes; when the IMEI is 15 bytes or longer the loop runs zero
		// times.
		for (int i = 0; i < 15 - config.imei.getBytes().length; i++) buffer.put((byte) 0);
		// ByteBuffer writes big-endian by default, so minNo occupies eight bytes, most significant
		// first.
		buffer.putLong(config.minNo);
		buffer.put((byte) 9);
		buffer.put((byte) 0);
		buffer.putShort((short) 0);
		for (int i = 0; i < 30; i++) buffer.put((byte) 0);
		for (int i = 0; i < 30; i++) buffer.put((byte) 0);
		for (int i = 0; i < 5; i++) buffer.put((byte) 0);
		buffer.putLong(0);
		buffer.put((byte) 0);
		for (int i = 0; i < 6; i++) buffer.put((byte) 0);
		// The header is written after the body because it needs the total length (157) and the
		// command code, 5300.
		packetSender.writeHeader(config, sendData, (short) bufferLen, (short) 5300, (byte) 0);
		// This activity is passed as the ResponseCallback, so the reply is handled by onResponse
		// under cmd 5300.
		new PacketRequestTask(this, this, true, config, packetSender, sendData, config.minNo, false).execute();
	}

	@Override
	public void onResponse(int resultCode, byte[] response, String errMsg) {
		if (resultCode < 0) {
			// A negative result code means the request itself failed. The code and message are
			// appended to the generic error text, shown and logged.
			errMsg = String.format(getString(R.string.comm_err_comm_normal) + "\n[ERR(%d) %s]", resultCode, errMsg);
			// Both the toast and the log get the same combined text.
			Toast.makeText(this, errMsg, Toast.LENGTH_LONG).show();
			logReport(errMsg);
			return;
		}

		// Reply layout read here, all big-endian: command code as a short at offset 9, result kind
		// at 49, and the command body from 50.
		ByteBuffer buffer = ByteBuffer.wrap(response);
		short cmd = buffer.getShort(9);
		byte rcode = buffer.get(49);
		// The result byte is compared with the ASCII codes of 'E' and 'I'. These error and info
		// replies are handled before, and instead of, the command-specific branches.
		if (rcode == 'E' || rcode == 'I') {
			short errSub = buffer.getShort(50);
			short errValLen = buffer.getShort(52);
			// Error body: sub-code at 50, text length at 52, then that many bytes of text from 54.
			String errViewMsg = new String(response, 54, errValLen).trim();
			if (rcode == 'E') {
				// Only error replies get the sub-code appended in brackets and are logged; info
				// replies are only shown.
				errViewMsg += "[" + Short.toString(errSub) + "]";
				Toast.makeText(context, errViewMsg, Toast.LENGTH_LONG).show();
				logReport(errViewMsg);
			} else if (rcode == 'I') {
				AppUtils.showMessage(context, errViewMsg, false);
			}
		} else if (cmd == 3500 || cmd == 3600 || cmd == 5300) {
			// A reply with any other command code, or an unknown one, falls through and does
			// nothing.
			if (cmd == 3500) {
				// 실시간 위치 추적 등록 결과
				byte regId = buffer.get(50);
				// Fixed-width fields: desc is bytes 51 to 100 and result bytes 101 to 150. The
				// group count is at 151, followed by four-byte group numbers from 152.
				String desc = new String(response, 51, 50).trim();
				String result = new String(response, 101, 50);
				byte groupCount = buffer.get(151);
				int[] groupMinno = {0, 0, 0, 0, 0};
				// At most five group numbers are read, at offsets 152, 156, 160, 164 and 168. The
				// check at i == 4 stops the loop even if groupCount is larger.
				int index = 152;
				for (int i = 0; i < groupCount; i++) {
					groupMinno[i] = buffer.getInt(index);
					index += 4;
					if (i == 4) break;
				}
				// Codes 2 to 7 each show a toast only and leave the row unchanged.
				if (regId == 2) {
					Toast.makeText(this, String.format(getString(R.string.report_alert_result_idnotfound), desc), Toast.LENGTH_SHORT).show();
				} else if (regId == 3) {
					Toast.makeText(this, String.format(getString(R.string.report_alert_result_idwrong), desc), Toast.LENGTH_SHORT).show();
				} else if (regId == 4) {
					Toast.makeText(this, String.format(getString(R.string.report_alert_result_stopmember), desc), Toast.LENGTH_SHORT).show();
				} else if (regId == 5) {
					Toast.makeText(this, getString(R.string.report_alert_result_stopphone), Toast.LENGTH_SHORT).show();
				} else if (regId == 6) {
					Toast.makeText(this, String.format(getString(R.string.report_alert_result_expire), config.minNo), Toast.LENGTH_SHORT).show();
				} else if (regId == 7) {
					Toast.makeText(this, getString(R.string.report_alert_result_notregphone), Toast.LENGTH_SHORT).show();
				} else if (regId == 1 || regId == 8) {
					// Captured before the row is enabled, so it tells whether another row was
					// already reporting. That choice picks content1 or content2 in the plain
					// confirmation dialog.
					boolean reportAlreadyRunning = config.hasEnabledRow(null);
					String startDate = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
					// The row fields are rewritten in place: enabled "Y", field 2 set to "0", the
					// start time, and the first group number. sendStopReport later parses that
					// group number back out of field 5.
					String[] replaceRow = config.getRow(selectedIndex);
					replaceRow[1] = "Y";
					replaceRow[2] = "0";
					replaceRow[3] = startDate;
					replaceRow[5] = Integer.toString(groupMinno[0]);
					config.updateRow(selectedIndex, replaceRow);
					// Redraws the list so the row shows its stop button and start time.
					refreshList();

					Date now = new Date(System.currentTimeMillis());
					String now_time = new SimpleDateFormat("HHmmss").format(now);
					Intent intent = null;
					Bundle extras = null;
					
					// 위치 실시간 보고 기능을 백그라운드에서 수행하는 서비스를 시작함
					extras = new Bundle();
                    // ReportService reads ACTIONTYPE; REPORTSTART is sent on every successful
                    // start, even when the service is already running for another row.
                    extras.putString("ACTIONTYPE", "REPORTSTART");
                	extras.putInt("REQTYPE", 1);
                	extras.putString("ETC", "");
                	extras.putString("MSGTIME", now_time);
                	intent = new Intent(this, ReportService.class);
                	intent.putExtras(extras);
					startService(intent);

					logReport("ReportStarting..." + Integer.toString(groupMinno[0]));

					// Only one follow-up dialog is shown, chosen in this order: the
					// battery-settings guide on matching devices below API 28 while SHOWSETUP is
					// not "N", then the period-report offer for code 8, then the plain
					// confirmation. On those devices a code 8 reply therefore does not get the
					// period-report offer.
					if (Build.VERSION.SDK_INT < 28 && AppUtils.isSamsungDevice(this) && !config.showSetup.equals("N")) {
						dialog = new CustomDialog(this);
						dialog.setTitle(getString(R.string.report_diag_start_title));

						boolean belowNougat = false;
						// The major version is the text before the first dot, or the whole release
						// string when it has no dot; for example, "10" gives 10.
						String androidVersion = Build.VERSION.RELEASE;
						String majorVersion = (androidVersion.indexOf(".") != -1) ? androidVersion.substring(0, androidVersion.indexOf(".")) : androidVersion;
						// belowNougat is true only when the major part of the release string is below 7;
						// for example, "6.0.1" gives 6. A non-numeric major part would make
						// parseInt throw NumberFormatException.
						if (Integer.parseInt(majorVersion) < 7) belowNougat = true;
						// Picks one of four guide images: old or new layout, each in Korean or the
						// default language.
						if (belowNougat) {
							if (packetSender.languageCode.equals("ko")) {
								dialog.setImage(R.drawable.report_img_sm1_ko);
							} else {
								dialog.setImage(R.drawable.report_img_sm1_en);
							}
						} else {
							if (packetSender.languageCode.equals("ko")) {
								dialog.setImage(R.drawable.report_img_sm2_ko);
							} else {
								dialog.setImage(R.drawable.report_img_sm2_en);
							}
						}

						dialog.setNegativeButton(getString(R.string.report_diag_start_later), new OnClickListener() {
							@Override
							public void onClick(View arg0) {
								dialog.dismiss();
							}
						});

						// Tries three screens in turn and stops at the first one that starts. Each
						// failure throws ActivityNotFoundException, which is caught so the next
						// option is tried. The dialog stays open in every case.
						dialog.setPositiveButton(getString(R.string.comm_diag_setting), new OnClickListener() {
							@Override
							public void onClick(View arg0) {
								boolean started = false;
								try { // 삼성 배터리 관리 메뉴
							        Intent intent = new Intent();
							        intent.setComponent(new ComponentName(
							        		"com.samsung.android.sm", 
							        		"com.samsung.android.sm.ui.battery.BatteryActivity"));
							        ReportActivity.this.startActivity(intent);
									started = true;
								} catch (ActivityNotFoundException ex) { }
								if (started) return;

								try { // 다른 패키지명의 삼성 배터리 관리 메뉴
									Intent intent = new Intent(Intent.ACTION_MAIN);
									intent.setClassName("com.samsung.android.lool", "com.samsung.android.sm.ui.battery.BatteryActivity");
									intent.addCategory(Intent.CATEGORY_LAUNCHER);
									intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							        ReportActivity.this.startActivity(intent);
									started = true;
								} catch (ActivityNotFoundException ex) { }
								if (started) return;

								try { // 설정 메뉴
							        ReportActivity.this.startActivity(new Intent(Settings.ACTION_SETTINGS));
							        ReportActivity.this.overridePendingTransition(0, 0);
								} catch (ActivityNotFoundException ex) { }
							}
						});

						// Stores SHOWSETUP=N both persistently and in memory, so later successful
						// starts skip this guide.
						dialog.setNeutralButton(getString(R.string.report_diag_start_done), new OnClickListener() {
							@Override
							public void onClick(View arg0) {
								dialog.dismiss();
								String[] param = {"SHOWSETUP"};
								String[] value = {"N"};
								config.upsertConfig(param, value);
								config.showSetup = "N";
							}
						});
						dialog.show();
					} else if (regId == 8) {
						dialog = new CustomDialog(this);
						dialog.setTitle(getString(R.string.report_diag_start_ok_title));
						dialog.setMessage(String.format(getString(R.string.report_diag_period_content), desc));
						dialog.setNegativeButton(getString(R.string.report_diag_period_btn_no), new OnClickListener() {
							@Override public void onClick(View v) {
								dialog.dismiss();
							}
						});
						dialog.setPositiveButton(getString(R.string.report_diag_period_btn_yes), new OnClickListener() {
							@Override public void onClick(View v) {
								dialog.dismiss();
								requestPeriodReport();
							}
						});
						dialog.show();
					} else {
						dialog = new CustomDialog(this);
						dialog.setTitle(getString(R.string.report_diag_start_ok_title));
						dialog.setMessage(getString(!reportAlreadyRunning ? R.string.report_diag_start_ok_content1 : R.string.report_diag_start_ok_content2));
						dialog.setPositiveButton(getString(R.string.comm_diag_ok), new OnClickListener() {
							@Override
							public void onClick(View arg0) {
								dialog.dismiss();
							}
						});
						dialog.show();
					}
				}
				return;
			} else if (cmd == 3600) {
				// 실시간 위치 추적 등록해제 결과
				byte result = buffer.get(50);
				// Only result 1 changes the row and the service. Result 2 shows an error dialog,
				// and any other value does nothing.
				if (result == 1) {
					String stopDate = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
					// Marks the row disabled: field 2 set to "1" and the stop time in field 4. The
					// start time in field 3 is kept.
					String[] replaceRow = config.getRow(selectedIndex);
					replaceRow[1] = "N";
					replaceRow[2] = "1";
					replaceRow[4] = stopDate;
					config.updateRow(selectedIndex, replaceRow);
					refreshList();

					Intent intent = null;
					Bundle extras = null;
					// Checked after the row was disabled. If no row remains enabled the service is
					// stopped; otherwise it is told to reload its configuration.
					if (!config.hasEnabledRow(null)) {
						Date now = new Date(System.currentTimeMillis());
						String now_time = new SimpleDateFormat("HHmmss").format(now);
						// 위치 실시간 보고 기능을 백그라운드에서 수행하는 서비스를 종료함
						extras = new Bundle();
	        	        extras.putString("ACTIONTYPE", "REPORTSTOP");
						extras.putInt("REQTYPE", 1);
						extras.putString("ETC", "");
						extras.putString("MSGTIME", now_time);
						intent = new Intent(this, ReportService.class);
						intent.putExtras(extras);
						startService(intent);
					} else {
						Date now = new Date(System.currentTimeMillis());
						String now_time = new SimpleDateFormat("HHmmss").format(now);
						// 다른 위치추적자가 아직 설정되어 있는 상태에서는 서비스의 환경설정 내용을 다시 로딩함
						extras = new Bundle();
						extras.putString("ACTIONTYPE", "RELOADCFG");
						extras.putInt("REQTYPE", 1);
						extras.putString("ETC", "");
						extras.putString("MSGTIME", now_time);
						intent = new Intent(this, ReportService.class);
						intent.putExtras(extras);
						startService(intent);
					}
				} else if (result == 2) {
					dialog = new CustomDialog(this);
					dialog.setTitle(getString(R.string.comm_err_comm_normal));
					dialog.setPositiveButton(getString(R.string.comm_diag_ok), new OnClickListener() {
						@Override
						public void onClick(View arg0) {
							dialog.dismiss();
						}
					});
					dialog.show();
				}
				return;
			} else if (cmd == 5300) {
				// 기간 보고 요청 결과
				byte result = buffer.get(50);
				dialog = new CustomDialog(this);
				// Any result other than 1 is shown as a failure.
				dialog.setTitle(getString(result == 1 ? R.string.report_diag_period_success : R.string.report_diag_period_fail));
				dialog.setPositiveButton(getString(R.string.comm_diag_ok), new OnClickListener() {
					@Override public void onClick(View v) {
						dialog.dismiss();
					}
				});
				dialog.show();
			}
		}
	}

	/**
	 * Rebuilds the whole list from config.admIdList each time. It is called from onStart and after
	 * every change to the rows.
	 */
	public void refreshList() {
		TextView txtInterv = (TextView) findViewById(R.id.txt_interv);
		txtInterv.setText(AppUtils.fromHtml(String.format(getString(R.string.report_txt_interv), config.interval)));
		
		// container is null only before onCreate assigns it; views are removed without a layout
		// pass because new rows are added right after.
		if (this.container != null) {
			this.container.removeAllViewsInLayout();
		}

		// Clears stale view references so removed rows can't be reached through rows by index.
		for (byte i = 0; i < rows.length; i++) {
			rows[i] = null;
		}


		// An empty list shows the help message in place of the row container.
		if (config.admIdList.equals("")) {
			findViewById(R.id.linear_msg).setVisibility(View.VISIBLE);
			findViewById(R.id.idcontainer).setVisibility(View.GONE);
		} else {
			findViewById(R.id.linear_msg).setVisibility(View.GONE);
			findViewById(R.id.idcontainer).setVisibility(View.VISIBLE);
			
			String[] idRows = config.admIdList.split("\n");
			for (byte i = 0; i < idRows.length; i++) {
				// Each row is split on ";"; record[2] is not shown in the list, and field 6 must
				// exist or the access throws.
				String[] record = idRows[i].split(";");
				/*
				 * record[0] = id
				 * record[1] = enabled
				 * record[3] = reportStartDate
				 * record[4] = reportStopDate
				 * record[5] = groupMinno
				 * record[6] = desc
				 */
				rows[i] = createRow(i, record[0], record[1], record[3], record[4], record[6]);
			}
		}
	}

	/**
	 * Builds a 3500 start request on a zeroed 276-byte array. The fixed fields sum to 225 bytes,
	 * leaving one byte for the device state, for a 226-byte body.
	 */
	public void sendStartReport(byte idIndex) {
		// 3500 요청: 헤더 50바이트 + 본문 226바이트
		final int bufferLen = 276;
		byte[] sendData = new byte[bufferLen];
		Arrays.fill(sendData, (byte) 0);
		ByteBuffer buffer = ByteBuffer.wrap(sendData);
		buffer.position(50);
		buffer.put(config.model.getBytes());
		for (int i = 0; i < 30 - config.model.getBytes().length; i++) buffer.put((byte) 0);
		String osVer = Build.VERSION.RELEASE;
		buffer.put(osVer.getBytes());
		for (int i = 0; i < 30 - osVer.getBytes().length; i++) buffer.put((byte) 0);
		// The interval is truncated to its low byte.
		buffer.put((byte) config.interval);
		// Provider flags: with no providers both bytes are 0; otherwise each byte is 1 when "gps"
		// (first) or "network" (second) appears in the string, and 2 when it does not.
		String providers = AppUtils.getProviders(context);
		if (!providers.equals("")) {
			if (providers.contains("gps")) {
				buffer.put((byte) 1);
			} else {
				buffer.put((byte) 2);
			}
		} else {
			buffer.put((byte) 0);
		}
		if (!providers.equals("")) {
			if (providers.contains("network")) {
				buffer.put((byte) 1);
			} else {
				buffer.put((byte) 2);
			}
		} else {
			buffer.put((byte) 0);
		}
		buffer.put(AppUtils.getDeviceState(this));
		buffer.put(packetSender.carrierName.getBytes());
		for (int i = 0; i < 30 - packetSender.carrierName.getBytes().length; i++) buffer.put((byte) 0);
		buffer.put((byte) packetSender.networkType);
		String manufacturer = Build.MANUFACTURER;
		buffer.put(manufacturer.getBytes());
		for (int i = 0; i < 30 - manufacturer.getBytes().length; i++) buffer.put((byte) 0);
		// installKey is written as eight big-endian bytes, followed by 42 reserved zero bytes.
		buffer.putLong(config.installKey);
		for (int i = 0; i < 42; i++) buffer.put((byte) 0);
		buffer.put((byte) 1);
		// The target ID is read back from the row's on-screen text, so rows[idIndex] must have
		// been built by refreshList.
		String targetId = ((TextView) rows[idIndex].findViewById(R.id.txt_id)).getText().toString();
		// IDs longer than 50 bytes are cut to 50. The padding loop below then runs zero times, so
		// the field is always exactly 50 bytes.
		if (targetId.getBytes().length <= 50) {
			buffer.put(targetId.getBytes());
		} else {
			buffer.put(targetId.getBytes(), 0, 50);
		}
		for (int j = 0; j < 50 - targetId.getBytes().length; j++) buffer.put((byte) 0);
		packetSender.writeHeader(config, sendData, (short) bufferLen, (short) 3500, (byte) 0);
		new PacketRequestTask(this, this, true, config, packetSender, sendData, config.minNo, false).execute();
	}

	/**
	 * Builds a 3600 stop request: 1 + 1 + 30 (model) + 50 (zeros) + 1 + 4 (group number) = 87 body
	 * bytes after the 50-byte header.
	 */
	public void sendStopReport(byte idIndex) {
		// 3600 요청: 헤더 50바이트 + 본문 87바이트
		final int bufferLen = 137;
		byte[] sendData = new byte[bufferLen];
		Arrays.fill(sendData, (byte) 0);
		ByteBuffer buffer = ByteBuffer.wrap(sendData);
		buffer.position(50);
		buffer.put((byte) 1);
		buffer.put((byte) 0);
		buffer.put(config.model.getBytes());
		for (int i = 0; i < 30 - config.model.getBytes().length; i++) buffer.put((byte) 0);
		for (int i = 0; i < 50; i++) buffer.put((byte) 0);
		buffer.put((byte) 1);
		// 해당 행에 저장된 그룹 MinNo
		buffer.putInt(Integer.parseInt(config.getRow(idIndex)[5]));
		// Throws NumberFormatException first if field 5 of the row is not an integer.
		packetSender.writeHeader(config, sendData, (short) bufferLen, (short) 3600, (byte) 0);
		new PacketRequestTask(this, this, true, config, packetSender, sendData, config.minNo, false).execute();
	}

	/**
	 * Inflates one list row, fills its text and colours, wires its three gestures, and appends it
	 * to container. The row is returned so refreshList can keep it in rows.
	 */
	public LinearLayout createRow(byte index, String id, String enabled, String startDate, String stopDate, String desc) {
		String reportDate = "";
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		String descVal = desc;
		// The marker "_SP_" is displayed as an empty description, which hides the description
		// line.
		if (desc.equals("_SP_")) descVal = "";
		LinearLayout row = (LinearLayout) inflater.inflate(R.layout.activity_report_rows_data, null);
		LinearLayout rowContainer = (LinearLayout) row.findViewById(R.id.linear_id);
		// The tag packs "index;enabled;id" so the shared long-click listener can recover the row
		// without capturing variables.
		rowContainer.setTag(new String(index + ";" + enabled + ";" + id));
		rowContainer.setOnLongClickListener(new OnLongClickListener() {
			@Override
			public boolean onLongClick(View arg0) {
				// An ID that contains ";" would shift record[2], so only the text before its first
				// semicolon is shown in the title.
				String[] record = ((String) arg0.getTag()).split(";");
				byte idIndex = Byte.parseByte(record[0]);
				String enabled = record[1];
				String id = record[2];
				// An enabled row cannot be deleted here; its long press shows only a notice with a
				// confirm button.
				if (enabled.equals("Y")) {
					dialog = new CustomDialog(ReportActivity.this);
					dialog.setTitle(String.format(getString(R.string.report_diag_remove_title1), id));
					dialog.setPositiveButton(getString(R.string.report_diag_confirm), new OnClickListener() {
						@Override
						public void onClick(View arg0) {
							dialog.dismiss();
						}
					});
				} else {
					dialog = new CustomDialog(ReportActivity.this);
					dialog.setTitle(String.format(getString(R.string.report_diag_remove_title2), id));
					// The index is autoboxed to Byte on the dialog so the delete listener can read
					// it back.
					dialog.setTag(idIndex);
					dialog.setNegativeButton(getString(R.string.report_diag_cancel), new OnClickListener() {
						@Override
						public void onClick(View arg0) {
							dialog.dismiss();
						}
					});
					dialog.setPositiveButton(getString(R.string.report_diag_delete), new OnClickListener() {
						@Override
						public void onClick(View arg0) {
							dialog.dismiss();
							// Reads the index from the shared dialog field, which still holds this
							// delete dialog when its button is pressed.
							byte idIndex = (Byte) dialog.getTag();
							config.removeRow(idIndex);
							refreshList();
						}
					});
				}
				dialog.show();
				// Returning false leaves the long press unconsumed.
				return false;
			}
		});

		TextView txtId = (TextView) row.findViewById(R.id.txt_id);
		txtId.setText(id);
		// Enabled rows use black text and disabled rows grey.
		txtId.setTextColor(enabled.equals("Y") ? Color.parseColor("#000000") : Color.parseColor("#B4B4B4"));

		TextView txtDesc = (TextView) row.findViewById(R.id.txt_extra);
		txtDesc.setText(descVal);
		txtDesc.setTextColor(enabled.equals("Y") ? Color.parseColor("#000000") : Color.parseColor("#B4B4B4"));
		
		if (descVal.equals("")) {
			txtDesc.setVisibility(TextView.GONE);
		} else {
			txtDesc.setVisibility(TextView.VISIBLE);
		}
		
		// Dates are stored as yyyyMMddHHmmss; the substrings turn that into "yy/MM/dd HH:mm" after
		// the label. A value of fourteen zeros means no date, and no time line is shown.
		if (enabled.equals("Y")) {
			// A stored date shorter than 12 characters would make substring throw.
			if (!startDate.equals("00000000000000")) {
				reportDate = 
						String.format("%s:%s/%s/%s %s:%s", 
						getString(R.string.report_txt_startdate), 
						startDate.substring(2, 4), startDate.substring(4, 6), startDate.substring(6, 8), 
						startDate.substring(8, 10), startDate.substring(10, 12));
			}
		} else if (enabled.equals("N")) {
			if (!stopDate.equals("00000000000000")) {
				reportDate = 
						String.format("%s:%s/%s/%s %s:%s", 
						getString(R.string.report_txt_enddate), 
						stopDate.substring(2, 4), stopDate.substring(4, 6), stopDate.substring(6, 8), 
						stopDate.substring(8, 10), stopDate.substring(10, 12));
			}
		}

		TextView txtTime = (TextView) row.findViewById(R.id.txt_time);
		txtTime.setText(reportDate);
		txtTime.setTextColor(enabled.equals("Y") ? Color.parseColor("#7F7F7F") : Color.parseColor("#B4B4B4"));
		
		if (!reportDate.equals("")) {
			txtTime.setVisibility(TextView.VISIBLE);
		} else {
			txtTime.setVisibility(TextView.GONE);
		}

		ImageView btnStart = (ImageView) row.findViewById(R.id.report_btn_start);
		// Tag "index;id"; the ID is only used in the confirmation title.
		btnStart.setTag(new String(index + ";" + id));
		btnStart.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				String[] record = ((String) arg0.getTag()).split(";");
				// Set as soon as the button is tapped, before confirmation, so a later
				// onActivityResult with code 13 knows which row to start.
				selectedIndex = Byte.parseByte(record[0]);
				final CustomDialog customD = new CustomDialog(ReportActivity.this);
				customD.setTitle(AppUtils.fromHtml(String.format(getString(R.string.report_diag_send_title), record[1])));
				customD.setNegativeButton(getString(R.string.report_diag_cancel), new OnClickListener() {
					@Override
					public void onClick(View arg0) {
						customD.dismiss();
					}
				});
				customD.setPositiveButton(getString(R.string.report_diag_send_start), new OnClickListener() {
					@Override
					public void onClick(View arg0) {
						customD.dismiss();
						// Counts the device settings that would hinder reporting. Each AppUtils
						// check that returns its listed value adds one, for at most 5.
						byte checked = 0;
						if (!AppUtils.getProviders(context).contains("network")) {
							checked++;
						}
						if (AppUtils.getPowerSaveState(context) == 1) {
							checked++;
						}
						if (AppUtils.getBackgroundDataState(context) == 1) {
							checked++;
						}
						if (AppUtils.getHibernationState(context) == 2) {
							checked++;
						}
						if (AppUtils.getBackgroundLocationState(context) == 2) {
							checked++;
						}
						// With any problem found, the request is not sent; the user is offered the
						// settings screen, and onActivityResult sends it on return if the result
						// code allows.
						if (checked > 0) {
							final CustomDialog customD = new CustomDialog(ReportActivity.this);
							customD.setTitle(AppUtils.fromHtml(String.format(getString(R.string.report_diag_send_set), checked)));
							customD.setPositiveButton(getString(R.string.comm_diag_setting), new OnClickListener() {
								@Override
								public void onClick(View arg0) {
									customD.dismiss();
									Intent intent = new Intent(context, ReportSetActivity.class);
									startActivityForResult(intent, 13);  // 송신확인 팝업에서 환경설정을 호출하는 requestCode = 13
									overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
								}
							});
							customD.setCancelable(true);
							customD.show();
						} else {
							// Everything is in order, so the 3500 request is sent at once.
							sendStartReport(selectedIndex);
						}
					}
				});
				customD.setCancelable(true);
				customD.show();
			}
		});

		ImageView btnStop = (ImageView) row.findViewById(R.id.report_btn_stop);
		// The stop button's tag is the raw byte index, autoboxed to Byte, unlike the start
		// button's string tag.
		btnStop.setTag(index);
		btnStop.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				selectedIndex = (Byte) arg0.getTag();
				final CustomDialog customD = new CustomDialog(ReportActivity.this);
				customD.setTitle(getString(R.string.report_diag_stop_title));
				customD.setNegativeButton(getString(R.string.report_diag_cancel), new OnClickListener() {
					@Override
					public void onClick(View arg0) {
						customD.dismiss();
					}
				});
				customD.setPositiveButton(getString(R.string.report_diag_stop), new OnClickListener() {
					@Override
					public void onClick(View arg0) {
						customD.dismiss();
						sendStopReport(selectedIndex);
					}
				});
				customD.setCancelable(true);
				customD.show();
			}
		});

		// Exactly one of the two buttons is visible, chosen by whether the row is enabled.
		if (enabled.equals("Y")) {
			btnStart.setVisibility(View.GONE);
			btnStop.setVisibility(View.VISIBLE);
		} else {
			btnStart.setVisibility(View.VISIBLE);
			btnStop.setVisibility(View.GONE);
		}

		// Appended in call order, so rows appear in the order they are stored.
		container.addView(row, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		return row;
	}
	
	public void showHowTo() {
		dialog = new CustomDialog(this);
		dialog.setTitle(getString(R.string.report_diag_howto_title));
		dialog.setMessage(getString(R.string.report_diag_howto_content));
		dialog.setNegativeButton(getString(R.string.comm_diag_close), new OnClickListener() {
			@Override public void onClick(View v) {
				dialog.dismiss();
			}
		});
		dialog.setPositiveButton(getString(R.string.report_diag_howto_help), new OnClickListener() {
			@Override public void onClick(View v) {
				// The help button opens the page without dismissing the dialog.
				String url = AppUtils.getWebBaseUrl(config.serverIp, packetSender.languageCode) + "/manual/howto.html";
				AppUtils.openUrl(context, url);
			}
		});
		dialog.show();
	}

	public void logReport(String msg) {
		// [REPRT] 접두어를 붙여 앱 로그에 기록함
		String prefix = "[REPRT]";
		((SaferiApplication) context.getApplicationContext()).writeLog(prefix + msg);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Records the request code, the result code and the current selectedIndex in the app trace
		// before handling.
		app.appendTrace(String.format("onActivityResult(%d, %d, %d)", requestCode, resultCode, selectedIndex));

		// Codes 11 (add) and 12 (interval) reload config only when the child returns result 10. If
		// the reload fails a toast is shown and the list is left as it was.
		if (requestCode == 11 || requestCode == 12) {
			if (resultCode == 10) {
				if (config.loadConfig() < 0) { 
					Toast.makeText(this, getString(R.string.comm_err_config_load), Toast.LENGTH_LONG).show();
					return;
				}
				refreshList();
			}
		} else if (requestCode == 13) {  // 송신확인 팝업에서 환경설정을 호출한 상태에서는 resultCode==10 또는 11 이면 바로 보고 전송 요청함
			if (resultCode == 10 || resultCode == 11) {
				// A -1 index means no start button was tapped in this activity instance, so
				// nothing is sent.
				if (selectedIndex != -1) {
					sendStartReport(selectedIndex);
				}
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onClick(View v) {
		Intent intent;
		// Dispatches by comparing the clicked view with each known view. Branches that return skip
		// the closing transition override; the others fall through to it.
		if (v == findViewById(R.id.top_btn_track)) {
			boolean inKorea = false;
			Bundle extras = new Bundle();
			extras.putInt("VMODE", 1);
			extras.putBoolean("TRACKAMIN", true);
			
			// Without a last known location the user is treated as outside the region checked by
			// isInKorea.
			Location loc = AppUtils.getLastLocation(this);
			if (loc != null && AppUtils.isInKorea(loc.getLongitude(), loc.getLatitude())) {
				inKorea = true;
			}
			
			// Inside the region, mapType 1, 2 or 3 picks the map activity and any other value does
			// nothing. Outside it, the mapType 3 activity is always used, with its control buttons
			// hidden.
			if (inKorea) {
				if (config.mapType == 1) {
					intent = new Intent(this, NaverMapActivity.class);
				} else if (config.mapType == 2) {
					intent = new Intent(this, DaumMapActivity.class);
				} else if (config.mapType == 3) {
					intent = new Intent(this, GoogleMapActivity.class);
				} else {
					return;
				}
			} else {
				extras.putBoolean("HIDECONTROLBTN", true);
				intent = new Intent(this, GoogleMapActivity.class);
			}

			intent.putExtras(extras);
			startActivity(intent);
			
		} else if (v == findViewById(R.id.top_btn_qna)) {
			intent = new Intent(this, CustomerActivity.class); 
			startActivity(intent);
			
		} else if (v == findViewById(R.id.top_linear_seemore)) {
			intent = new Intent(this, SeeMoreActivity.class);
			intent.putExtra("PREVACTIVITY", "ReportActivity");
			startActivity(intent);
			overridePendingTransition(0, 0);
			finish();
			return;
		} else if (v == findViewById(R.id.top_linear_report)) {
			intent = new Intent(this, ReportActivity.class);
			startActivity(intent);
			overridePendingTransition(0, 0);
			finish();
			return;
		} else if (v == findViewById(R.id.top_linear_monitor)) {
			intent = new Intent(this, MonitorActivity.class);
			startActivity(intent);
			overridePendingTransition(0, 0);
			finish();
			return;
			
		} else if (v == findViewById(R.id.linear_btn_add)) {
			// Checked before opening the add screen so the user is stopped early; addReportItem
			// checks the cap again.
			if (config.getRowCount() >= 5) {
				Toast.makeText(this, getString(R.string.report_alert_add_max), Toast.LENGTH_SHORT).show();
				return;
			}
			intent = new Intent(this, AddAdminActivity.class);
			startActivityForResult(intent, 11);  // 자신에게 환경설정을 다시 불러오도록 했기 때문에 requestCode = 11
			
		} else if (v == findViewById(R.id.txt_btn_interv)) {
			// The interval can only be changed while no row is reporting; otherwise a notice is
			// shown and nothing opens.
			if (!config.hasEnabledRow(null)) {
				intent = new Intent(this, ReportIntervActivity.class);
				startActivityForResult(intent, 12);  // 자신에게 환경설정을 다시 불러오도록 했기 때문에 requestCode = 12
			} else {
				dialog = new CustomDialog(this);
				dialog.setTitle(getString(R.string.report_diag_interv_sending));
				dialog.setPositiveButton(getString(R.string.report_diag_confirm), new OnClickListener() {
					@Override
					public void onClick(View arg0) {
						dialog.dismiss();
					}
				});
				dialog.show();
				return;
			}
			
		} else if (v == findViewById(R.id.linear_btn_manual)) {
			// Both manual links append OS version, app version and model as query parameters; only
			// the page path differs.
			String urlStr = AppUtils.getWebBaseUrl(config.serverIp, packetSender.languageCode) + "/manual/trans.html";
			urlStr += "?OsVer=" + Build.VERSION.RELEASE;
			urlStr += "&AppVer=" + packetSender.appVersionCode;
			urlStr += "&Model=" + config.model;
			AppUtils.openUrl(this, urlStr);
			return;

		} else if (v == findViewById(R.id.linear_btn_youtube)) {
			String urlStr = AppUtils.getWebBaseUrl(config.serverIp, packetSender.languageCode) + "/manual/howto.html";
			urlStr += "?OsVer=" + Build.VERSION.RELEASE;
			urlStr += "&AppVer=" + packetSender.appVersionCode;
			urlStr += "&Model=" + config.model;
			AppUtils.openUrl(this, urlStr);
			return;
		} else {
			return;
		}
		overridePendingTransition(0, 0);
	}

	@Override
	public void onConfigurationChanged(Configuration configuration) {
		super.onConfigurationChanged(configuration);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// AppUtils.init runs before super.onCreate, ahead of any other setup here.
		AppUtils.init();
		super.onCreate(savedInstanceState);

		this.app = (SaferiApplication) this.getApplicationContext();

		// Replaces the process-wide uncaught-exception handler every time this activity is
		// created.
		Thread.setDefaultUncaughtExceptionHandler(((SaferiApplication) this.getApplicationContext()).crashHandler);

		// The no-title feature must be requested before setContentView, or Android throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.setContentView(R.layout.activity_report);

		// On a config or app-info load failure, onCreate closes the screen here, before container,
		// listeners and intent extras are applied.
		if (config.loadConfig() < 0) {
			Toast.makeText(this, getString(R.string.comm_err_config_load), Toast.LENGTH_SHORT).show();
			finish();
			return;
		}
		// Runs only after config loaded; a negative code is shown in the toast and the screen
		// closes.
		int loadResult = packetSender.loadAppInfo();
		if (loadResult < 0) {
			Toast.makeText(this, getString(R.string.comm_err_packetman_load) + " ERR" + loadResult, Toast.LENGTH_SHORT).show();
			finish();
			return;
		}

		String alertMsg = "";
		// Any exception while reading extras is swallowed, and all three values fall back to "".
		try {
			Intent intent = this.getIntent();
			if (intent != null) {
				Bundle extras = intent.getExtras();
				if (extras != null) {
					this.autoAct = extras.getString("AUTOACT");
					this.autoEtc = extras.getString("AUTOETC");
					alertMsg = extras.getString("ALERTMSG");
				}
			}
		} catch (Exception ex) {
		}

		if (this.autoAct == null) this.autoAct = "";
		if (this.autoEtc == null) this.autoEtc = "";
		if (alertMsg == null) alertMsg = "";

		// Bound to the main looper so message 0 from onKeyDown clears backPressed on the UI
		// thread.
		this.handler = new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				if (msg.what == 0) backPressed = false;
			}
		};

		// Must be set before any createRow call, because createRow adds to it; the first
		// refreshList runs in onStart, after onCreate.
		this.container = (LinearLayout) findViewById(R.id.idcontainer);

		TextView textTop = (TextView) findViewById(R.id.top_txt_title);
		textTop.setText(R.string.report_title);

		TextView txtMsg = (TextView) findViewById(R.id.txt_msg);
		txtMsg.setText(AppUtils.getStyledText(this, R.string.report_txt_help2));

		findViewById(R.id.top_btn_track).setOnClickListener(this);
		findViewById(R.id.top_btn_qna).setOnClickListener(this);
		findViewById(R.id.top_linear_monitor).setOnClickListener(this);
		findViewById(R.id.top_linear_seemore).setOnClickListener(this);

		ImageView imgTopBtnReport = (ImageView) findViewById(R.id.top_btn_report);
		imgTopBtnReport.setImageResource(R.drawable.top_btn_report);

		TextView textTopReport = (TextView) findViewById(R.id.top_txt_report);
		textTopReport.setTextColor(Color.WHITE);

		// 실시간 위치추적 요청 보고간격  클릭
		findViewById(R.id.txt_btn_interv).setOnClickListener(this);

		// 실시간 위치추적 관리자 추가  버튼 클릭
		findViewById(R.id.linear_btn_add).setOnClickListener(this);

		// 작성 가이드 버튼 클릭
		findViewById(R.id.linear_btn_manual).setOnClickListener(this);
		// HOW TO USE 버튼 클릭
		findViewById(R.id.linear_btn_youtube).setOnClickListener(this);

		// The condition is true only when autoAct is empty. LASTACTIVITY is then saved as 1 only
		// if it is not already 1, so auto-launched starts leave it untouched.
		if (!this.autoAct.equals("") == false && config.lastActivity != 1) {
			config.lastActivity = 1;
			String[] param = {"LASTACTIVITY"};
			String[] value = {Byte.toString(config.lastActivity)};
			config.upsertConfig(param, value);
		}

		// The row is added here without a refresh, because onStart, which runs after onCreate,
		// rebuilds the list.
		if (this.autoAct.equals("ADDADMIN")) {
			addReportItem(this.autoEtc);
		}

		// On the first visit the flag is saved as "Y" before the warning is shown. Closing the
		// warning opens the how-to dialog. The warning takes priority over any ALERTMSG.
		if (config.showWarn.equals("N")) {
			config.showWarn = "Y";
			String[] param = {"SHOWWARN"};
			String[] value = {"Y"};
			if (config.upsertConfig(param, value) > 0) {
				dialog = new CustomDialog(this);
				dialog.setTitle(getString(R.string.report_diag_warn_title));
				dialog.setMessage(getString(R.string.report_diag_warn_content));
				dialog.setPositiveButton(getString(R.string.report_diag_warn_ok), new OnClickListener() {
					@Override
					public void onClick(View v) {
						dialog.dismiss();
						showHowTo();
					}
				});
				dialog.setCancelable(false);
				dialog.show();
			} else {
				// If the flag could not be saved, the warning is skipped and the alert message is
				// not shown.
				Toast.makeText(this, getString(R.string.comm_err_config_save), Toast.LENGTH_LONG).show();
				return;
			}
		} else if (!alertMsg.equals("")) {
			// The alert text is forwarded unchanged to AlertActivity on top of this screen.
			Bundle extras = new Bundle();
			extras.putString("ALERTMSG", alertMsg);
			Intent intent = new Intent(this, AlertActivity.class);
			intent.putExtras(extras);
			startActivity(intent);
			overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	/**
	 * The first back press only shows a hint and arms backPressed for 2000 ms. A second press
	 * within that window cancels the hint and finishes, then still passes the key to super.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (!backPressed) {
				toast = Toast.makeText(this, this.getString(R.string.comm_msg_press_back_again), Toast.LENGTH_SHORT);
				toast.show();

				backPressed = true;
				handler.sendEmptyMessageDelayed(0, 2000);
				return false;
			} else {
				// toast is non-null here because the first press in this window created it.
				this.toast.cancel();
				this.finish();
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);

		// Replaces the stored intent so later getIntent calls see the new extras. autoAct and
		// autoEtc are not updated, because the values here are kept local.
		this.setIntent(intent);

		String newAutoAct = "";
		String newAutoEtc = "";
		try {
			if (intent != null) {
				Bundle extras = intent.getExtras();
				if (extras != null) {
					newAutoAct = extras.getString("AUTOACT");
					newAutoEtc = extras.getString("AUTOETC");
				}
			}
		} catch (Exception ex) {
		}

		if (newAutoAct == null) newAutoAct = "";
		if (newAutoEtc == null) newAutoEtc = "";

		// Unlike onCreate, the list is refreshed here, and only when a row was actually added.
		if (newAutoAct.equals("ADDADMIN")) {
			if (addReportItem(newAutoEtc)) refreshList();
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Rebuilds the list every time the screen becomes visible, including after returning from
		// child activities.
		refreshList();
	}
}
