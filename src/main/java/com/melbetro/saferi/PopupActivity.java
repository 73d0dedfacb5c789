/*
 * Shows a dimmed popup over the lock screen. Extras of the launching intent choose its title, up
 * to four two-column rows, the center image and one action button. onCreate and onNewIntent both
 * pass the current intent to setupFromIntent, which copies the extras into fields and then redraws
 * the views, so a popup already on screen is reused for a new intent. Taps in onClick open another
 * activity and finish, broadcast a stop action, or, in AGREECHILD mode, build a binary request in
 * sendChildAgreement whose reply is handled in onResponse. onDestroy cancels the notification
 * whose id arrived as NOTISEQ.
 */
package com.melbetro.saferi;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import app.device.DeviceInfo;
import app.device.ResponseCallback;

import java.nio.ByteBuffer;
import java.util.Arrays;

public class PopupActivity extends Activity implements View.OnClickListener, ResponseCallback 
{
	//액티비티
    private Context context = this;
    //공통
    private ConfigStore	configLoader = null;
    /**
     * Created fresh by sendChildAgreement on each agree tap, together with configLoader, and
     * handed with it to the request task; both stay null until that first tap.
     */
    private DeviceInfo	packetManager = null;
    //기능
    private int 	notiSeq	= 0;
    /**
     * Matched exactly against NOTI, REPLY, AGREECHILD, AGREE, SIREN, MUSIC and ALIM when the view
     * state is chosen.
     */
    private String 	mode	= "";
    private String 	title	= "";
    /**
     * Each row field fills one table cell. A row is shown only when at least one of its two cells
     * is non-empty.
     */
    private String 	row1Col1 = "";
    private String 	row1Col2 = "";
    private String 	row2Col1 = "";
    private String 	row2Col2 = "";
    private String 	row3Col1 = "";
    private String 	row3Col2 = "";
    private String 	row4Col1 = "";
    private String 	row4Col2 = "";
    /**
     * childMin and adminId are read only in AGREECHILD mode, adminId and adminMin only in AGREE,
     * and targetImei only in ALIM. In other modes a reused popup keeps whatever an earlier intent
     * put here.
     */
    private String 	childMin = "";
    private String 	adminId = "";
    private String 	adminMin = "";
    private String	targetImei = "";
		
