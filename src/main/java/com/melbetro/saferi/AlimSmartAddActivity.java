/*
 * Lists the SMS devices that can be linked to one alert zone and registers a chosen one with the
 * server. onCreate loads the config and packet settings, takes the zone seq from the intent and
 * sends a list request. Both requests are 89-byte packets with the same command code, told apart
 * by a sub-command byte at offset 50. Every reply arrives in onResponse, which either rebuilds the
 * table for a list reply or, for a register reply, marks the row whose button was tapped.
 * selectedRow and rowButtons carry that row from the click to the reply, so a register reply only
 * has a row to mark after a list has been drawn.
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
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import app.device.DeviceInfo;
import app.device.ResponseCallback;

import java.nio.ByteBuffer;
import java.sql.Date;
import java.util.Arrays;

public class AlimSmartAddActivity extends Activity implements View.OnClickListener, ResponseCallback{
	public Context context = this;

	// app data
	public ConfigStore config = new ConfigStore(this);
	public DeviceInfo packetManager = new DeviceInfo(this);

	/**
	 * Zone whose devices are listed and registered. It is set from the SEQ_ZONE extra in onCreate,
	 * is 0 when that extra is absent, and is sent in every request.
	 */
	public int seqZone = 0;
	/**
	 * Add button of each drawn row, indexed by the row's position in the list and filled while a
	 * list reply is drawn.
	 */
	public ImageView[] rowButtons = new ImageView[300];
	/**
	 * Index of the row whose add button was last tapped. It stays -1 until a tap, and the register
	 * reply uses it to pick the button to update.
	 */
	public short selectedRow = -1;

	/**
	 * Builds a register request. After the header area, byte 50 is sub-command 2, then come the
	 * user seq at 51, the zone seq at 55, the device id from 59 padded with zeros to 15 bytes, the
	 * number at 74 and seven option bytes at 82 to 88, which exactly fills the 89-byte buffer.
	 */
	public void requestAddSmart(String imei, long min) {
		byte[] b = new byte[89];
		Arrays.fill(b, (byte)0);
		ByteBuffer buff = ByteBuffer.wrap(b);

		// Bytes before 50 are left for writeHeader, which is called once the body is complete.
		buff.position( 50 );
		// smartmsg subcmd(1byte)
		buff.put( (byte)2 );

		// user seq(4byte)
		buff.putInt( config.loginSeq );

		// zone seq(4byte)
		buff.putInt( seqZone );

		// imei(15byte: NULL 포함)
		buff.put( imei.getBytes() );
		// Pads after the id so the number always starts at byte 74. A 15-byte id gets no padding;
		// a 14-byte id gets one zero.
		for(int i=0; i<16-1-imei.getBytes().length; i++)
			buff.put( (byte)0x00 );

		// min(8byte)
		buff.putLong( min );

		// option flags(7byte)
		buff.put( (byte)3 );
		buff.put( (byte)1 );
		buff.put( (byte)1 );
		buff.put( (byte)1 );
		buff.put( (byte)0 );
		buff.put( (byte)0 );
		buff.put( (byte)0 );

		// send & receive
		packetManager.writeHeader(config, b, (short)b.length, (short)2920, (byte)0);
		// Runs the exchange with this activity passed in. The server's reply, or a negative error
		// code, is delivered to onResponse.
		new PacketRequestTask(this, this, true, config, packetManager, b, config.minNo, false).execute();
	}

	/**
	 * Same layout as the register request but with sub-command 5 and no device fields, so bytes 59
	 * to 88 stay zero.
	 */
	public void requestSmartList() {
		byte[] b = new byte[89];
		Arrays.fill(b, (byte)0);
		ByteBuffer buff = ByteBuffer.wrap(b);

		buff.position( 50 );
		// smartmsg subcmd(1byte)
		buff.put( (byte)5 );

		// user seq(4byte)
		buff.putInt( config.loginSeq );

		// zone seq(4byte)
		buff.putInt( seqZone );

		// send & receive
		packetManager.writeHeader(config, b, (short)b.length, (short)2920, (byte)0);
		new PacketRequestTask(this, this, true, config, packetManager, b, config.minNo, false).execute();
	}

	// request response process
	@Override
	public void onResponse(int error, byte[] receive, String errMsg) {
		// connection error
		if(error < 0) {
			// A negative error means there is no reply to parse, so the code and message are shown
			// and written to the log.
			errMsg = String.format(getString(R.string.comm_err_comm_normal) + "\n[ERR(%d) %s]", error, errMsg);
			Toast.makeText(this, errMsg, Toast.LENGTH_LONG).show();
			logSmartAddError(errMsg);
			return;
		}

		// analyze packet
		ByteBuffer buff = ByteBuffer.wrap(receive);
		// The short at offset 9 is the command echoed by the server and the byte at 49 is the
		// message type. A type of 69 or 73 is handled before the command is checked.
		short response = buff.getShort(9);
		short errCode = 0;
		byte smartCmd = 0;
		int listCount = 0;
		byte registResult = 0;
		byte msgType = buff.get(49);

		// analyze response (69: error, 73: notice)
		if(msgType == 69 || msgType == 73) {
			// server error
			errCode = buff.getShort(50);

			// The text length comes from the packet and the text starts at 54. trim drops the
			// padding, including trailing zero bytes, since it removes every character up to a
			// space.
			short sLen = buff.getShort(52);
			String msg = new String(receive, 54, sLen);
			msg = msg.trim();
			if (msgType == 69) {
				errMsg = msg + "[" + errCode + "]";
				Toast.makeText(context, errMsg, Toast.LENGTH_LONG).show();
				logSmartAddError(errMsg);
			} else if (msgType == 73) {
				// A notice is shown as a message instead of a toast and is not logged.
				AppUtils.showMessage(context, msg, false);
			}

		} else if(response == 2920) {
			// smart message
			smartCmd = buff.get(50);
			// For both reply kinds, byte 50 repeats the sub-command, 51 holds the register result
			// and 52 the number of list records. The count is read as unsigned so a value above
			// 127 stays positive.
			registResult = buff.get(50+1);
			listCount = AppUtils.toUnsigned(buff.get(50+2));

			// Any sub-command other than 2 is drawn as a list.
			if(smartCmd == 2) {
				// on response to regist
				int idRes;

				// Result 1 turns the tapped row's button into the done image and makes it
				// unclickable, so the device can't be sent again from this view. Result 2 and any
				// other value only show a toast.
				if(registResult == 1) {	// success message
					rowButtons[selectedRow].setImageResource(R.drawable.alim_smart_add_done);
					rowButtons[selectedRow].setClickable(false);
					idRes = R.string.alimsmartadd_result_ok;
				} else if(registResult == 2) {
					idRes = R.string.alimsmartadd_result_duplicate;
				} else {
					idRes = R.string.alimsmartadd_result_failed;
				}
				Toast.makeText(context, getString(idRes), Toast.LENGTH_LONG).show();

			} else {
				// on response to list

				// UI
				int i, pos = 0;
				LayoutInflater inflater = (LayoutInflater) getSystemService( Context.LAYOUT_INFLATER_SERVICE );
				TableLayout layout = (TableLayout) findViewById(R.id.bodycontainer);
				TableRow.LayoutParams params = new TableRow.LayoutParams(
						ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
				// Old rows are dropped so each list reply redraws the whole table.
				layout.removeAllViewsInLayout();

				// current time
				int currentTime = (int)( (new Date(System.currentTimeMillis())).getTime() / 1000 );

				// Records start right after the count byte at 52 and each takes 100 bytes. Record
				// i begins at 53 + 100·i, so the second one starts at 153.
				pos = 50+3;

				// With no records, only a centered placeholder text is added.
				if(listCount == 0) {
					// no content message
					TextView noDataView = new TextView(this);
					String noText = getString(R.string.alimsmartadd_txt_result);
					noText = "\n\n\n"+noText+"\n\n\n\n";
					noDataView.setText(noText);
					noDataView.setTextSize(16);
					noDataView.setTextColor(Color.parseColor("#424242"));
					noDataView.setTypeface(Typeface.DEFAULT_BOLD);
					noDataView.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
					layout.addView(noDataView);
				}

				// Offsets inside a record are: id 0 to 14, number at 15 (read as pos+16-1), model
				// 30 to 59, nickname 61 to 90, expiry time at 91 and registered flag at 95. trim
				// strips the zero padding of each text.
				for(i=0; i<listCount; i++) {
					// imei(15byte)
					String imei = new String(receive, pos+0, 15);
					imei = imei.trim();

					// min(8byte)
					long min = buff.getLong(pos+16-1);

					// model text(30byte)
					String modelName = new String(receive, pos+30, 30);
					modelName = modelName.trim();

					// name text(30byte)
					String nickname = new String(receive, pos+61, 30);
					nickname = nickname.trim();

					// valid time(4byte)
					int validUntil = buff.getInt(pos+91);

					// registered status(1byte)
					byte regStatus = buff.get(pos+95);

					if(nickname == null)	nickname = "";
					if(modelName == null)	modelName = "";

					// create view
					TableRow tableRow = (TableRow) inflater.inflate(R.layout.activity_alim_smart_add_data, null);

					// (1) number
					String numText = String.format("%02d.", (short)(i+1));
					TextView numView = (TextView) tableRow.findViewById(R.id.txt_no);
					numView.setText(numText);

					// (2) 이름(번호)
					String minText;
					// Without a nickname the row shows just the formatted number in bold. With
					// one, it shows the nickname in bold and the number in grey parentheses.
					if( nickname.equals("") )	minText = String.format("<b>%s</b>", AppUtils.formatPhoneNumber(context, config.countryCode, min, true));
					else	minText = String.format("<b>%s</b> <font color='#606060'>(%s)</font>", nickname, AppUtils.formatPhoneNumber(context, config.countryCode, min, true));
					TextView minView = (TextView) tableRow.findViewById(R.id.txt_min);
					minView.setText( AppUtils.fromHtml(minText) );

					// (3) SMS디바이스 : 유효시간
					String modelText = String.format(getString(R.string.alimsmartadd_txt_model), modelName, AppUtils.getRemainingPeriodText(this, validUntil, currentTime) );
					// The model text above pairs the model name with the remaining time, computed
					// from the record's expiry and currentTime, the present time in whole seconds
					// cut to an int.
					TextView modelView = (TextView) tableRow.findViewById(R.id.txt_etc);
					modelView.setText(modelText);

					// (4) add button
					ImageView sButton = (ImageView) tableRow.findViewById(R.id.alim_smart_add_btn);
					// An already registered device gets the done image and no listener. Otherwise
					// the tag keeps the row index, id and number as strings for the click code to
					// parse back.
					if(regStatus == 1)
						sButton.setImageResource(R.drawable.alim_smart_add_done);
					else {
						String[] btnData = { ""+i, imei, ""+min };
						sButton.setTag(btnData);
						sButton.setOnClickListener(new View.OnClickListener() {
							public void onClick(View v) {
								String[] data = (String[])v.getTag();
								// Records which row to update when the register reply comes back,
								// then sends the request for that row's device.
								selectedRow = Short.parseShort(data[0]);
								requestAddSmart(data[1], Long.parseLong(data[2]));
							}
						});
					}
					// Stored for every row, registered or not, at the same index that the click
					// tag carries.
					rowButtons[i] = sButton;

					// add ui
					layout.addView(tableRow, params);

					// 다음 수신스마트
					pos += 100;

					// 구분선
					if (i+1 == listCount) {
						// Only the last row hides its separator line.
						TextView line = (TextView) tableRow.findViewById(R.id.alim_smart_add_line);
						line.setVisibility(View.GONE);
					}
				}
			}
		}
	}

	/**
	 * Log lines from this screen carry the [ALIMA] prefix.
	 */
	public void logSmartAddError(String errMsg) {
		((SaferiApplication)context.getApplicationContext()).writeLog("[ALIMA]"+errMsg);
	}

	// button action process
	public void onClick(View v) {
		// Only the close icon is wired to this listener; row buttons use their own listeners.
		if (v == findViewById(R.id.ico_close)) {
			finish();

		}
	}

	// when device orientation changed
	public void onConfigurationChanged(Configuration conf) {
		super.onConfigurationChanged(conf);
	}

	// initialization
	protected void onCreate (Bundle savedInstanceState) {
		// AppUtils.init runs before the rest of setup and the crash handler is installed for the
		// whole process. The title feature is requested before setContentView, which Android
		// requires.
		AppUtils.init();
		super.onCreate(savedInstanceState);
		Thread.setDefaultUncaughtExceptionHandler( ( (SaferiApplication)getApplicationContext() ).crashHandler);
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		// application setting
		setContentView(R.layout.activity_alim_smart_add);

		// init configuration and packet manager
		int ret = config.loadConfig();
		// If the config or packet settings fail to load, the screen stays empty and no list is
		// requested.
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

		// intent parameter process
		try {
			Intent intent = getIntent();
			if (intent != null) {
				Bundle extras = intent.getExtras();
				if (extras != null) {
					// getInt returns 0 when SEQ_ZONE is missing. Any exception while reading
					// extras is ignored, which leaves seqZone at 0.
					seqZone = extras.getInt("SEQ_ZONE");
				}
			}
		} catch (Exception e) { }

		// UI settings
		ImageView actionClose = (ImageView)findViewById(R.id.ico_close);
		actionClose.setOnClickListener(this);
		// The first list request goes out once the close button is wired.
		requestSmartList();
	}

	// on destroy
	public void onDestroy() {
		super.onDestroy();
	}
}
