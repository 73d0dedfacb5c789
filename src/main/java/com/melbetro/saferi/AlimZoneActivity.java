/*
 * Shows the user's alert zones from the server and opens the screens to edit a zone, add one, or
 * manage a zone's devices. Each onStart sends a list request, so the list is fetched again
 * whenever the screen comes back into view, for example after the map screen closes. onResponse
 * parses the variable-length zone records and rebuilds the list. It gives every row two buttons
 * whose tags carry that zone's data to the next screen as intent extras. The add button reuses the
 * position of the last zone parsed as its starting point.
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
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import app.device.DeviceInfo;
import app.device.ResponseCallback;

import java.nio.ByteBuffer;
import java.util.Arrays;

public class AlimZoneActivity extends Activity implements View.OnClickListener, ResponseCallback{
	public Context context = this;

	// app data
	public ConfigStore config = new ConfigStore(this);
	public DeviceInfo packetManager = new DeviceInfo(this);
	/**
	 * Position of the last zone in the latest list reply, kept as the start point for a new zone.
	 * It is 0 until a list with at least one zone arrives, and an empty list leaves it unchanged.
	 */
	private int posX = 0;
	private int posY = 0;


	/**
	 * The request is 126 bytes: sub-command 1 at offset 50 and the user seq at 51, with every
	 * other body byte zero. The header with command 2910 is written once the body is set.
	 */
	public void requestZoneList() {
		byte[] b = new byte[126];
		Arrays.fill(b, (byte)0);
		ByteBuffer buff = ByteBuffer.wrap(b);

		buff.position( 50 );
		buff.put( (byte)1 );

		// user seq(4byte)
		buff.putInt( config.loginSeq );

		// send & receive
		packetManager.writeHeader(config, b, (short)b.length, (short)2910, (byte)0);
		// The reply, or a negative error code, comes back through onResponse.
		new PacketRequestTask(this, this, true, config, packetManager, b, config.minNo, false).execute();
	}

	public void logZoneError(String errMsg) {
		((SaferiApplication)context.getApplicationContext()).writeLog("[ALIMZ]"+errMsg);
	}

	@Override
	public void onResponse(int error, byte[] receive, String errMsg) {
		// connection error
		if(error < 0) {
			// With a negative error nothing is parsed; the error is shown and logged with the
			// [ALIMZ] prefix.
			errMsg = String.format(getString(R.string.comm_err_comm_normal) + "\n[ERR(%d) %s]", error, errMsg);
			Toast.makeText(this, errMsg, Toast.LENGTH_LONG).show();
			logZoneError(errMsg);
			return;
		}

		// analyze packet
		ByteBuffer buff = ByteBuffer.wrap(receive);
		short response = buff.getShort(9);
		short errCode = 0;
		byte smartCmd = 0;
		int listCount = 0;
		byte registResult = 0;
		// Types 69 and 73 carry a code at 50, a text length at 52 and the text from 54, whatever
		// command is echoed at offset 9.
		byte msgType = buff.get(49);

		// analyze response (69: error, 73: notice)
		if(msgType == 69 || msgType == 73) {
			// server error
			errCode = buff.getShort(50);

			short sLen = buff.getShort(52);
			String msg = new String(receive, 54, sLen);
			msg = msg.trim();
			if (msgType == 69) {
				errMsg = msg + "[" + errCode + "]";
				Toast.makeText(context, errMsg, Toast.LENGTH_LONG).show();
				logZoneError(errMsg);
			} else if (msgType == 73) {
				// A notice is shown as a message box and is not logged.
				AppUtils.showMessage(context, msg, false);
			}

		} else if(response == 2910) {
			// zone list
			smartCmd = buff.get(50);
			registResult = buff.get(50+1);
			// Byte 50 must be sub-command 1 and byte 51 a result of 1. The zone count at 52 is
			// read as unsigned.
			listCount = AppUtils.toUnsigned(buff.get(50+2));

			if(smartCmd != 1) {
				// not response to list
				Toast.makeText(this, getString(R.string.comm_err_packet), Toast.LENGTH_SHORT).show();
				return;
			}
			// A result other than 1 stops here with its value in the toast, so the rows already on
			// screen stay.
			if (registResult != 1) {
				// response failed
				Toast.makeText(this, getString(R.string.alimzone_txt_result_failed)+" ERR:"+registResult, Toast.LENGTH_SHORT).show();
				return;
			}

			// UI
			int i, pos = 0;
			LinearLayout layout = (LinearLayout) findViewById(R.id.bodycontainer);
			// Old rows are cleared only after the reply has passed both checks.
			layout.removeAllViewsInLayout();
			LayoutInflater inflater = (LayoutInflater) getSystemService( Context.LAYOUT_INFLATER_SERVICE );

			// The first record starts right after the count byte, at 53.
			pos = 50+3;

			if(listCount == 0) {
				// no content message
				TextView noDataView = new TextView(this);
				String noText = getString(R.string.alimzone_txt_result);
				noText = "\n\n\n"+noText+"\n\n\n\n";
				noDataView.setText(noText);
				noDataView.setTextSize(16);
				noDataView.setTextColor(Color.parseColor("#4A4A4A"));
				noDataView.setTypeface(Typeface.DEFAULT_BOLD);
				noDataView.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);

				layout.addView(noDataView);
			}

			// Each record has 72 fixed bytes followed by its address. The fixed part holds zone
			// seq at 0, registration time at 4, name 8 to 57, x at 58, y at 62, radius at 66 (2
			// bytes), interval at 68, trans at 69, device count at 70 and address length at 71.
			for(i=0; i<listCount; i++) {
				// zone seq(4byte)
				int zoneSeq = buff.getInt(pos+0);
				// reg_date(4byte)
				int regTime = buff.getInt(pos+4);
				// zone name(50byte)
				String zoneName = new String(receive, pos+8, 50);
				// trim removes the zero padding of the name.
				zoneName = zoneName.trim();
				// pos x(4byte)
				int posX = buff.getInt(pos+58);
				// pos y(4byte)
				int posY = buff.getInt(pos+62);
				// radius(2byte)
				short zoneRange = buff.getShort(pos+66);
				// interval(1byte)
				byte interval = buff.get(pos+68);
				// trans(1byte)
				byte trans = buff.get(pos+69);
				// smart count(1byte)
				int smtCount = AppUtils.toUnsigned(buff.get(pos+70));
				// address length(1byte)
				int addrLen = AppUtils.toUnsigned(buff.get(pos+71));
				// address
				if(zoneName == null)	zoneName = "";
				String address = "";
				// An address length of 0 leaves the address empty, which is later shown as the
				// no-address text.
				if(addrLen > 0) {
					address = new String(receive, pos+72, addrLen);
					address = address.trim();
				}

				// last zone position is used for a new zone
				this.posX = posX;
				this.posY = posY;

				// UI
				LinearLayout tableRow = (LinearLayout) inflater.inflate(R.layout.activity_alim_zone_data, null);
				// name
				TextView txtName = (TextView) tableRow.findViewById(R.id.txt_name);
				txtName.setText(zoneName);
				// regdate
				String txtRegDate = AppUtils.toDateTimeString(regTime);
				// Splits the date-time string from AppUtils at fixed positions 4-2-2-2-2 into
				// year-month-day hour:minute, so that string must be at least 12 characters long.
				txtRegDate = String.format("%s-%s-%s %s:%s", txtRegDate.substring(0,4), txtRegDate.substring(4,6), txtRegDate.substring(6,8), txtRegDate.substring(8,10), txtRegDate.substring(10,12));
				TextView txtRegDateView = (TextView) tableRow.findViewById(R.id.txt_regdate);
				txtRegDateView.setText(txtRegDate);
				// addr
				String txtAddr = address;
				if(txtAddr.equals(""))	txtAddr = getString(R.string.alimzone_txt_noaddress);
				TextView txtAddrView = (TextView) tableRow.findViewById(R.id.txt_addr);
				txtAddrView.setText(txtAddr);
				// range
				String txtRange;
				TextView txtRangeView = (TextView) tableRow.findViewById(R.id.txt_radius);
				// Below 1000 the radius is shown in metres; otherwise it is shown in km rounded to
				// one decimal. For example, 1250 gives 12.5, which rounds to 13 and is shown as
				// 1.3km.
				if(zoneRange < 1000) txtRange = getString(R.string.alimzone_txt_range)+" : "+zoneRange+"m";
				else txtRange =  getString(R.string.alimzone_txt_range)+" : "+(Math.round(zoneRange/1000f * 10) / 10.0)+"km";
				txtRangeView.setText(txtRange);
				// alim count
				String txtCount = String.format(getString(R.string.alimzone_txt_count), smtCount);
				TextView txtCountView = (TextView) tableRow.findViewById(R.id.txt_smart);
				txtCountView.setText( AppUtils.fromHtml(txtCount) );

				// btn_mod
				String[] modTxt = { ""+zoneSeq, zoneName, ""+posX, ""+posY, ""+zoneRange, ""+interval, ""+trans, address };
				LinearLayout txtBtnMod = (LinearLayout) tableRow.findViewById(R.id.alim_zone_mod);
				txtBtnMod.setTag(modTxt);
				txtBtnMod.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						String[] data = (String[])v.getTag();
						int dSeq = Integer.parseInt(data[0]);
						String dName = data[1];
						int dPosx = Integer.parseInt(data[2]);
						int dPosy = Integer.parseInt(data[3]);
						int dRange = Integer.parseInt(data[4]);
						int dInterv = Integer.parseInt(data[5]);
						int dTrans = Integer.parseInt(data[6]);
						// The address slot is treated as optional when parsing and defaults to
						// empty.
						String dAddr = ""; if(data.length >= 8) {	dAddr = data[7];	if(dAddr == null)	dAddr = "";	}

						Bundle extras = new Bundle();
						// These keys match the ones the add button sets in onClick, so the map
						// screen receives the same extras for editing and adding.
						extras.putInt("SEQ_ZONE", dSeq);
						extras.putString("NAME", dName);
						extras.putInt("POSX", dPosx);
						extras.putInt("POSY", dPosy);
						extras.putShort("RADIUS", (short)dRange);
						extras.putByte("INTERV", (byte)dInterv);
						extras.putByte("TRANS", (byte)dTrans);
						extras.putString("ADDR", dAddr);

						Intent intent = new Intent(context, AlimZoneMapActivity.class);
						intent.putExtras(extras);
						startActivity(intent);
						// Passing 0 and 0 turns off the transition animation.
						overridePendingTransition(0, 0);
					}
				});

				// btn_smart
				String[] smtTxt = { ""+zoneSeq, zoneName };
				// The device button passes only the zone seq and name to the device list screen.
				LinearLayout txtBtnSmart = (LinearLayout) tableRow.findViewById(R.id.alim_zone_smart);
				txtBtnSmart.setTag(smtTxt);
				txtBtnSmart.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						String[] data = (String[])v.getTag();
						int dSeq = Integer.parseInt(data[0]);
						String dName = data[1];

						Bundle extras = new Bundle();
						extras.putInt("SEQ_ZONE", dSeq);
						extras.putString("NAME", dName);

						Intent intent = new Intent(context, AlimSmartActivity.class);
						intent.putExtras(extras);
						startActivity(intent);
						overridePendingTransition(0, 0);
					}
				});

				// add ui
				layout.addView(tableRow, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

				// 다음 항목 위치
				pos += 72;
				// The next record starts after the 72 fixed bytes plus this record's address. A
				// record at 53 with a 20-byte address puts the next one at 145.
				pos += addrLen;
			}
		} else {
			// not defined
			Toast.makeText(this, getString(R.string.comm_err_packet), Toast.LENGTH_SHORT).show();
		}
	}

	// button action process
	public void onClick(View v) {
		Intent intent = null;
		Bundle extras = null;

		if (v == findViewById(R.id.ico_back)) {
			finish();
		} else if (v == findViewById(R.id.alim_zone_add)) {
			// A new zone opens the same map screen with seq 0, an empty name and address, radius
			// 200, interval 3 and trans 1, starting at the last listed zone's position.
			extras = new Bundle();
			extras.putInt("SEQ_ZONE", 0);
			extras.putString("NAME", "");
			extras.putInt("POSX", posX);
			extras.putInt("POSY", posY);
			extras.putShort("RADIUS", (short)200);
			extras.putByte("INTERV", (byte)3);
			extras.putByte("TRANS", (byte)1);
			extras.putString("ADDR", "");

			intent = new Intent(this, AlimZoneMapActivity.class);
			intent.putExtras(extras);
			startActivity(intent);
			overridePendingTransition(0, 0);
		}
	}

	// when device orientation changed
	public void onConfigurationChanged(Configuration conf) {
		super.onConfigurationChanged(conf);
	}

	// initialization
	protected void onCreate (Bundle savedInstanceState) {
		AppUtils.init();
		super.onCreate(savedInstanceState);
		Thread.setDefaultUncaughtExceptionHandler( ( (SaferiApplication)getApplicationContext() ).crashHandler);
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		// application setting
		setContentView(R.layout.activity_alim_zone);

		// init configuration and packet manager
		int ret = config.loadConfig();
		// On a load failure the button listeners are not set.
		if (ret<0) {
			Toast.makeText(this, getString(R.string.comm_err_config_load), Toast.LENGTH_SHORT).show();
			return;
		} else {
			ret = packetManager.loadAppInfo();
			if (ret<0) {
				Toast.makeText(this, getString(R.string.comm_err_packetman_load) +" ERR"+ret, Toast.LENGTH_SHORT).show();
				return;
			}
		}

		// UI settings
		View close = findViewById(R.id.ico_back);
		close.setOnClickListener(this);
		View addButton = findViewById(R.id.alim_zone_add);
		addButton.setOnClickListener(this);
	}

	// on destroy
	public void onDestroy() {
		super.onDestroy();
	}


	@Override
	protected void onStart() {
		super.onStart();
		// Fetching here rather than in onCreate refreshes the list each time the screen becomes
		// visible.
		requestZoneList();
	}
}