	//setupFromIntent
	//--------------
    public void setupFromIntent()
    {
    	// Any exception while reading extras is swallowed, and the view setup below still runs
    	// with the values read so far. The method needs setContentView to have run first, since
    	// everything after the try looks up views by id.
    	try
    	{    		
	        Intent	curIntent = this.getIntent();
	
	        // With no intent nothing is read, and the fields keep their previous or initial empty
	        // values.
	        if(curIntent==null)
	        {
	        }
	        else
	        {
	        	Bundle bundle = curIntent.getExtras();
	        	
	        	if(bundle!=null)
	        	{
	        		// getInt yields 0 when NOTISEQ is absent, which onDestroy treats as no
	        		// notification to cancel.
	        		notiSeq = bundle.getInt("NOTISEQ");
	        		mode 	= bundle.getString("MODE");
	        		title 	= bundle.getString("TITLE");
	        		row1Col1 	= bundle.getString("ROW1COL1");
	        		row1Col2 	= bundle.getString("ROW1COL2");
	        		row2Col1 	= bundle.getString("ROW2COL1");
	        		row2Col2 	= bundle.getString("ROW2COL2");
	        		row3Col1 	= bundle.getString("ROW3COL1");
	        		row3Col2 	= bundle.getString("ROW3COL2");
	        		row4Col1 	= bundle.getString("ROW4COL1");
	        		row4Col2 	= bundle.getString("ROW4COL2");
	        		
	        		// Missing string extras come back as null; each is replaced by an empty string
	        		// so the equals calls and setText below never see null.
	        		if(mode==null)
	        		{
	        			mode = "";
	        		}
	        		else
	        		{
	        		}

	        		if(title==null)
	        		{
	        			title = "";
	        		}
	        		else
	        		{
	        		}
	        		
	        		if(row1Col1==null)
	        		{
	        			row1Col1 = "";
	        		}
	        		else
	        		{
	        		}
	        		
	        		if(row1Col2==null)
	        		{
	        			row1Col2 = "";
	        		}
	        		else
	        		{
	        		}

	        		if(row2Col1==null)
	        		{
	        			row2Col1 = "";
	        		}
	        		else
	        		{
	        		}
	        		
	        		if(row2Col2==null)
	        		{
	        			row2Col2 = "";
	        		}
	        		else
	        		{
	        		}

	        		if(row3Col1==null)
	        		{
	        			row3Col1 = "";
	        		}
	        		else
	        		{
	        		}
	        		
	        		if(row3Col2==null)
	        		{
	        			row3Col2 = "";
	        		}
	        		else
	        		{
	        		}

	        		if(row4Col1==null)
	        		{
	        			row4Col1 = "";
	        		}
	        		else
	        		{
	        		}
	        		
	        		if(row4Col2==null)
	        		{
	        			row4Col2 = "";
	        		}
	        		else
	        		{
	        		}
	        		
	        		if(mode.equals("AGREECHILD"))
	        		{
	    	    		childMin 	= bundle.getString("CHILDMIN");
	    	    		adminId 	= bundle.getString("ADMINID");

	    	    		if(childMin==null)
	    	    		{
	    	    			childMin = "";
	    	    		}
	    	    		else
	    	    		{
	    	    		}
	    	    		
	    	    		if(adminId==null)
	    	    		{
	    	    			adminId = "";
	    	    		}
	    	    		else
	    	    		{
	    	    		}
	        		}
	        		else
	        		{
	        		}
	        		
	        		
	        		if(mode.equals("AGREE"))
	        		{
	    	    		adminId 	= bundle.getString("ADMINID");
	    	    		adminMin 	= bundle.getString("ADMINMIN");

	    	    		if(adminId==null)
	    	    		{
	    	    			adminId = "";
	    	    		}
	    	    		else
	    	    		{
	    	    		}
	    	    		
	    	    		if(adminMin==null)
	    	    		{
	    	    			adminMin = "";
	    	    		}
	    	    		else
	    	    		{
	    	    		}
	        		}
	        		else
	        		{
	        		}

	        		if(mode.equals("ALIM"))
	        		{
	        			targetImei = bundle.getString("TGT_IMEI");
	        			if(targetImei==null)
	        			{
	        				targetImei = "";
	        			}
	        			else
	        			{
	        			}
	        		}
	        		else
	        		{
	        		}
	        	}
	        	else
	        	{
	        	}
	        }    			
    	}
    	catch(Exception ex)
    	{
    	}
    	
		TableRow 	tableRow  = null;
        TextView 	textView = null;
        TextView 	btnTextView = null;
        ImageView 	imageView = null;
		        
        // Hide every row and button first, and drop a keep-screen-on flag from an earlier SIREN or
        // MUSIC, so a reused popup shows only what the new mode turns on below.
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        tableRow = (TableRow)findViewById(R.id.table_row1);
        tableRow.setVisibility(View.GONE);
        tableRow = (TableRow)findViewById(R.id.table_row2);
        tableRow.setVisibility(View.GONE);
        tableRow = (TableRow)findViewById(R.id.table_row3);
        tableRow.setVisibility(View.GONE);
        tableRow = (TableRow)findViewById(R.id.table_row4);
        tableRow.setVisibility(View.GONE);

        // Listeners are attached to every button on each call, even the hidden ones, so onClick
        // can route whichever button the mode makes visible.
        textView = (TextView)findViewById(R.id.txt_close);
        textView.setOnClickListener(this);
        btnTextView = (TextView)findViewById(R.id.txt_start_app);  //앱시작버튼
        btnTextView.setOnClickListener(this);
        btnTextView.setVisibility(View.GONE);
        btnTextView = (TextView)findViewById(R.id.txt_go_reply);  //답장하기버튼
        btnTextView.setOnClickListener(this);
        btnTextView.setVisibility(View.GONE);
        btnTextView = (TextView)findViewById(R.id.txt_go_alimhis);  //정보보기버튼
        btnTextView.setOnClickListener(this);
        btnTextView.setVisibility(View.GONE);
        btnTextView = (TextView)findViewById(R.id.txt_agree_child);  //동의버튼
        btnTextView.setOnClickListener(this);
        btnTextView.setVisibility(View.GONE);
        btnTextView = (TextView)findViewById(R.id.txt_add_admin);  //동의버튼
        btnTextView.setOnClickListener(this);
        btnTextView.setVisibility(View.GONE);
        btnTextView = (TextView)findViewById(R.id.txt_siren_stop);  //중지버튼
        btnTextView.setOnClickListener(this);
        btnTextView.setVisibility(View.GONE);
        btnTextView = (TextView)findViewById(R.id.txt_music_stop);  //중지버튼
        btnTextView.setOnClickListener(this);
        btnTextView.setVisibility(View.GONE);

        // Cell texts are written even for rows that stay hidden, so an empty value also clears
        // text left by a previous intent.
        textView = (TextView)findViewById(R.id.txt_title);
        textView.setText(title);
        textView = (TextView)findViewById(R.id.txt_row1_col1);
        textView.setText(row1Col1);
        textView = (TextView)findViewById(R.id.txt_row1_col2);
        textView.setText(row1Col2);
        textView = (TextView)findViewById(R.id.txt_row2_col1);
        textView.setText(row2Col1);
        textView = (TextView)findViewById(R.id.txt_row2_col2);
        textView.setText(row2Col2);
        textView = (TextView)findViewById(R.id.txt_row3_col1);
        textView.setText(row3Col1);
        textView = (TextView)findViewById(R.id.txt_row3_col2);
        textView.setText(row3Col2);
        textView = (TextView)findViewById(R.id.txt_row4_col1);
        textView.setText(row4Col1);
        textView = (TextView)findViewById(R.id.txt_row4_col2);
        textView.setText(row4Col2);

        // A row stays hidden only when both cells are empty; for example, row1Col1 "" with
        // row1Col2 "x" still shows row 1.
        if(row1Col1.equals("") && row1Col2.equals(""))
        {
        }
        else
        {
            tableRow = (TableRow)findViewById(R.id.table_row1);
            tableRow.setVisibility(View.VISIBLE);
        }
        if(row2Col1.equals("") && row2Col2.equals(""))
        {
        }
        else
        {
            tableRow = (TableRow)findViewById(R.id.table_row2);
            tableRow.setVisibility(View.VISIBLE);
        }
        if(row3Col1.equals("") && row3Col2.equals(""))
        {
        }
        else
        {
            tableRow = (TableRow)findViewById(R.id.table_row3);
            tableRow.setVisibility(View.VISIBLE);
        }
        if(row4Col1.equals("") && row4Col2.equals(""))
        {
        }
        else
        {
            tableRow = (TableRow)findViewById(R.id.table_row4);
            tableRow.setVisibility(View.VISIBLE);
        }
        
        // Window flags are added per mode; only FLAG_KEEP_SCREEN_ON (SIREN and MUSIC) is cleared
        // above when this instance is reused. An unknown mode shows no action button, only close.
        if(mode.equals("NOTI"))
        {
            // The wake and lock-screen flags are added again although onCreate already set them;
            // nothing between intents clears them.
            Window window = this.getWindow();
        	window.addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        	window.addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
        	window.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
       		
        	imageView = (ImageView)findViewById(R.id.popup_center_image);
        	imageView.setImageResource(R.drawable.popup_center_noti);
   			btnTextView = (TextView)findViewById(R.id.txt_start_app);  //앱시작버튼
   			btnTextView.setVisibility(View.VISIBLE);
        }
        else if(mode.equals("REPLY"))
        {
            Window window = this.getWindow();
        	window.addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        	window.addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
        	window.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        	
        	imageView = (ImageView)findViewById(R.id.popup_center_image);
        	imageView.setImageResource(R.drawable.popup_center_reply);
   			btnTextView = (TextView)findViewById(R.id.txt_go_reply);  //답장하기버튼
   			btnTextView.setVisibility(View.VISIBLE);
        }
        else if(mode.equals("AGREECHILD"))
        {
            Window window = this.getWindow();
        	window.addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        	window.addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
        	window.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        	
        	imageView = (ImageView)findViewById(R.id.popup_center_image);
        	imageView.setImageResource(R.drawable.popup_center_reply);
   			btnTextView = (TextView)findViewById(R.id.txt_agree_child);  //동의버튼
   			btnTextView.setVisibility(View.VISIBLE);
        }
        else if(mode.equals("AGREE"))
        {
            Window window = this.getWindow();
        	window.addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        	window.addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
        	window.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
       		
        	imageView = (ImageView)findViewById(R.id.popup_center_image);
        	imageView.setImageResource(R.drawable.popup_center_noti);
   			btnTextView = (TextView)findViewById(R.id.txt_add_admin);  //동의버튼
   			btnTextView.setVisibility(View.VISIBLE);
        }
        else if(mode.equals("SIREN"))
        {
            Window window = this.getWindow();
        	window.addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        	window.addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
        	window.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        	// Keeps the display from timing out for as long as the siren popup is up.
        	window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        	
        	imageView = (ImageView)findViewById(R.id.popup_center_image);
        	imageView.setImageResource(R.drawable.popup_center_siren);
   			// The stop button only broadcasts and does not finish the popup, so it stays open
   			// until close is tapped.
   			btnTextView = (TextView)findViewById(R.id.txt_siren_stop);  //중지버튼
   			btnTextView.setVisibility(View.VISIBLE);
        }
        else if(mode.equals("MUSIC"))
        {
            Window window = this.getWindow();
        	window.addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        	window.addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
        	window.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        	window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        	
        	imageView = (ImageView)findViewById(R.id.popup_center_image);
        	imageView.setImageResource(R.drawable.popup_center_music);
   			btnTextView = (TextView)findViewById(R.id.txt_music_stop);  //중지버튼
   			btnTextView.setVisibility(View.VISIBLE);
        }
        else if(mode.equals("ALIM"))
        {
            Window window = this.getWindow();
        	window.addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        	window.addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
        	window.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        	
        	imageView = (ImageView)findViewById(R.id.popup_center_image);
        	imageView.setImageResource(R.drawable.popup_center_alim);
   			btnTextView = (TextView)findViewById(R.id.txt_go_alimhis);  //정보보기버튼
   			btnTextView.setVisibility(View.VISIBLE);
        }
        else
        {
        }
    }
	//--------------
	//setupFromIntent

	//sendChildAgreement
	//------------------
    public void sendChildAgreement()
    {			
    	// A negative load result from either object shows a toast and returns before any packet is
    	// built.
    	configLoader = new ConfigStore(this);
		if(configLoader.loadConfig()<0)
		{
			Toast.makeText(this, this.getString(R.string.comm_err_config_load), Toast.LENGTH_SHORT).show();
			return;
		}
    	packetManager = new DeviceInfo(this);
		if(packetManager.loadAppInfo()<0)
		{
			Toast.makeText(this, this.getString(R.string.comm_err_packetman_load), Toast.LENGTH_SHORT).show();
			return;
		}
    	
		// Body layout after the 50-byte header: 15 zero bytes, an 8-byte child number, a 50-byte
		// admin id field and 20 zero bytes, giving contentSize 93 and packetSize 143.
		int  contentSize = 15 + 8 + 50 + 20;
		int  packetSize = 50 + contentSize;		//공통헤더(50) + 명령파라미터
		byte sndPacket[] = new byte[packetSize];
		ByteBuffer bb;
		
		Arrays.fill(sndPacket, (byte)0);
		bb = ByteBuffer.wrap(sndPacket);
		// Starting at position 50 leaves bytes 0 to 49 for writeHeader, so the child number lands
		// at offset 65 and the admin id at 73.
		bb.position(50);														//공통헤더
		//명령파라미터
		for(int li=0;li<15;li++) { bb.put((byte)0); }							//empty
		// ByteBuffer writes big-endian by default.
		// A missing or non-numeric childMin cannot be sent; the failure toast is shown instead.
		try { bb.putLong(Long.parseLong(childMin)); }							//자녀번호
		catch(NumberFormatException ex) { Toast.makeText(this, this.getString(R.string.popup_alert_agree_failed), Toast.LENGTH_SHORT).show(); return; }
		// The admin id is padded with zeros to fill its 50-byte field. For example, a 12-byte id
		// gets 38 zero bytes and ends at offset 123, where the last 20 zero bytes begin. This
		// layout holds only when the id encodes to 50 bytes or fewer.
		bb.put(adminId.getBytes());												//관리자번호
		for(int li=0;li<50-adminId.getBytes().length;li++) { bb.put((byte)0); }
		for(int li=0;li<20;li++) { bb.put((byte)0); }							//empty
		// writeHeader gets the array only after the body is in place, along with the full size 143
		// and code 5901. onResponse expects 5901 back at offset 9 of the reply.
		packetManager.writeHeader(configLoader, sndPacket, (short)packetSize, (short)5901, (byte)0);
		// This activity, which implements ResponseCallback, is handed to the task, and the reply
		// is handled in onResponse.
		PacketRequestTask task = new PacketRequestTask(this, this, true, configLoader, packetManager, sndPacket, configLoader.minNo, false);
		task.execute();	
    }
	//------------------
    //sendChildAgreement
	
	//onResponse
	//----------
	@Override
	public void onResponse(int resultCode, byte[] rcvPacket, String errMsg)
	{					
		// A negative resultCode means the request itself failed. The toast shows the code and
		// message, and the same text is logged.
		if(resultCode < 0)
		{
			// For example, code -3 with message "timeout" appends the line "[ERR(-3) timeout]" to
			// the localized error text.
			String logMsg = String.format(context.getString(R.string.comm_err_comm_normal)+"\n[ERR(%d) %s]",resultCode,errMsg);
			
			Toast.makeText(this, logMsg, Toast.LENGTH_LONG).show();
			logPopupEvent(logMsg);
		}
		else
		{					
			// Reply fields are read at absolute offsets, in the buffer's default big-endian order:
			// a two-byte code at 9 and a one-byte app code at 49.
			ByteBuffer bb = ByteBuffer.wrap(rcvPacket);
			short rcvTrcode = bb.getShort(9);
			byte rcvAppCode = bb.get(49);
			short rcvContentSize = 0;
			String rcvContent = "";
			
			//app알림or에러
			//-------------
			if(rcvAppCode==(byte)69 || rcvAppCode==(byte)73)
			{
				// For app codes 69 and 73 the body holds a two-byte error code at 50, a two-byte
				// text length at 52 and the text from 54. For example, length 10 takes bytes 54 to
				// 63, which are then trimmed.
				int byteOffset = 50;
				
				short errCode = bb.getShort(byteOffset);
				byteOffset += 2;
				
				rcvContentSize = bb.getShort(byteOffset);
				byteOffset += 2;
				
				rcvContent = new String(rcvPacket, byteOffset, rcvContentSize).trim();
				
				if(rcvAppCode==(byte)69)
				{
					// Code 69 shows the text with the error code appended, such as "text[12]", as
					// a long toast and logs it. Code 73 shows the plain text through
					// AppUtils.showMessage without logging.
					rcvContent = rcvContent + "[" + errCode + "]";
					Toast.makeText(context, rcvContent, Toast.LENGTH_LONG).show();
					logPopupEvent(rcvContent);
				}
				else if(rcvAppCode==(byte)73)
				{
					AppUtils.showMessage(this.context, rcvContent, false);
				}	
			}
			//-------------
			//app알림or에러
			
			//결과
			//----
			else
			{
				// Any other app code is treated as a result. Only 5901 is handled; any other code
				// shows a packet error toast.
				if(rcvTrcode==(short)5901)
				{
					int 	byteOffset = 50;
					// The first body byte is the result. 1 shows success and closes the popup, and
					// 2 shows failure and leaves the popup open with the agree button still
					// visible. Other values do nothing.
					byte 	retCode = bb.get(byteOffset);

					if(retCode==1)
					{
						Toast.makeText(this, context.getString(R.string.popup_alert_agree_ok), Toast.LENGTH_SHORT).show();
						this.finish();
					}
					else if(retCode==2)
					{
						Toast.makeText(this, context.getString(R.string.popup_alert_agree_failed), Toast.LENGTH_SHORT).show();
					}
					else
					{
					}
				}
				else
				{
					Toast.makeText(this, context.getString(R.string.comm_err_packet), Toast.LENGTH_SHORT).show();
				}
			}
			//----
			//결과
			
		}
	}
	//----------
    //onResponse

	//logPopupEvent
	//-------------
	public void logPopupEvent(String message)
	{
		// The cast requires the application context to be a SaferiApplication; each entry is
		// prefixed with "[POPUP]".
		SaferiApplication app = (SaferiApplication)this.getApplicationContext();
		app.writeLog("[POPUP]" + message);
	}
	//-------------
	//logPopupEvent
	
	//finish
	//------
	@Override
	public void finish()
	{       		
		// Every finish() in this class goes through here, including those after starting another
		// activity. finishAndRemoveTask also removes the task from the recents list.
		super.finishAndRemoveTask();
	}
	//------
	//finish
	
	//onClick
	//-------
	@Override
	public void onClick(View v)
	{
		// Buttons are matched by identity against the views looked up by id in the current layout.
		if(v==findViewById(R.id.txt_close))
		{
			finish();
		}
		else if(v==findViewById(R.id.txt_start_app))
		{
			// The next activity starts before finish, and the fade pair set after finish replaces
			// the default transition.
			Intent intent = new Intent(this, IntroActivity.class);
			startActivity(intent);
			finish();
			overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
		}
		else if(v==findViewById(R.id.txt_go_reply))
		{
	        Bundle bundle 	= new Bundle();
	        // Each navigating button passes an AUTOACT action name and an AUTOETC argument in the
	        // extras; for replies AUTOETC is empty.
	        bundle.putString("AUTOACT", "SHOWREPLY");
	        bundle.putString("AUTOETC", "");
			Intent intent = new Intent(this, SeeMoreActivity.class);
	        intent.putExtras(bundle);
			startActivity(intent);
			finish();
			overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
		}
		else if(v==findViewById(R.id.txt_agree_child))
		{
			// No finish here; the popup closes only if onResponse receives result 1.
			sendChildAgreement();
		}
		else if(v==findViewById(R.id.txt_add_admin))
		{
	        Bundle bundle 	= new Bundle();
	        bundle.putString("AUTOACT", "ADDADMIN");
	        // The two values are joined with a comma; for example, "abc" and "123" give "abc,123".
	        // Both are empty strings unless an AGREE intent supplied them.
	        bundle.putString("AUTOETC", adminId+","+adminMin);			
			Intent intent = new Intent(this, ReportActivity.class);
	        intent.putExtras(bundle);
			startActivity(intent);
			finish();
			overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
		}
		else if(v==findViewById(R.id.txt_siren_stop))
		{
			Intent intent = new Intent("com.melbetro.saferi.action.SIRENSTOP");
			// setPackage limits delivery of the stop broadcast to receivers inside this app's own
			// package.
			intent.setPackage(getPackageName());
			sendBroadcast(intent);
		}
		else if(v==findViewById(R.id.txt_music_stop))
		{
			Intent intent = new Intent("com.melbetro.saferi.action.MUSICSTOP");
			intent.setPackage(getPackageName());
			sendBroadcast(intent);
		}
		else if(v==findViewById(R.id.txt_go_alimhis))
		{
	        Bundle bundle 	= new Bundle();
	        bundle.putString("AUTOACT", "SHOWALIMHIS");
	        // targetImei is read only for ALIM intents, the only mode that shows this button.
	        bundle.putString("AUTOETC", targetImei);
			Intent intent = new Intent(this, MonitorActivity.class);
			intent.putExtras(bundle);
			startActivity(intent);
			finish();
			overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
		}
		else
		{
		}
	}		
	//-------
	//onClick
	
	//onNewIntent
	//-----------
	@Override
	protected void onNewIntent(Intent intent) 
	{
	    super.onNewIntent(intent);
	    setIntent(intent);    // 기존 인텐트를 바꿔끼기하기 위해 호출
		// setupFromIntent reads getIntent, so it must run after setIntent; otherwise it would
		// redraw the popup from the older intent's extras.
		setupFromIntent();
	}		
	//-----------
	//onNewIntent
	

	//onDestroy
	//---------
	@Override
	public void onDestroy()
	{
		// Only a positive NOTISEQ cancels a notification. Exceptions from the notification service
		// are ignored, so super.onDestroy is still reached.
		if(notiSeq>0)
		{
			try
			{
				NotificationManager notiManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
				notiManager.cancel(notiSeq);
			}
			catch(Exception ex)
			{
			}
		}
		else
		{
		}
		
	    super.onDestroy();
	}		
	//---------
	//onDestroy
	
	//onCreate
	//--------
    @Override
    protected void onCreate(Bundle savedInstanceState) 
    {
		AppUtils.init();
		
        super.onCreate(savedInstanceState);
        
        // Installs the application's crash handler as the process-wide default for uncaught
        // exceptions on any thread.
        Thread.setDefaultUncaughtExceptionHandler(((SaferiApplication)this.getApplicationContext()).crashHandler);
        
        // A fresh LayoutParams replaces all the window's attributes, leaving only FLAG_DIM_BEHIND
        // at 60 percent dim. The wake and lock-screen flags are therefore added after
        // setAttributes, which would otherwise drop them.
        WindowManager.LayoutParams lpWindow = new WindowManager.LayoutParams();
        
        lpWindow.flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND;
        lpWindow.dimAmount = 0.6f;	//나머지 부분 dim 처리
        
        this.getWindow().setAttributes(lpWindow);
        
        Window window = this.getWindow();
    	window.addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
    	window.addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
    	window.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
    	
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);   //타이틀바 없애기 앞에 선언되어야 한다.

        setContentView(R.layout.activity_popup);
		
		// Must follow setContentView, because setupFromIntent looks up and changes the layout's
		// views.
		setupFromIntent();
    }
	//--------
	//onCreate

	//onKeyDown
	//---------
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) 
	{
		// The back key is consumed, so the popup can be left only through its buttons; other keys
		// get default handling.
		switch(keyCode) 
		{
			case KeyEvent.KEYCODE_BACK:
				return true;
		}
		
		return super.onKeyDown(keyCode, event);
	}	
	//---------
	//onKeyDown
	
	//onConfigurationChanged
	//----------------------
	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
	    // Only passes the change to the superclass; the layout is not reloaded and the popup's
	    // state is kept.
	    super.onConfigurationChanged(newConfig);
	    
	}
	//----------------------
	//onConfigurationChanged
	
}
