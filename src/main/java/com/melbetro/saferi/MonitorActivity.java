/*
 * Shows the monitoring screen. It asks the server for the reporter list of the selected group,
 * parses the binary reply into one card per reporter, and handles the replies to the remove,
 * position, check, siren and music commands it sends. Every request is a zero-filled byte array
 * whose payload starts at offset 50; packetSender.writeHeader fills the header, PacketRequestTask
 * sends it, and the reply comes back to onResponse. While cards are built, missing addresses are
 * looked up on background threads. Their results arrive on handler, fill the address views and are
 * queued by addPendingItem, and after the last lookup of the current build returns,
 * sendPendingItems reports the queue. onStart requests the list on every start, and the reply
 * rebuilds the cards only when header bytes 3 or 4 change, a saved byte is zero, or groups exist
 * and nothing was received.
 */
package com.melbetro.saferi;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Typeface;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import app.device.DeviceInfo;
import app.device.ResponseCallback;

import app.alert.NotificationFactory;

import dialog.CustomDialog;

import com.google.android.flexbox.FlexboxLayout;

import java.nio.ByteBuffer;
import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.Arrays;

/**
 * Implements View.OnClickListener for the fixed buttons wired in onCreate, and ResponseCallback so
 * PacketRequestTask can hand each reply to onResponse. Card buttons get their own anonymous
 * listeners instead.
 */
public class MonitorActivity extends Activity implements View.OnClickListener, ResponseCallback {

    /**
     * Same object as this. Anonymous listeners use it wherever a Context is needed, since inside
     * them this means the listener.
     */
    Context context = this;

    /**
     * Set in onCreate from getApplicationContext. Its key-value store holds the newest position
     * per IMEI, which openTrackMap reads, and it writes the screen's log lines.
     */
    private SaferiApplication app = null;
    /**
     * Constructed with the activity before onCreate runs. Config is loaded in onCreate and again
     * in onStart on every start after the first. A failed first load finishes the activity before
     * any request is sent.
     */
    public ConfigStore config = new ConfigStore(this);
    /**
     * Builds packet headers and carries the language code, app version and build type flag. Its
     * app info is loaded once in onCreate.
     */
    public DeviceInfo packetSender = new DeviceInfo(this);
    private Toast toast;
    /**
     * Created in onCreate on the main looper. Message 0 ends the back-press window and message 10
     * delivers one address lookup. It stays null if onCreate returns early.
     */
    private Handler handler = null;
    /**
     * Holds the dialog most recently built, so that dialog's button listeners can dismiss it. Each
     * new dialog replaces the reference.
     */
    public CustomDialog dialog = null;
    /**
     * Bytes 3 and 4 of the last list reply. onResponse rebuilds the cards when either differs from
     * the new reply or is still 0, and the reload buttons reset both to 0 to force a rebuild.
     */
    public byte lastHeaderByte3 = 0; public byte lastHeaderByte4 = 0;
    /**
     * True for two seconds after a first back press, while a second press closes the screen.
     */
    private boolean backPressed = false;

    /**
     * One button per line of the group list, with index 0 being the all-groups entry. Null when
     * config.groupList is empty.
     */
    TextView[] groupButtons = null;
    /**
     * Indexed by card position. The 300 slots also cap how many cards one reply can build.
     */
    TextView[] addrViews = new TextView[300];
    FlexboxLayout[] submenus = new FlexboxLayout[300];

    /**
     * Number of cards made by the last rebuild. It is lowered when the reply ends inside a record,
     * and it bounds the submenu-closing loop.
     */
    int recordCount = 0;
    /**
     * The card whose submenu is open. Both values must match during a rebuild for that card to be
     * reopened. An empty string and -1 mean none is open.
     */
    String expandedImei = ""; int expandedIndex = -1;
    /**
     * Lets only the first non-empty lookup log of this activity instance reach
     * AppUtils.reportError.
     */
    boolean errorLogged = false;
    /**
     * Lookups started by the current build and not yet answered. When it returns to 0 with entries
     * queued, the queue is sent.
     */
    short pendingGeoCount = 0;
    /**
     * Number of valid entries in the parallel entry arrays below.
     */
    short pendingEntryCount = 0;
    /** Counts card builds. A lookup's result is used only while the build that started it is current. */
    int geoBuild = 0;
    /**
     * Parallel arrays forming the address queue. Entry i is entryLongitudes[i], entryLatitudes[i],
     * entryTypes[i], entryFlags[i], entryLengths[i] and entryTexts[i], valid for i below
     * pendingEntryCount.
     */
    int[] entryLongitudes = new int[300];
    int[] entryLatitudes = new int[300];
    byte[] entryTypes = new byte[300];
    byte[] entryFlags = new byte[300];
    short[] entryLengths = new short[300];
    String[] entryTexts = new String[300];
    /**
     * Counts onStart calls. A count of 1 skips the config reload already done in onCreate, and the
     * review prompt needs a count above 3.
     */
    byte startCount = 0;
    /**
     * Set by any rebuild that finds a recent, accurate received position. It is never cleared in
     * this class and is required for the review prompt.
     */
    boolean recentPositionSeen = false;
    /**
     * Epoch seconds of the last list request actually sent, compared by the 5-second throttle in
     * reloadList.
     */
    long lastRequestTime = 0;

    /**
     * Filled from the AUTOACT and AUTOETC extras. When autoAction is SHOWALIMHIS and autoEtc
     * equals a card's IMEI, that card's alert history opens once the list is built.
     */
    String autoAction = "";
    String autoEtc = "";
    /**
     * Set in onCreate from a package check. When false, every card hides its talk button.
     */
    boolean kakaoInstalled = false;
    
    /**
     * Copied from the more button's tag when its popup opens, so the popup's dialog buttons act on
     * that card even after another card is touched.
     */
    String selectedAdminSeq = "";
    String selectedImei = "";
    String selectedMin = "";
    String selectedPosTime = "";
    /**
     * Target and mode read by sendSirenRequest. onResponse picks the siren reply dialog from
     * sirenMode, and that dialog's stop button sets the mode to 2 before sending again.
     */
    int sirenAdminSeq = 0;
    String sirenImei = "";
    byte sirenMode = 0;
    /**
     * Target and mode read by sendMusicRequest, used in the same way as the siren fields.
     */
    int musicAdminSeq = 0;
    String musicImei = "";
    byte musicMode = 0;

    /**
     * Clamps the length to the bytes left after offset and decodes with the platform default
     * charset. For a 60-byte array, offset 54 and length 20 it decodes 6 bytes. A length of 0 or
     * less, a negative offset, or an offset at or past the end gives an empty string.
     */
    private static String readPacketString(byte[] data, int offset, int length)
    {
        int len = Math.min(length, data.length - offset);
        if(offset < 0 || len <= 0) return "";
        return new String(data, offset, len);
    }

    /**
     * Queues one looked-up address for sendPendingItems. The longitude goes into entryLongitudes
     * and the latitude into entryLatitudes. Returns the queue size after the call.
     */
    public int addPendingItem(int longitude, int latitude, String address, byte mode)
    {
       boolean found = false;

       // Apostrophes become spaces before the length is measured, so entryLengths matches the
       // stored text.
       address = address.replace('\'', ' ');

       // Coordinates act as the key. A second address for a point already queued is dropped, and
       // the first address stays.
       for(int i = 0; i < pendingEntryCount; i++)
           if(longitude == entryLongitudes[i] && latitude == entryLatitudes[i])
           {
               found = true; break;
           }

       if(found == false)
       {
           entryLongitudes[pendingEntryCount] = longitude;
           entryLatitudes[pendingEntryCount] = latitude;
           entryTypes[pendingEntryCount] = mode;
           // Flag 9 is written for every queued entry.
           entryFlags[pendingEntryCount] = 9;
           // Byte count in the platform default charset, which is the same encoding
           // sendPendingItems uses to write the text, so the packet size computed there fits.
           entryLengths[pendingEntryCount] = (short)address.getBytes().length;
           entryTexts[pendingEntryCount] = address;

           pendingEntryCount++;
       }

       return pendingEntryCount;
    }

    /**
     * Requests the reporter list for the current group. When throttle is set and the last request
     * was under 5 seconds ago, no packet is sent. ProgressTask still runs if showProgress is
     * set.
     */
    public void reloadList(boolean throttle, boolean showProgress)
    {
        // Seconds since the epoch. lastRequestTime starts at 0, so the first call always sends.
        // With throttle set, a request at 1000 seconds followed by one at 1003 drops the second,
        // since 3 < 5.
        Long timestamp = System.currentTimeMillis()/1000;
        
        // ignore repeated requests within 5 seconds
        if(throttle == true && timestamp - lastRequestTime < 5) {
            if(showProgress) new ProgressTask(this).execute();
            return;
        }
        
        // Only requests that are actually sent move the throttle window.
        lastRequestTime = timestamp;
        
        // 108 bytes in total: loginSeq at 50 and groupSeq at 54, with the rest up to 108 left
        // zero.
        byte[] packet = new byte[108]; Arrays.fill(packet, (byte)0);
        ByteBuffer packetPos = ByteBuffer.wrap(packet); packetPos.position(50);
        packetPos.putInt(config.loginSeq);
        // Without groups, the request always asks for group 0, whatever seq is stored.
        if(config.groupList.equals("")) config.groupSeq = 0;
        packetPos.putInt(config.groupSeq);
        // Total size 108 and command 3105, the command whose reply onResponse turns into cards.
        packetSender.writeHeader(config, packet, (short)108, (short)3105, (byte)0);

        (new PacketRequestTask(this, this, true, config, packetSender, packet, config.minNo, true)).execute();
    }

    /**
     * Receives every reply from PacketRequestTask. A negative ret is shown and logged. Otherwise
     * error and message-box replies are handled first, then replies to the remove, position,
     * check, siren and music commands open a dialog, and only a 3105 list reply reaches the card
     * builder and the review check.
     */
    @Override
    public void onResponse(int ret, byte[] datainput, String errmsg) {
        // A negative ret means no reply to parse. The code and the text go into both the toast and
        // the log.
        if(ret < 0) {
            String errmsg2 = String.format(getString(R.string.comm_err_comm_normal)+"\n[ERR(%d) %s]", ret, errmsg);
            Toast.makeText(this, errmsg2, Toast.LENGTH_LONG).show();
            logMessage(errmsg2);
            return;
        }

        // Only absolute gets are used, so the buffer position never moves. ByteBuffer's default
        // big-endian order applies to every multi-byte field.
        ByteBuffer packetPos = ByteBuffer.wrap(datainput);

        // reply header: command id at offset 9, reply type at offset 49
        short cmdid = packetPos.getShort(9);
        byte replytype = packetPos.get(49);

        // 69: error reply, 73: message box reply
        if(replytype == 69 || replytype == 73)
        {
            // Error layout: a short code at 50, a short text length at 52, and the text from 54.
            short errorcode = packetPos.getShort(50);
            short length = packetPos.getShort(52);
            String errormsg = readPacketString(datainput, 54, length).trim();

            if(replytype == 69) {
                String errormsg2 = errormsg + "["+errorcode+"]";
                Toast.makeText(context, errormsg2, Toast.LENGTH_LONG).show();
                logMessage(errormsg2);

                if(errorcode == -601) { //Duplicate login --> logout
                    // These extras make LoginActivity run its logout mode with type 10 and code 2.
                    // This screen then closes without animation.
                    Bundle b = new Bundle(); b.putString("ACTMODE", "LOGOUT"); b.putByte("LOGOUTTYPE", (byte)10); b.putByte("LOGOUTCODE", (byte)2);
                    startActivity((new Intent(context, LoginActivity.class)).putExtras(b));
                    overridePendingTransition(0, 0);
                    finish();
                }
            } else
                AppUtils.showMessage(context, errormsg, false);
            return;
        }

        // Reply to sendRemoveRequest, with the result byte at 50. A value of 1 shows the ok text
        // and 2 the fail text; any other value shows an empty message.
        if(cmdid == 2200)
        {
            byte retcode = packetPos.get(50);

            String diagmsg = "";
            if(retcode == 1)
                diagmsg = getString(R.string.monitor_diag_remove_res_content_ok);
            else if(retcode == 2)
                diagmsg = getString(R.string.monitor_diag_remove_res_content_fail);

            dialog = new CustomDialog(this);
            dialog.setTitle(getString(R.string.monitor_diag_remove_res_title));
            dialog.setMessage(diagmsg);
            dialog.setPositiveButton(getString(R.string.monitor_diag_confirm), new View.OnClickListener() {
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });
            dialog.show();

            // After a successful removal the list is requested again at once, without the throttle
            // and with progress shown.
            if(retcode == 1) reloadList(false, true);
            return;
        }
        else if(cmdid == 4200)
        {
            // Reply to sendPositionRequest. Result 2 shows the server's own text, read as a short
            // length at 51 and text from 53.
            byte retcode = packetPos.get(50); 
            String msg = "";
            if(retcode == 1)
                msg = getString(R.string.monitor_diag_reqpos_res_content_ok);
            else if(retcode == 2) {
                short length = packetPos.getShort(51);
                msg = readPacketString(datainput, 53, length).trim();
            }

            dialog = new CustomDialog(this);
            dialog.setTitle(getString(R.string.monitor_diag_reqpos_res_title)); 
            dialog.setMessage(msg);
            dialog.setPositiveButton(getString(R.string.monitor_diag_confirm), new View.OnClickListener() {
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });
            dialog.show();
            return;
        }
        else if(cmdid == 4300)
        {
            // Reply to sendCheckRequest, laid out the same as the 4200 reply.
            byte retcode = packetPos.get(50);
            String msg = "";
            if(retcode == 1)
                msg = getString(R.string.monitor_diag_check_res_content_ok);
            else if(retcode == 2) {
                short length = packetPos.getShort(51);
                msg = readPacketString(datainput, 53, length).trim();
            }

            dialog = new CustomDialog(this);
            dialog.setTitle(getString(R.string.monitor_diag_check_res_title));
            dialog.setMessage(msg);
            dialog.setPositiveButton(getString(R.string.monitor_diag_confirm), new View.OnClickListener() {
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });
            dialog.show();
            return;
        }
        else if(cmdid == 4400)
        {
            // Reply to sendSirenRequest. The dialog depends on sirenMode as it is now, not on
            // anything in the reply. Result values other than 1 and 2 fall through to the 3105
            // test below, which returns.
            byte retcode = packetPos.get(50);
            
            if(retcode == 1) {
                dialog = new CustomDialog(this);
                dialog.setTitle(getString(R.string.monitor_diag_siren_res_title));
                
                byte mode = sirenMode;
                // Mode 1 offers a stop button. It sets the mode to 2 and sends the same request
                // again, and that reply then shows the second text.
                if(mode == 1) {
                    dialog.setMessage(getString(R.string.monitor_diag_siren_res_content_ok));
                    dialog.setNegativeButton(getString(R.string.monitor_diag_siren_res_btn_stop), 
                            new View.OnClickListener() {
                                public void onClick(View v) {
                                    dialog.dismiss();
                                    sirenMode = 2;
                                    sendSirenRequest();
                                }
                            });
                }
                else if(mode == 2) {
                    dialog.setMessage(getString(R.string.monitor_diag_siren_res_content_ok2));
                }
                
                dialog.setPositiveButton(getString(R.string.comm_diag_ok), new View.OnClickListener() {
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });
                dialog.show();
                return;
            }
            else if(retcode == 2) {
                short length = packetPos.getShort(51);
                String msg2 = readPacketString(datainput, 53, length).trim();
                
                dialog = new CustomDialog(this);
                dialog.setTitle(getString(R.string.monitor_diag_siren_res_title)); 
                dialog.setMessage(msg2);
                dialog.setPositiveButton(getString(R.string.monitor_diag_confirm), new View.OnClickListener() {
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });
                dialog.show();
                return;
            }
        }
        else if(cmdid == 4500)
        {
            // Reply to sendMusicRequest, handled like the siren reply but driven by musicMode.
            // Mode 2 and the stop button reuse the siren strings.
            byte retcode = packetPos.get(50);
            
            if(retcode == 1) {
                dialog = new CustomDialog(this);
                dialog.setTitle(getString(R.string.monitor_diag_music_res_title));
                
                byte mode = musicMode;
                if(mode == 1) {
                    dialog.setMessage(getString(R.string.monitor_diag_music_res_content_ok));
                    dialog.setNegativeButton(getString(R.string.monitor_diag_siren_res_btn_stop), 
                            new View.OnClickListener() {
                                public void onClick(View v) {
                                    dialog.dismiss();
                                    musicMode = 2;
                                    sendMusicRequest();
                                }
                            });
                }
                else if(mode == 2) {
                    dialog.setMessage(getString(R.string.monitor_diag_siren_res_content_ok2));
                }
                
                dialog.setPositiveButton(getString(R.string.comm_diag_ok), new View.OnClickListener() {
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });
                dialog.show();
                return;
            }
            else if(retcode == 2) {
                short length = packetPos.getShort(51);
                String msg2 = readPacketString(datainput, 53, length).trim();
                
                dialog = new CustomDialog(this);
                dialog.setTitle(getString(R.string.monitor_diag_music_res_title)); 
                dialog.setMessage(msg2);
                dialog.setPositiveButton(getString(R.string.monitor_diag_confirm), new View.OnClickListener() {
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });
                dialog.show();
                return;
            }
        }

        // Every reply other than the list reply ends here.
        if(cmdid != 3105)
            return;

        // List reply: result byte at 50 and a 50-byte field at 51, neither of which is used below.
        // The record counts are at 101 and 102, and records start at 103.
        byte resultcode = packetPos.get(50);
        String adminseq = new String(datainput, 51, 50);

        // number of received and sent records
        int recvcount = packetPos.get(101) & 0xFF;
        int sendcount = packetPos.get(102) & 0xFF;
        // Received and sent records are built in one pass, capped at the 300 view slots. For 250
        // received and 100 sent, count is 300 and the last 50 sent records are not built.
        int count = Math.min(recvcount + sendcount, Math.min(addrViews.length, submenus.length));
        recordCount = count;
        LinearLayout recvcontainer = (LinearLayout)findViewById(R.id.recvcontainer);
        LinearLayout sendcontainer = (LinearLayout)findViewById(R.id.sendcontainer);

        LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        long currentTime = System.currentTimeMillis();
        Date currDate = new Date(currentTime);
        // Current time in epoch seconds, the unit of the record times it is compared with.
        int currTimestamp = (int)(currDate.getTime()/1000);

        // With groups set, a reply with no received records always rebuilds, so the empty-state
        // help replaces any old cards.
        boolean reloadRequired = (!config.groupList.equals("") && recvcount == 0);

        // rebuild the list when header bytes 3 and 4 changed
        if(lastHeaderByte3 == 0 || lastHeaderByte4 == 0 ||
                lastHeaderByte3 != datainput[3] || lastHeaderByte4 != datainput[4])
            reloadRequired = true;
        // Saved after the test, so the next reply is compared with this one.
        lastHeaderByte3 = datainput[3];
        lastHeaderByte4 = datainput[4];

        // Without a rebuild the existing cards stay as they are, and only the review check below
        // runs.
        if(reloadRequired == true)
        {
            recvcontainer.removeAllViewsInLayout();
            sendcontainer.removeAllViewsInLayout();

            // Clears the address queue from the previous build and drops the results of lookups
            // started by the old cards, which would otherwise land on the new cards and be sent
            // together with the new ones.
            resetState();
            View linear_floating = findViewById(R.id.linear_floating);

            // The floating controls appear from three cards upward.
            if(count >= 3)
                linear_floating.setVisibility(View.VISIBLE);
            else
                linear_floating.setVisibility(View.GONE);

            View linear_msg = findViewById(R.id.linear_msg);

            // With no received records, help text replaces the received list. Group 0 gets the two
            // help lines; any chosen group gets the third help text alone, padded with blank
            // lines.
            if(recvcount == 0)
            {
                linear_msg.setVisibility(View.VISIBLE);
                findViewById(R.id.recvcontainer).setVisibility(View.GONE);

                if(config.groupSeq == 0) {
                    ((TextView)findViewById(R.id.txt_msg1)).setText(R.string.monitor_txt_help1);
                    ((TextView)findViewById(R.id.txt_msg2)).setText(R.string.monitor_txt_help2);
                }
                else {
                    ((TextView)findViewById(R.id.txt_msg1)).setText("\n\n"+getString(R.string.monitor_txt_help3));
                    ((TextView)findViewById(R.id.txt_msg2)).setText("\n\n");
                }
            }
            else
            {
                linear_msg.setVisibility(View.GONE);
                findViewById(R.id.recvcontainer).setVisibility(View.VISIBLE);
            }

            View sendcontainer2 = findViewById(R.id.sendcontainer);
            // The sent list is shown only when at least one sent record exists.
            if(sendcount > 0)
                sendcontainer2.setVisibility(View.VISIBLE);
            else
                sendcontainer2.setVisibility(View.GONE);

            // Each record is 218 fixed bytes followed by addrlen address bytes.
            int offset = 103;

            for(int i = 0; i < count; i++)
            {
                LinearLayout linear_data;

                // When a record's fixed part would run past the reply, the build stops and
                // recordCount becomes the number of cards already made.
                if(offset + 218 > datainput.length) {
                    recordCount = i;
                    break;
                }

                // Fixed record layout, with offsets from the record start: name 50 bytes at 0,
                // admin seq at 50, type at 54, IMEI 15 bytes at 55, number as a long at 70,
                // receiver name 50 bytes at 78, registration and position times at 128 and 132, x
                // and y at 136 and 140, and state bytes up to 213.
                String storedusername = new String(datainput, offset, 50).trim();
                int adminseq2 = packetPos.getInt(offset+50);
                int reportertype = packetPos.get(offset+54);
                String imei = new String(datainput, offset+55, 15).trim();
                long min = packetPos.getLong(offset+70);
                String recvusername = new String(datainput, offset+78, 50).trim();
                int regtime = packetPos.getInt(offset+128);
                int postime = packetPos.getInt(offset+132);
                int r_posx = packetPos.getInt(offset+136);
                int r_posy = packetPos.getInt(offset+140);
                short altitude = packetPos.getShort(offset+144);
                short speed = packetPos.getShort(offset+146);
                byte r_postype = packetPos.get(offset+148);
                int accuracy = AppUtils.toUnsigned(packetPos.getShort(offset+149));
                byte repstate = packetPos.get(offset+151);
                int statetime = packetPos.getInt(offset+152);
                byte gpsstate = packetPos.get(offset+156);
                byte netstate = packetPos.get(offset+157);
                byte wifistate = packetPos.get(offset+158);
                byte datastate = packetPos.get(offset+159);
                byte batterypercent = packetPos.get(offset+160);
                byte battsave = packetPos.get(offset+161);
                byte warnflag = packetPos.get(offset+162);
                byte deepsleep = packetPos.get(offset+163);
                byte fakegps = packetPos.get(offset+164);
                byte charging = packetPos.get(offset+165);
                byte phonemode = packetPos.get(offset+166);
                byte r_debugmode = packetPos.get(offset+167);
                String modelname = new String(datainput, offset+168, 30).trim();
                int periodstart = packetPos.getInt(offset+198);
                int periodend = packetPos.getInt(offset+202);
                byte screenon = packetPos.get(offset+206);
                int repinterval = AppUtils.toUnsigned(packetPos.get(offset+207));
                int groupseq = packetPos.getInt(offset+208);
                byte allowpos = packetPos.get(offset+212);
                byte debugvalue = packetPos.get(offset+213);
                packetPos.get(offset+214);
                packetPos.get(offset+215);
                packetPos.get(offset+216);
                
                // The address length is a single unsigned byte, so it is at most 255.
                // readPacketString clamps it if the reply ends sooner.
                int addrlen = AppUtils.toUnsigned(packetPos.get(offset+217));
                String r_address = "";
                if(addrlen > 0)
                    r_address = readPacketString(datainput, offset+218, addrlen).trim();

                // Records before recvcount are received ones and use the first layout. The rest are
                // sent ones and use the second layout.
                if(i < recvcount) //receive
                {
                    linear_data = (LinearLayout)inflater.inflate(R.layout.activity_monitor_linear_data, null);
                }
                else // the rest, send
                {
                    linear_data = (LinearLayout)inflater.inflate(R.layout.activity_monitor_linear_data2, null);
                }

                // A card counts as expired when it has a positive state time and its state is
                // anything but 5. Expired cards are greyed throughout the rest of the build.
                boolean dataexpired = false;
                if(repstate != 5 && statetime > 0)
                    dataexpired = true;

                // Map key of seven comma-joined fields: index, time, x, y, position type, accuracy
                // and battery. openMapFromTag parses it back.
                String linearkey = String.format("%d,%d,%d,%d,%d,%d,%d", i, postime,
                        r_posx, r_posy, r_postype, accuracy, batterypercent);
                View v = linear_data.findViewById(R.id.linear_pic);
                v.setTag(linearkey);
                v.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        String[] linearinfo = ((String)v.getTag()).split(",");
                        // Rejoins the seven split fields, which gives the same string as the tag
                        // itself.
                        openMapFromTag(linearinfo[0]+","+linearinfo[1]+","+linearinfo[2]+","+
                                linearinfo[3]+","+linearinfo[4]+","+linearinfo[5]+","+linearinfo[6]);
                    }
                });

                // With a positive state time, an unexpired card must have state 5, which has no
                // case, so the layout default stays. The state cases are reached only with a
                // negative state time. Expired cards get the off drawable, and a zero state time
                // gets the normal one.
                if(statetime != 0)
                {
                    int bgid = 0;
                    if(dataexpired == false)
                    {
                        switch(repstate)
                        {
                            case 1: bgid = R.drawable.monitor_linear_pic_bg_stop; break;
                            case 2: bgid = R.drawable.monitor_linear_pic_bg_off; break;
                            case 3: bgid = R.drawable.monitor_linear_pic_bg_expire; break;
                            case 4: bgid = R.drawable.monitor_linear_pic_bg_remove; break;
                            case 6: bgid = R.drawable.monitor_linear_pic_bg_off; break;
                        }
                    }
                    else
                        bgid = R.drawable.monitor_linear_pic_bg_off;
                    if(bgid != 0) v.setBackgroundResource(bgid);
                }
                else
                    v.setBackgroundResource(R.drawable.monitor_linear_pic_bg_normal);

                // Sent cards keep the stored name and, for types above 1, append type minus 1:
                // type 3 appends "(+2" plus the unit text. Received cards use the receiver's name,
                // or the formatted number when that name is empty.
                if(i >= recvcount) {
                    if(reportertype > 1)
                        storedusername += String.format("(+%d%s)", reportertype-1, getString(R.string.monitor_txt_myung));
                }
                else {
                    storedusername = recvusername;
                    if(storedusername.equals("")) storedusername = AppUtils.formatPhoneNumber(context, config.countryCode, min, true);
                }

                v = linear_data.findViewById(R.id.txt_nickname);
                ((TextView)v).setText(AppUtils.fromHtml(storedusername));
                if(dataexpired == true) {
                    int color = Color.parseColor("#B4B4B4");
                    ((TextView)v).setTextColor(color);
                }

                String storedmin = AppUtils.formatPhoneNumber(context, config.countryCode, min, true);
                // When the name is already the formatted number, the second line shows the phone
                // model instead of repeating it.
                if(storedusername.equals(storedmin))
                    storedmin = modelname;
                v = linear_data.findViewById(R.id.txt_min);
                ((TextView)v).setText(AppUtils.fromHtml(storedmin));
                if(dataexpired == true) {
                    int color = Color.parseColor("#B4B4B4");
                    ((TextView)v).setTextColor(color);
                }
                if(i == recvcount) { //first send record
                   ((TextView)v).setVisibility(View.GONE);
                } 

                v = linear_data.findViewById(R.id.txt_interv);
                ((TextView)v).setText(String.format(getString(R.string.monitor_txt_interv), repinterval));
                if(dataexpired == true) {
                    int color = Color.parseColor("#7F7F7F");
                    ((TextView)v).setTextColor(color);
                }

                v = linear_data.findViewById(R.id.txt_group);
                // The group line is shown only on received cards, and only when groups exist.
                if(config.groupList.equals("") || i >= recvcount)
                    v.setVisibility(View.GONE);
                else {
                    ((TextView)v).setText(String.format("%s: %s", getString(R.string.monitor_txt_group), config.getGroupName(groupseq)));
                    if(dataexpired == true) {
                        int color = Color.parseColor("#7F7F7F");
                        ((TextView)v).setTextColor(color);
                    }
                }

                v = linear_data.findViewById(R.id.txt_state);
                // The state line is shown only for states 1, 2, 3, 4 and 6 with a nonzero state
                // time. Characters 4 to 11 of the time string become month/day hour:minute, so
                // AppUtils.toDateTimeString must return at least 12 characters.
                if(statetime != 0)
                {
                    String strtime = AppUtils.toDateTimeString(statetime);
                    String statetext = "";
                    switch(repstate)
                    {
                        case 1: statetext = String.format("<font color='#e35f54'>%s %s/%s %s:%s</font>", getString(R.string.monitor_txt_state_stop), strtime.substring(4,6), strtime.substring(6,8), strtime.substring(8,10), strtime.substring(10,12)); break;
                        case 2: statetext = String.format("<font color='#5e5e5e'>%s %s/%s %s:%s</font>", getString(R.string.monitor_txt_state_shutdown), strtime.substring(4,6), strtime.substring(6,8), strtime.substring(8,10), strtime.substring(10,12)); break;
                        case 3: statetext = String.format("<font color='#008aed'>%s %s/%s %s:%s</font>", getString(R.string.monitor_txt_state_expire), strtime.substring(4,6), strtime.substring(6,8), strtime.substring(8,10), strtime.substring(10,12)); break;
                        case 4: statetext = String.format("<font color='#282828'>%s %s/%s %s:%s</font>", getString(R.string.monitor_txt_state_remove), strtime.substring(4,6), strtime.substring(6,8), strtime.substring(8,10), strtime.substring(10,12)); break;
                        case 6: statetext = String.format("<font color='#e35f54'>%s %s/%s %s:%s</font>", getString(R.string.monitor_txt_state_change), strtime.substring(4,6), strtime.substring(6,8), strtime.substring(8,10), strtime.substring(10,12)); break;
                    }
                    if(!statetext.equals("")) {
                        v.setVisibility(View.VISIBLE);
                        ((TextView)v).setText(AppUtils.fromHtml(statetext));
                    }
                }
                if(dataexpired == true) {
                    int color = Color.parseColor("#7F7F7F");
                    ((TextView)v).setTextColor(color);
                }

                // The extend button is shown only for state 3. It opens payment for this card's
                // IMEI and number together with the login's own IMEI, number, country, server and
                // language.
                String expkey = String.format("%s,%d", imei, min);
                v = linear_data.findViewById(R.id.txt_btn_extend);
                v.setTag(expkey);
                v.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        String[] expinfo = ((String)v.getTag()).split(",");
                        AppUtils.openPayment(context, config.payType, config.imei, config.minNo, expinfo[0], Long.parseLong(expinfo[1]), config.countryCode, config.serverIp, packetSender.languageCode);
                    }
                });
                if(repstate == 3)
                   v.setVisibility(View.VISIBLE);

                String postimestr = AppUtils.toDateTimeString(postime);
                // The label says receive or send by card type. The elapsed-time text is red unless
                // the card is expired.
                String timelabel = getString((i < recvcount)?R.string.monitor_txt_receive_time:R.string.monitor_txt_send_time);
                String statusstring;
                if(dataexpired == true)
                    statusstring = String.format("%s: %s/%s %s:%s %s", timelabel, postimestr.substring(4,6), postimestr.substring(6,8), postimestr.substring(8,10), postimestr.substring(10,12), AppUtils.formatElapsed(this, postime, currTimestamp));
                else
                    statusstring = String.format("%s: %s/%s %s:%s <font color='#FF2340'>%s</font>", timelabel, postimestr.substring(4,6), postimestr.substring(6,8), postimestr.substring(8,10), postimestr.substring(10,12), AppUtils.formatElapsed(this, postime, currTimestamp));
                v = linear_data.findViewById(R.id.txt_time);
                ((TextView)v).setText(AppUtils.fromHtml(statusstring));
                if(dataexpired == true) {
                    int color = Color.parseColor("#7F7F7F");
                    ((TextView)v).setTextColor(color);
                }

                // show the stay duration when it exceeds the report interval
                if(repstate == 5 && statetime > 0)
                {
                    int stayseconds = postime-statetime;
                    if((stayseconds/60) > repinterval+2)
                    {
                        // Splits the stay into hours and minutes. 5400 seconds gives 5400/3600 = 1
                        // and (5400 - 3600)/60 = 30, so "01:30". With an interval of 10 it is
                        // shown, because 90 minutes > 12.
                        String dwelling = String.format("%02d:%02d", stayseconds/3600, (stayseconds-(3600*(stayseconds/3600)))/60);
                        v = linear_data.findViewById(R.id.txt_stay);
                        ((TextView)v).setText(dwelling);
                        v.setVisibility(View.VISIBLE);
                    }
                }

                // A server address is kept unless debug mode is on, and its spaces become no-break
                // spaces so the line does not wrap inside it. Otherwise the card shows coordinates
                // stored in millionths of a degree, so 126978000 shows as 126.978.
                if(!r_address.equals("") && !config.debugYn.equals("Y"))
                {
                    r_address = r_address.replace(" ", "\u00A0");

                   if(accuracy > 250)
                       r_address += getString(R.string.monitor_txt_addr_near);
                }
                else
                    r_address = getString(R.string.monitor_txt_longitude)+":"+r_posx/1E06+"  "+getString(R.string.monitor_txt_latitude)+":"+r_posy/1E06;
                v = linear_data.findViewById(R.id.txt_addr);
                ((TextView)v).setText(r_address);
                if(dataexpired == true) {
                    int color = Color.parseColor("#7F7F7F");
                    ((TextView)v).setTextColor(color);
                }
                // Kept so lookup results can replace the text and openMapFromTag can read the
                // address currently shown.
                addrViews[i] = (TextView)v;

                // no address yet: look it up in the background
                if(r_address.contains(getString(R.string.monitor_txt_longitude)+":"))
                {
                    int engine;
                    // Lookup engine: 1 by default. For language ko with coordinates accepted by
                    // AppUtils.isInKorea, it is 2 when useKakaoAddr is Y and 3 otherwise. In debug
                    // mode a coordinate card always triggers a lookup, even when the reply carried
                    // an address.
                    if(packetSender.languageCode.equals("ko") && AppUtils.isInKorea(r_posx, r_posy))
                        engine = (config.useKakaoAddr.equals("Y"))?2:3;
                    else
                        engine = 1;

                    // Counted before the thread starts. Results are handled on handler's looper,
                    // the same thread as this loop, so the counter is only changed on one thread.
                    pendingGeoCount++;
                    // Captured per card. A result from a lookup whose build has been replaced
                    // never reaches handler, so it also never decrements the counter that
                    // resetState already set to 0.
                    final int build = geoBuild;
                    (new AddressThread(context, new Handler(handler.getLooper()) {
                        public void handleMessage(Message msg) { if(build == geoBuild) handler.dispatchMessage(msg); }
                    }, (byte)engine, i, r_posx, r_posy, accuracy)).start();
                }

                v = linear_data.findViewById(R.id.txt_postype);
                // Position types 1, 6 and 9 show GPS with the converted speed, 2, 4 and 7 show
                // WIFI, and 3, 5 and 8 show NETWORK. Any other value leaves the layout default.
                // Expired cards then switch to white text on grey.
                if((r_postype == 1)||(r_postype == 6)||(r_postype == 9))
                {
                    ((TextView)v).setText(String.format("GPS  %dkm", AppUtils.convertSpeed(speed)));
                    ((TextView)v).setTextColor(Color.parseColor("#2745DC"));

                    v.setBackgroundResource(R.drawable.monitor_txt_postype_bg_gps);
                }
                else if((r_postype == 2)||(r_postype == 4)||(r_postype == 7))
                {
                    ((TextView)v).setText("WIFI");
                    ((TextView)v).setTextColor(Color.parseColor("#FFA425"));
                    v.setBackgroundResource(R.drawable.monitor_txt_postype_bg_wifi);
                }
                else if((r_postype == 3)||(r_postype == 5)||(r_postype == 8))
                {
                    ((TextView)v).setText("NETWORK");
                    ((TextView)v).setTextColor(Color.parseColor("#FF2430"));
                    v.setBackgroundResource(R.drawable.monitor_txt_postype_bg_network);
                }
                if(dataexpired == true) {
                    ((TextView)v).setTextColor(Color.WHITE);
                    v.setBackgroundResource(R.drawable.monitor_txt_postype_bg_gray);
                }

                String accrangestr = "";
                // Accuracy divided by 10 is shown in metres below 10000, so 1234 shows 123m. From
                // 10000 upward it is divided by 10000 with one decimal, so 25000 shows 2.5km.
                if(accuracy < 10000)
                    accrangestr = getString(R.string.monitor_txt_range)+":"+(accuracy/10)+"m";
                else
                    accrangestr = getString(R.string.monitor_txt_range)+":"+String.format("%.1f", accuracy/10000f)+"km";

                if(charging == 1)
                    accrangestr += " / "+getString(R.string.monitor_txt_batt)+":"+batterypercent+"%";
                else
                    accrangestr += " / "+getString(R.string.monitor_txt_batt)+":"+batterypercent+"%";
                // The debug value is appended only when it is positive and debug mode is on.
                if(debugvalue > 0 && config.debugYn.equals("Y"))
                    accrangestr += " ("+debugvalue+")";
                v = linear_data.findViewById(R.id.txt_acc_batt);
                ((TextView)v).setText(accrangestr);
                if(dataexpired == true) {
                    int color = Color.parseColor("#7F7F7F");
                    ((TextView)v).setTextColor(color);
                }

                // The setup button opens ReporterActivity with IMEI, number and admin seq, all
                // passed as strings.
                String setupkey = String.format("%s,%d,%d", imei, min, adminseq2);
                View v1 = linear_data.findViewById(R.id.linear_btn_setup);
                v1.setTag(setupkey);
                v1.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        String[] setupinfo = ((String)v.getTag()).split(",");

                        Bundle b = new Bundle();
                        b.putString("IMEI", setupinfo[0]);
                        b.putString("MIN", setupinfo[1]);
                        b.putString("ADMINSEQ", setupinfo[2]);
                        Intent intent = new Intent(MonitorActivity.this, ReporterActivity.class);
                        intent.putExtras(b);
                        startActivity(intent);
                        overridePendingTransition(0, 0);
                    }
                });

                // The fourth field is the unformatted time string from AppUtils.toDateTimeString.
                // The error report later puts it into its hint exactly as stored.
                String morekey = String.format("%s,%d,%d,%s", imei, min, adminseq2, postimestr);
                View v2 = linear_data.findViewById(R.id.img_btn_more);
                v2.setTag(morekey);
                v2.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        String[] moreinfo = ((String)v.getTag()).split(",");
                        selectedImei = moreinfo[0]; selectedMin = moreinfo[1];
                        selectedAdminSeq = moreinfo[2]; selectedPosTime = moreinfo[3];

                        // The popup is themed through a ContextThemeWrapper, so its style comes
                        // from R.style.PopupMenu rather than the activity theme.
                        Context wrapper = new ContextThemeWrapper(context, R.style.PopupMenu);
                        PopupMenu popup = new PopupMenu(wrapper, v);
                        Menu menu = popup.getMenu();
                        popup.getMenuInflater().inflate(R.menu.monitor_popup, menu);
                        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener(){
                            public boolean onMenuItemClick(MenuItem item){
                                CustomDialog diag;
                                String button;
                                View.OnClickListener click;

                                int itemId = item.getItemId();
                                // Remove asks for confirmation first. Delete then sends command
                                // 2200 for the selected card, and its reply reaches onResponse.
                                if(itemId == R.id.remove) {
                                    diag = dialog = new CustomDialog(MonitorActivity.this);
                                    diag.setTitle(getString(R.string.monitor_diag_remove_req_title));
                                    diag.setMessage(getString(R.string.monitor_diag_remove_req_content));
                                    diag.setNeutralButton(getString(R.string.monitor_diag_cancel), new View.OnClickListener() {
                                        public void onClick(View v) {
                                            dialog.dismiss();
                                        }
                                    });
                                    button = getString(R.string.monitor_diag_remove_req_delete);
                                    click = new View.OnClickListener() {
                                        public void onClick(View v) {
                                            dialog.dismiss();
                                            sendRemoveRequest(selectedAdminSeq, selectedImei, selectedMin);
                                        }
                                    };
                                }
                                else if(itemId == R.id.errloc) {
                                    // Error report opens CustomerActivity with a hint prefilled
                                    // from the card's number and position time.
                                    diag = dialog = new CustomDialog(MonitorActivity.this);
                                    diag.setTitle(getString(R.string.monitor_diag_error_req_title));
                                    diag.setMessage(getString(R.string.monitor_diag_error_req_content));
                                    diag.setNeutralButton(getString(R.string.monitor_diag_cancel), new View.OnClickListener() {
                                        public void onClick(View v) {
                                            dialog.dismiss();
                                        }
                                    });
                                    button = getString(R.string.monitor_diag_error_req_report);
                                    click = new View.OnClickListener() {
                                        public void onClick(View v) {
                                            dialog.dismiss();
                                            // selectedPosTime holds the formatted position time
                                            // taken from the more tag.
                                            String msg = String.format(getString(R.string.monitor_diag_error_req_hint),
                                                    AppUtils.formatPhoneNumber(context, config.countryCode, Long.parseLong(selectedMin), false),
                                                    selectedPosTime);
                                            Bundle b = new Bundle(); b.putString("INITTEXT", msg);
                                            Intent intent = new Intent(context, CustomerActivity.class);
                                            intent.putExtras(b);
                                            startActivity(intent);
                                            overridePendingTransition(0, 0);
                                        }
                                    };
                                }
                                else
                                    return false;

                                // Both handled items share this step: the positive button is set
                                // and the dialog shown. An unknown item has already returned
                                // without a dialog.
                                diag.setPositiveButton(button, click);
                                dialog.show();
                                return false;
                            }
                        });
                        popup.show();
                    }
                });

                // Twenty-five comma-joined fields. StateActivity gets the whole key as DATALIST,
                // with IMEI, number and admin seq also split out. Here charging is still the raw
                // reply value.
                String stateinfokey = String.format("%d,%s,%d,%d,%d,%d,%d,%s,%d,%d,%d,%d,%d,%d,%d,%d,%d,%d,%d,%d,%d,%d,%d,%d,%d",
                        adminseq2, imei, min, regtime,
                        postime, periodstart, periodend, modelname,
                        speed, altitude, r_posx, r_posy,
                        gpsstate, netstate, wifistate, datastate,
                        batterypercent, charging, battsave, phonemode,
                        screenon, deepsleep, fakegps, r_debugmode, allowpos);
                v2 = linear_data.findViewById(R.id.linear_state_icons);
                v2.setTag(stateinfokey);
                v2.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        String stateinfokey = (String)v.getTag();
                        String[] stateinfo = stateinfokey.split(",");

                        Bundle b = new Bundle();
                        b.putString("IMEI", stateinfo[1]);
                        b.putString("MIN", stateinfo[2]);
                        b.putString("ADMINSEQ", stateinfo[0]);
                        b.putString("DATALIST", stateinfokey);
                        Intent intent = new Intent(MonitorActivity.this, StateActivity.class);
                        intent.putExtras(b);
                        startActivity(intent);
                        overridePendingTransition(0, 0);
                    }
                });

                // The permission icon is red when allowpos is not 1, and blue otherwise.
                View v3 = linear_data.findViewById(R.id.linear_ico_perms);
                TextView v4 = (TextView)linear_data.findViewById(R.id.txt_state_perms);
                if(dataexpired == true) {
                    v3.setBackgroundResource(R.drawable.state_linear_ico_bg_stop);
                    int color = Color.parseColor("#7F7F7F");
                    v4.setTextColor(color);
                } else
                    v3.setBackgroundResource((allowpos != 1)?R.drawable.state_linear_ico_bg_red:R.drawable.state_linear_ico_bg_blue);

                // The position icon is red when netstate is 2, and blue otherwise.
                v3 = linear_data.findViewById(R.id.linear_ico_pos);
                v4 = (TextView)linear_data.findViewById(R.id.txt_state_pos);
                if(dataexpired == true) {
                    v3.setBackgroundResource(R.drawable.state_linear_ico_bg_stop);
                    int color = Color.parseColor("#7F7F7F"); 
                    v4.setTextColor(color);
                } else
                    v3.setBackgroundResource(netstate == 2?R.drawable.state_linear_ico_bg_red:R.drawable.state_linear_ico_bg_blue);

                ImageView wifiicon = (ImageView)linear_data.findViewById(R.id.img_ico_wifi); 
                v3 = linear_data.findViewById(R.id.linear_ico_wifi);
                v4 = (TextView)linear_data.findViewById(R.id.txt_state_wifi);
                // Wi-Fi state 3 switches to the not-connected icon. The background is grey for
                // state 2 and blue for all others.
                if(wifistate == 3)
                    wifiicon.setImageResource(R.drawable.state_ico_wifi_notconn); 
                if(dataexpired == true) {
                    v3.setBackgroundResource(R.drawable.state_linear_ico_bg_stop);
                    int color = Color.parseColor("#7F7F7F");
                    v4.setTextColor(color);
                } else
                    v3.setBackgroundResource((wifistate != 2)?R.drawable.state_linear_ico_bg_blue:R.drawable.state_linear_ico_bg_gray);

                ImageView dataicon = (ImageView)linear_data.findViewById(R.id.img_ico_data);
                v3 = linear_data.findViewById(R.id.linear_ico_data); 
                v4 = (TextView)linear_data.findViewById(R.id.txt_state_data);
                // Data states 3, 4 and 9 switch to the unavailable icon. Anything other than 1
                // gets the red background.
                if((datastate == 3) || (datastate == 4) ||
                        (datastate == 9))
                    dataicon.setImageResource(R.drawable.state_ico_data_notable);
                if(dataexpired == true) {
                    v3.setBackgroundResource(R.drawable.state_linear_ico_bg_stop);
                    int color = Color.parseColor("#7F7F7F");
                    v4.setTextColor(color);
                } else
                    v3.setBackgroundResource((datastate != 1)?R.drawable.state_linear_ico_bg_red:R.drawable.state_linear_ico_bg_blue); 

                // The battery background is red when battsave is 1, otherwise blue while charging,
                // otherwise grey.
                v3 = linear_data.findViewById(R.id.linear_ico_batt);
                ImageView batticon = (ImageView)linear_data.findViewById(R.id.img_ico_batt);
                v4 = (TextView)linear_data.findViewById(R.id.txt_state_batt);
                if(dataexpired == true) {
                    v3.setBackgroundResource(R.drawable.state_linear_ico_bg_stop);
                    int color = Color.parseColor("#7F7F7F"); 
                    v4.setTextColor(color);
                } else
                    v3.setBackgroundResource(battsave == 1?R.drawable.state_linear_ico_bg_red:((charging == 1)?R.drawable.state_linear_ico_bg_blue:R.drawable.state_linear_ico_bg_gray));

                // battery icon name: state_ico_batt_<charging>_<level>
                if(dataexpired == true || charging == 0)
                    charging = 2;
                // Charging 1 at 55% gives "@drawable/state_ico_batt_1_60", while an expired or
                // not-charging card at 8% gives "..._2_0". The byte is signed, so a value above
                // 127 reads as negative and takes the _0 level.
                String chargestring = "@drawable/state_ico_batt_"+charging;
                if(batterypercent < 10)      chargestring += "_0";
                else if((batterypercent >= 10)&&(batterypercent < 25))  chargestring += "_20";
                else if((batterypercent >= 25)&&(batterypercent < 50))  chargestring += "_40";
                else if((batterypercent >= 50)&&(batterypercent < 75))  chargestring += "_60";
                else if((batterypercent >= 75)&&(batterypercent < 90))  chargestring += "_80";
                else if(batterypercent >= 90)                           chargestring += "_90";

                // getIdentifier returns 0 when no drawable has that name, and the icon then keeps
                // its layout default.
                int resid = getResources().getIdentifier(chargestring, "drawable", getPackageName());
                if(resid != 0) batticon.setImageResource(resid);

                v3 = linear_data.findViewById(R.id.linear_ico_ring);
                ImageView ringicon = (ImageView)linear_data.findViewById(R.id.img_ico_ring);
                v4 = (TextView)linear_data.findViewById(R.id.txt_state_ring);
                if(dataexpired == true) {
                    v3.setBackgroundResource(R.drawable.state_linear_ico_bg_stop);
                    int color = Color.parseColor("#7F7F7F");
                    v4.setTextColor(color);
                } else
                    v3.setBackgroundResource((phonemode == 101 || phonemode == 102)?R.drawable.state_linear_ico_bg_gray:R.drawable.state_linear_ico_bg_blue);

                if(phonemode == 101) {
                    v4.setText(getString(R.string.monitor_ico_vibrate));
                    ringicon.setImageResource(R.drawable.state_ico_ring_vibrate);
                } else if(phonemode == 102) {
                    v4.setText(getString(R.string.monitor_ico_mute));
                    ringicon.setImageResource(R.drawable.state_ico_ring_silence);
                } else {
                    v4.setText(getString(R.string.monitor_ico_sound));
                    ringicon.setImageResource(R.drawable.state_ico_ring_normal);
                }

                v3 = linear_data.findViewById(R.id.linear_ico_screen);
                v4 = (TextView)linear_data.findViewById(R.id.txt_state_screen);
                if(dataexpired == true) {
                    v3.setBackgroundResource(R.drawable.state_linear_ico_bg_stop);
                    int color = Color.parseColor("#7F7F7F");
                    v4.setTextColor(color);
                } else
                    v3.setBackgroundResource((screenon == 1)?R.drawable.state_linear_ico_bg_blue:R.drawable.state_linear_ico_bg_gray);

                v3 = linear_data.findViewById(R.id.linear_ico_doze);
                v4 = (TextView)linear_data.findViewById(R.id.txt_state_doze);
                if(dataexpired == true) {
                    v3.setBackgroundResource(R.drawable.state_linear_ico_bg_stop);
                    int color = Color.parseColor("#7F7F7F");
                    v4.setTextColor(color);
                } else
                    v3.setBackgroundResource((deepsleep == 1)?R.drawable.state_linear_ico_bg_blue:R.drawable.state_linear_ico_bg_gray);

                v3 = linear_data.findViewById(R.id.linear_ico_fake);
                v4 = (TextView)linear_data.findViewById(R.id.txt_state_fake);
                if(dataexpired == true) {
                    v3.setBackgroundResource(R.drawable.state_linear_ico_bg_stop);
                    int color = Color.parseColor("#7F7F7F");
                    v4.setTextColor(color);
                } else
                    v3.setBackgroundResource((fakegps == 1)?R.drawable.state_linear_ico_bg_red:R.drawable.state_linear_ico_bg_gray);

                // Same seven-field layout as the picture's tag, so both open the same map.
                String mapinfokey = String.format("%d,%d,%d,%d,%d,%d,%d", i, postime, r_posx, r_posy, r_postype, accuracy, batterypercent);
                v3 = linear_data.findViewById(R.id.linear_btn_viemap);
                v3.setTag(mapinfokey);
                v3.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) { 
                        openMapFromTag((String)v.getTag());
                    }
                });

                String menukey = String.format("%d,%s", i, imei);
                v3 = linear_data.findViewById(R.id.linear_btn_func);
                v3.setTag(menukey);
                v3.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        String[] menuinfo = ((String)v.getTag()).split(",");

                        int i2 = Integer.parseInt(menuinfo[0]);
                        String imei2 = menuinfo[1];

                        // Toggles this card's submenu and closes every other built one, so at most
                        // one is open. Closing clears the remembered card.
                        if(submenus[i2].getVisibility() == View.VISIBLE)
                        {
                            submenus[i2].setVisibility(View.GONE);
                            expandedImei = "";
                            expandedIndex = -1;
                        }
                        else
                        {
                            submenus[i2].setVisibility(View.VISIBLE);
                            expandedImei = imei2;
                            expandedIndex = i2;
                        }

                        // Bounded by recordCount, so only slots filled by the current build are
                        // touched.
                        for(int j = 0; j < recordCount; j++)
                        {
                            if(j != i2)
                                submenus[j].setVisibility(View.GONE);
                        }
                    }
                });

                // same layout as stateinfokey, taken after the charging value was adjusted
                String stateinfokey2 = String.format("%d,%s,%d,%d,%d,%d,%d,%s,%d,%d,%d,%d,%d,%d,%d,%d,%d,%d,%d,%d,%d,%d,%d,%d,%d",
                        adminseq2, imei, min, regtime,
                        postime, periodstart, periodend, modelname,
                        speed, altitude, r_posx, r_posy,
                        gpsstate, netstate, wifistate, datastate,
                        batterypercent, charging, battsave, phonemode,
                        screenon, deepsleep, fakegps, r_debugmode, allowpos);

                LinearLayout v5 = (LinearLayout)linear_data.findViewById(R.id.linear_btn_state);
                // StateActivity gets the same fields as from the state icons, except charging,
                // which is 2 here for expired or not-charging cards.
                v5.setTag(stateinfokey2);
                v5.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        String stateinfokey = (String)v.getTag();
                        String[] stateinfo = stateinfokey.split(",");

                        Bundle b = new Bundle();
                        b.putString("IMEI", stateinfo[1]);
                        b.putString("MIN", stateinfo[2]);
                        b.putString("ADMINSEQ", stateinfo[0]);
                        b.putString("DATALIST", stateinfokey);
                        Intent intent = new Intent(MonitorActivity.this, StateActivity.class);
                        intent.putExtras(b);
                        startActivity(intent);
                        overridePendingTransition(0, 0);
                    }
                });

                // A warning flag of 1 swaps the state icon for the warning icon.
                if(warnflag == 1)
                {
                    ImageView v6 = (ImageView)linear_data.findViewById(R.id.img_ico_state);
                    v6.setImageResource(R.drawable.monitor_ico_state_warn);
                }
                
                // History opens PeriodActivity with IMEI, number and admin seq.
                String hiskey = String.format("%s,%d,%d", imei, min, adminseq2); 
                v3 = linear_data.findViewById(R.id.linear_btn_his);
                v3.setTag(hiskey);
                v3.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        String[] hisinfo = ((String)v.getTag()).split(",");

                        Bundle b = new Bundle();
                        b.putString("IMEI", hisinfo[0]);
                        b.putString("MIN", hisinfo[1]);
                        b.putString("ADMINSEQ", hisinfo[2]);
                        Intent intent = new Intent(MonitorActivity.this, PeriodActivity.class);
                        intent.putExtras(b);
                        startActivity(intent);
                        overridePendingTransition(0, 0);
                    }
                });

                // Each request listener gets this activity. The tag gives it IMEI, number and
                // admin seq.
                String askposkey = String.format("%s,%d,%d", imei, min, adminseq2);
                v3 = linear_data.findViewById(R.id.linear_btn_now);
                v3.setTag(askposkey);
                v3.setOnClickListener(new PositionRequestListener(this));

                String checkkey = String.format("%s,%d,%d", imei, min, adminseq2);
                v3 = linear_data.findViewById(R.id.linear_btn_check);
                v3.setTag(checkkey);
                v3.setOnClickListener(new CheckRequestListener(this));

                String musickey = String.format("%s,%d,%d", imei, min, adminseq2);
                v3 = linear_data.findViewById(R.id.linear_btn_music);
                v3.setTag(musickey);
                v3.setOnClickListener(new MusicRequestListener(this));
                
                String sirenkey = String.format("%s,%d,%d", imei, min, adminseq2);
                v3 = linear_data.findViewById(R.id.linear_btn_siren);
                v3.setTag(sirenkey);
                v3.setOnClickListener(new SirenRequestListener(this));

                // remember the newest position per device
                String storedvalue = app.getValue(imei);
                // Keeps only the newest position time per IMEI, across rebuilds and across cards
                // that share an IMEI. The value has the form "1,time,x,y", which openTrackMap
                // expects.
                if(storedvalue == null) {
                    app.putValue(imei, "1,"+postime+","+r_posx+","+r_posy);
                } else {
                    String[] xvalue = storedvalue.split(",");
                    if(postime > Integer.parseInt(xvalue[1]))
                        app.putValue(imei, "1,"+postime+","+r_posx+","+r_posy);
                }

                // The track tag also carries the card's coordinates, which openTrackMap uses when
                // the stored value starts with 1.
                String trackkey = String.format("%s,%d,%d,%d,%d", imei, min, adminseq2, r_posx, r_posy);
                v3 = linear_data.findViewById(R.id.linear_btn_track);
                v3.setTag(trackkey);
                v3.setOnClickListener(new TrackRequestListener(this));

                String alimkey = String.format("%s,%d,%s", imei, min, storedusername);
                v3 = linear_data.findViewById(R.id.linear_btn_alim);
                v3.setTag(alimkey);
                v3.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        String[] alim = ((String)v.getTag()).split(",");
                        // A name containing a comma splits into more than three parts, and the
                        // history then opens with an empty nickname.
                        String alim_username = (alim.length == 3)?alim[2]:"";

                        Bundle b = new Bundle();
                        b.putString("TGT_IMEI", alim[0]);
                        b.putLong("TGT_MIN", Long.parseLong(alim[1]));
                        b.putString("TGT_NICKNAME", alim_username);
                        Intent intent = new Intent(MonitorActivity.this, AlimHisActivity.class);
                        intent.putExtras(b);
                        startActivity(intent);
                        overridePendingTransition(0, 0);
                    }
                });

            	// Opens the dialer with the number as formatted by AppUtils.formatPhoneNumber with
            	// its last argument false. Any exception while starting it shows a toast.
            	String callkey = String.format("%s,%d", imei, min);
            	v3 = linear_data.findViewById(R.id.linear_btn_call);
            	v3.setTag(callkey);
                v3.setOnClickListener(new View.OnClickListener() {
                    String tag = "";
                    String[] calldata = null;
                    String callimei = "";
                    String callmin = "";
                    public void onClick(View v) {
                        tag = (String)v.getTag();
                        calldata = tag.split(",");
                        callimei = calldata[0];
                        callmin = calldata[1];

                        try {
                            startActivity(new Intent(Intent.ACTION_DIAL, 
                                    Uri.parse("tel:"+AppUtils.formatPhoneNumber(context, config.countryCode, Long.parseLong(callmin), false))));
                        }
                        catch(Exception e) {
                            Toast.makeText(context, getString(R.string.monitor_alert_unable_execute), Toast.LENGTH_LONG).show();
                        }
                    }
                });

            	// Same handling as the call button, with an smsto URI for the messaging app.
            	String smskey = String.format("%s,%d", imei, min);
            	v3 = linear_data.findViewById(R.id.linear_btn_sms);
            	v3.setTag(smskey);
                v3.setOnClickListener(new View.OnClickListener() {
                    String tag = "";
                    String[] calldata = null;
                    String callimei = "";
                    String callmin = "";
                    public void onClick(View v) {
                        tag = (String)v.getTag();
                        calldata = tag.split(",");
                        callimei = calldata[0];
                        callmin = calldata[1];

                        try {
                            startActivity(new Intent(Intent.ACTION_SENDTO, 
                                    Uri.parse("smsto:"+AppUtils.formatPhoneNumber(context, config.countryCode, Long.parseLong(callmin), false))));
                        }
                        catch(Exception e) {
                            Toast.makeText(context, getString(R.string.monitor_alert_unable_execute), Toast.LENGTH_LONG).show();
                        }
                    }
                });

                v3 = linear_data.findViewById(R.id.linear_btn_talk);
                v3.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        // Launches the package checked in onCreate. Any exception while starting
                        // it shows a toast.
                        try {
                            Intent i = getPackageManager().getLaunchIntentForPackage("com.kakao.talk");
                            startActivity(i);
                        }
                        catch(Exception e) {
                            Toast.makeText(context, getString(R.string.monitor_alert_unable_execute), Toast.LENGTH_LONG).show();
                        }
                    }
                });
                if(kakaoInstalled == false)
                    v3.setVisibility(View.GONE);

                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                // Received cards go into the first container and sent cards into the second, in
                // reply order.
                if(i < recvcount)
                   recvcontainer.addView(linear_data, params);
                else
                   sendcontainer.addView(linear_data, params);

                // Moves to the next record. With addrlen 20, the second record starts at 103 + 218
                // + 20 = 341.
                offset += 218+addrlen;
            
                // Stored after the card is built, so the reopen checks below and the function
                // button's toggle can find it.
                submenus[i] = (FlexboxLayout)linear_data.findViewById(R.id.table_submenu);
   
                // Reopens the submenu that was open before the rebuild, provided the same IMEI is
                // still at the same index.
                if(expandedImei.equals(imei) && expandedIndex == i)
                {
                    expandedImei = imei; expandedIndex = i;
                    submenus[i].setVisibility(View.VISIBLE);
                }

                // Runs only while no submenu is open. Clearing autoAction makes it fire once, for
                // the first card whose IMEI matches.
                if(expandedImei.equals("") && expandedIndex == -1 && autoAction.equals("SHOWALIMHIS") && autoEtc.equals(imei))
                {
                    autoAction = "";
                    expandedImei = imei; expandedIndex = i;
                    submenus[i].setVisibility(View.VISIBLE);

                    Bundle b = new Bundle();
                    b.putString("TGT_IMEI", imei);
                    b.putLong("TGT_MIN", min);
                    b.putString("TGT_NICKNAME", storedusername);
                    Intent intent = new Intent(this, AlimHisActivity.class);
                    intent.putExtras(b);
                    startActivity(intent);
                    overridePendingTransition(0, 0);
                }

                // a recent, accurate received position makes the review prompt eligible
                if(autoAction.equals("") && (repstate == 0 || repstate == 5))
                {
                    // Absolute time difference. With an interval of 10, the position must be
                    // within 720 seconds of now, have accuracy of 200 or less, and belong to a
                    // received card.
                    int timediff = currTimestamp-postime;
                    if(timediff < 0) timediff = postime-currTimestamp;
                
                    if(accuracy <= 200 && i < recvcount && timediff < (repinterval+2)*60)
                        recentPositionSeen = true;
                }
            }

            // A single received reporter gets its submenu opened when nothing else is open.
            if(recvcount == 1 && recordCount > 0 && expandedImei.equals("") && expandedIndex == -1)
                submenus[0].setVisibility(View.VISIBLE);
        }

        // Checked on every list reply, whether or not the cards were rebuilt.
        if(config.showReview.equals("Y"))
        {
            SimpleDateFormat sdfd = new SimpleDateFormat("yyyyMMddHHmmss");
            String currdate = sdfd.format(new java.util.Date());

            // Both yyyyMMddHHmmss dates are turned into seconds, so 172800 is two days.
            double secondssincereview = 0;
            // If either date fails to parse, the gap stays 0 and the prompt is not shown.
            try { secondssincereview = (sdfd.parse(currdate).getTime()-sdfd.parse(config.showReviewDate).getTime())/1000.0; } catch(java.text.ParseException e) {}
            // A startCount above 3 needs at least four onStart calls on this instance.
            if(((int)secondssincereview) > 172800 && startCount > 3 && recentPositionSeen == true)
            {                
                String[] values = new String[1];
                String[] keys = new String[]{"SHOWREVIEWDATE"};
                values[0] = currdate;

                // The date is saved before the prompt shows, so another one needs a further gap
                // from now.
                config.upsertConfig(keys, values);
                config.showReviewDate = currdate;
                
                // Posted on handler with a 2-second delay. The runnable checks isFinishing before
                // each dialog it shows.
                handler.postDelayed(reviewPromptRunnable, 2000);
            }
        }
    }

    /**
     * Opens live tracking for one reporter. app.getValue(imei) must already hold a value,
     * normally stored by the list build, or the split throws.
     */
    public void openTrackMap(String adminseq, String imei, String min,
               int posx, int posy, boolean reqapprove) {
        
        Bundle b = new Bundle();
        b.putInt("VMODE", 4);
        b.putBoolean("TRACKREPORTER", true);
        b.putBoolean("ADMINYN", reqapprove);
        
        // Setting reqapprove also adds TRACKAMIN to the extras.
        if(reqapprove) {
            b.putBoolean("TRACKAMIN", true);
        }
        
        String[] storedvalue = app.getValue(imei).split(",");
        // A stored value starting with 1 starts tracking at the given coordinates, and one
        // starting with 2 at the stored ones. Any other prefix sets no position extras.
        if(storedvalue[0].equals("1")) {
            Toast.makeText(this, getString(R.string.monitor_alert_track_start_save), Toast.LENGTH_LONG).show();
            b.putInt("POSX", posx);
            b.putInt("POSY", posy);
        }
        else if(storedvalue[0].equals("2")) {
            Toast.makeText(this, getString(R.string.monitor_alert_track_start_last), Toast.LENGTH_LONG).show();
            b.putInt("POSX", Integer.parseInt( storedvalue[2] ));
            b.putInt("POSY", Integer.parseInt( storedvalue[3] ));
        }
        b.putString("ADMINSEQ", adminseq);
        b.putString("REPOTERIMEI", imei);
        b.putString("REPOTERMIN", min);

        Intent intent;
        
        // When AppUtils.isInKorea accepts the position, the map follows config.mapType, and a type
        // outside 1 to 3 returns without opening anything. Elsewhere GoogleMapActivity opens with
        // its control buttons hidden.
        if(AppUtils.isInKorea(posx, posy)) 
        {
            switch(config.mapType) {
                case 1: intent = new Intent(MonitorActivity.this, NaverMapActivity.class); break;
                case 2: intent = new Intent(MonitorActivity.this, DaumMapActivity.class); break;
                case 3: intent = new Intent(MonitorActivity.this, GoogleMapActivity.class); break;
                default: return;
            }
        } else {
            b.putBoolean("HIDECONTROLBTN", true);
            intent = new Intent(MonitorActivity.this, GoogleMapActivity.class);
        }
        startActivity(intent.putExtras(b));
        overridePendingTransition(0, 0);
    }

    /**
     * Sends command 4300 for one reporter, and the reply reaches onResponse. Payload: admin seq
     * (4), IMEI zero-padded to 15 bytes, then the number as a long (8), giving 50 + 4 + 15 + 8 =
     * 77 bytes. adminseq and min must parse as numbers.
     */
    public void sendCheckRequest(String adminseq, String imei, String min) {
        toast = Toast.makeText(this, getString(R.string.monitor_alert_wait_response), Toast.LENGTH_LONG);
        toast.show();

        byte[] packet = new byte[77];
        Arrays.fill(packet, (byte)0);
        ByteBuffer packetPos = ByteBuffer.wrap(packet);
        packetPos.position(50);

        packetPos.putInt(Integer.parseInt(adminseq));
        packetPos.put(imei.getBytes());
        // A 15-byte IMEI gets no padding. A shorter one is filled with zeros so the number always
        // starts at offset 69.
        for(int i = 0; i < 15-imei.getBytes().length; i++)
            packetPos.put((byte)0);

        packetPos.putLong(Long.parseLong(min));

        packetSender.writeHeader(config, packet, (short)77, (short)4300, (byte)0);
        (new PacketRequestTask(this, this, true, config, packetSender, packet, config.minNo, true)).execute();
    }

    /**
     * Command 2200 with an auth kind byte of 1 before the same fields as the check request, so the
     * packet is 50 + 1 + 4 + 15 + 8 = 78 bytes.
     */
    public void sendRemoveRequest(String adminseq, String imei, String min) {
        byte[] packet = new byte[78];
        Arrays.fill(packet, (byte)0);
        ByteBuffer packetPos = ByteBuffer.wrap(packet);
        packetPos.position(50);

        byte authkind = 1; packetPos.put(authkind);
        packetPos.putInt(Integer.parseInt(adminseq));
        packetPos.put(imei.getBytes());
        for(int i = 0; i < 15-imei.getBytes().length; i++)
            packetPos.put((byte)0);

        packetPos.putLong(Long.parseLong(min));

        packetSender.writeHeader(config, packet, (short)78, (short)2200, (byte)0);
        (new PacketRequestTask(this, this, true, config, packetSender, packet, config.minNo, true)).execute();
    }
    
    /**
     * Payload: admin seq (4), IMEI (15), mode (1) and 7 reserved zero bytes. 50 + 4 + 15 + 1 + 7 =
     * 77 bytes. Mode 1 starts and 2 stops.
     */
    public void sendMusicRequest() {
        toast = Toast.makeText(this, getString(R.string.monitor_alert_wait_response), Toast.LENGTH_LONG);
        toast.show();
        
        byte[] packet = new byte[77];
        Arrays.fill(packet, (byte)0);
        ByteBuffer packetPos = ByteBuffer.wrap(packet);
        packetPos.position(50);
        
        // Takes its target and mode from the music fields rather than from arguments, so those
        // fields must be set before the call.
        packetPos.putInt(musicAdminSeq);
        packetPos.put(musicImei.getBytes());
        for(int i = 0; i < 15-musicImei.getBytes().length; i++)
            packetPos.put((byte)0);
        packetPos.put(musicMode);
        byte[] reserved = new byte[7];
        packetPos.put(reserved);
        
        packetSender.writeHeader(config, packet, (short)77, (short)4500, (byte)0);
        (new PacketRequestTask(this, this, true, config, packetSender, packet, config.minNo, true)).execute();
    }

    /**
     * Command 4200, with the same 77-byte layout as sendCheckRequest.
     */
    public void sendPositionRequest(String adminseq, String imei, String min) {
        toast = Toast.makeText(this, getString(R.string.monitor_alert_wait_response), Toast.LENGTH_LONG);
        toast.show();
        
        byte[] packet = new byte[77];
        Arrays.fill(packet, (byte)0);
        ByteBuffer packetPos = ByteBuffer.wrap(packet);
        packetPos.position(50);
        
        packetPos.putInt(Integer.parseInt(adminseq));
        packetPos.put(imei.getBytes());
        for(int i = 0; i < 15-imei.getBytes().length; i++)
            packetPos.put((byte)0);
        packetPos.putLong(Long.parseLong(min));

        packetSender.writeHeader(config, packet, (short)77, (short)4200, (byte)0);
        (new PacketRequestTask(this, this, true, config, packetSender, packet, config.minNo, true)).execute();
    }

    /**
     * Command 4400, with the sendMusicRequest layout, taking its target and mode from the siren
     * fields.
     */
    public void sendSirenRequest() {
        toast = Toast.makeText(this, getString(R.string.monitor_alert_wait_response), Toast.LENGTH_LONG);
        toast.show();
        
        byte[] packet = new byte[77];
        Arrays.fill(packet, (byte)0);
        ByteBuffer packetPos = ByteBuffer.wrap(packet);
        packetPos.position(50);
        
        packetPos.putInt(sirenAdminSeq);
        packetPos.put(sirenImei.getBytes());
        for(int i = 0; i < 15-sirenImei.getBytes().length; i++)
            packetPos.put((byte)0);
        packetPos.put(sirenMode);
        byte[] reserved = new byte[7];
        packetPos.put(reserved);
        
        packetSender.writeHeader(config, packet, (short)77, (short)4400, (byte)0);
        (new PacketRequestTask(this, this, true, config, packetSender, packet, config.minNo, true)).execute();
    }

    // sends the looked-up addresses back to the server
    public void sendPendingItems() 
    {
        // The entry count goes out as a single byte, so at most 255 entries are sent. The queue is
        // not emptied here; resetState clears it at the next rebuild.
        if(pendingEntryCount > 255) pendingEntryCount = 255;

        // Size is 51 bytes of header and count, plus 11 per entry (4 + 4 + 1 + 1 + 1) and its
        // text. Two entries with 12 and 30 bytes of text give 51 + 23 + 41 = 115.
        short length = 51;
        for(int i = 0; i < pendingEntryCount; i++)
            length += 11+entryLengths[i];
        byte[] packet = new byte[length];
        Arrays.fill(packet, (byte)0);
        ByteBuffer packetPos = ByteBuffer.wrap(packet);
        packetPos.position(50);

        packetPos.put((byte)pendingEntryCount);

        for(int i = 0; i < pendingEntryCount; i++) {
            packetPos.putInt(entryLongitudes[i]);
            packetPos.putInt(entryLatitudes[i]);
            packetPos.put(entryTypes[i]);
            packetPos.put(entryFlags[i]);
            packetPos.put((byte)entryLengths[i]);      
            packetPos.put(entryTexts[i].getBytes());
        }

        // Command 49. This task gets null where the other senders pass this activity as the
        // callback.
        packetSender.writeHeader(config, packet, length, (short)49, (byte)0);
        (new PacketRequestTask(this, null, false, config, packetSender, packet, config.minNo, true)).execute();
    }

    /**
     * Opens PopupActivity at once with the child's number and the login id, and also posts
     * notification 1, whose tap opens the same intent. From Android 12 (S) a PendingIntent must
     * declare its mutability, hence FLAG_IMMUTABLE. min must parse as a long.
     */
    public void showAgreeChildNotification(String min)    
    {
       String adminid = config.loginId;
       String rownotice = String.format(getString(R.string.service_agreechild_confirm),
            AppUtils.formatPhoneNumber(context, config.countryCode, Long.parseLong(min), true));
       // Receive time in month/day hour:minute, added to the popup's info row.
       String currtime = new SimpleDateFormat("MM/dd HH:mm").format(new java.util.Date());
       String rowinfo = "("+getString(R.string.popup_txt_receive)+" : "+currtime+")";

       Bundle b = new Bundle();
       b.putInt("NOTISEQ", 1);
       b.putString("MODE", "AGREECHILD");
       b.putString("TITLE", rownotice);
       b.putString("ROW1COL1", rowinfo);
       b.putString("CHILDMIN", min);
       b.putString("ADMINID", adminid);
       
       Intent intent = new Intent(context, PopupActivity.class);
       intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP|Intent.FLAG_ACTIVITY_NEW_TASK);
       intent.putExtras(b);
       startActivity(intent);
        
       PendingIntent pendintent = PendingIntent.getActivity(this, 1, intent, Build.VERSION.SDK_INT<Build.VERSION_CODES.S?PendingIntent.FLAG_UPDATE_CURRENT:PendingIntent.FLAG_UPDATE_CURRENT|PendingIntent.FLAG_IMMUTABLE);
       Notification notif = NotificationFactory.buildNotification(this, "NOTIFICATION_POPUP", getString(R.string.app_name), rownotice, R.drawable.ic_launcher4, pendintent);
       NotificationManager notiman = (NotificationManager)this.getSystemService(NOTIFICATION_SERVICE);
        notiman.notify(1, notif);
    }

   /**
    * Shows the how-to dialog. Its help button opens the how-to page under AppUtils.getWebBaseUrl
    * for the current language.
    */
   public void showHowToDialog()
   {
       dialog = new CustomDialog(this);
       dialog.setTitle(getString(R.string.report_diag_howto_title));
       dialog.setMessage(getString(R.string.report_diag_howto_content));
       dialog.setNeutralButton(getString(R.string.comm_diag_close), new View.OnClickListener() {
           public void onClick(View v) {
               dialog.dismiss();
           }
       });
       dialog.setPositiveButton(getString(R.string.report_diag_howto_help), new View.OnClickListener() {
           public void onClick(View v) {
               AppUtils.openUrl(context, AppUtils.getWebBaseUrl(config.serverIp, packetSender.languageCode)+"/manual/howto.html");
           }
       });
       dialog.show();
   }

    /**
     * Prefixes every line so this screen's entries can be told apart in the application log.
     */
    public void logMessage(String message) {
        app.writeLog("[MONIT]"+message);
    }

    /**
     * Opens the position map for one card from the seven-field key built with the card. The
     * address comes from the card's view at click time, so a finished lookup is shown. Map choice
     * follows the same rules as openTrackMap.
     */
    public void openMapFromTag(String linearkey)
    {
        String[] linearinfo = linearkey.split(",");
        int i2 = Integer.parseInt(linearinfo[0]);
        int postime = Integer.parseInt(linearinfo[1]);
        int r_posx = Integer.parseInt(linearinfo[2]);
        int r_posy = Integer.parseInt(linearinfo[3]);
        byte r_postype = Byte.parseByte(linearinfo[4]);
        int accuracy = Integer.parseInt(linearinfo[5]);
        byte batterypercent = Byte.parseByte(linearinfo[6]);
        String r_address = addrViews[i2].getText().toString();

        Bundle b = new Bundle();
        b.putInt("VMODE", 2);
        b.putInt("POSTIME", postime);
        b.putInt("POSX", r_posx);
        b.putInt("POSY", r_posy);
        b.putByte("POSTYP", r_postype);
        b.putInt("POSACC", accuracy);
        b.putByte("POSBATT", batterypercent);
        b.putString("POSADDR", r_address);

        Intent intent;
        
        if(AppUtils.isInKorea(r_posx, r_posy))
        {
            switch(config.mapType) {
                case 1: intent = new Intent(MonitorActivity.this, NaverMapActivity.class); break;
                case 2: intent = new Intent(MonitorActivity.this, DaumMapActivity.class); break;
                case 3: intent = new Intent(MonitorActivity.this, GoogleMapActivity.class); break;
                default: return;
            }
        } else {
            b.putBoolean("HIDECONTROLBTN", true);
            intent = new Intent(MonitorActivity.this, GoogleMapActivity.class);
        }
        startActivity(intent.putExtras(b));
        overridePendingTransition(0, 0);
    }

    /**
     * Handles the fixed buttons wired in onCreate by comparing the clicked view with each one
     * found by id.
     */
    @Override
    public void onClick(View v) {
        Intent intent1;
        Bundle extrabundle;
        
        // Picks the map from the device's last known location. When AppUtils.isInKorea accepts it,
        // config.mapType decides and a type outside 1 to 3 opens nothing. With no location, or
        // outside that area, GoogleMapActivity opens with its controls hidden.
        if(v == findViewById(R.id.top_btn_track)) {
            extrabundle = new Bundle();
            extrabundle.putInt("VMODE", 1);
            extrabundle.putBoolean("TRACKAMIN", true);
            
            Location loc = AppUtils.getLastLocation(this);
            if(loc != null && AppUtils.isInKorea(loc.getLongitude(), loc.getLatitude())) {
                switch(config.mapType) {
                    case 1: startActivity((new Intent(MonitorActivity.this, NaverMapActivity.class)).putExtras(extrabundle)); overridePendingTransition(0, 0); break;
                    case 2: startActivity((new Intent(MonitorActivity.this, DaumMapActivity.class)).putExtras(extrabundle)); overridePendingTransition(0, 0); break;
                    case 3: startActivity((new Intent(MonitorActivity.this, GoogleMapActivity.class)).putExtras(extrabundle)); overridePendingTransition(0, 0); break;
                    default: break;
                }
            } else {
                extrabundle.putBoolean("HIDECONTROLBTN", true);
                startActivity((new Intent(MonitorActivity.this, GoogleMapActivity.class)).putExtras(extrabundle));
                overridePendingTransition(0, 0);
            }
        }
        else if(v == findViewById(R.id.top_btn_qna)) {
            intent1 = new Intent(this, CustomerActivity.class);
            startActivity(intent1);
            overridePendingTransition(0, 0);
        }
        else if(v == findViewById(R.id.top_linear_seemore)) {
            intent1 = new Intent(this, SeeMoreActivity.class);
            intent1.putExtra("PREVACTIVITY", "MonitorActivity");
            startActivity(intent1);
            overridePendingTransition(0, 0);
            finish();
        }
        else if(v == findViewById(R.id.top_linear_report)) {
            intent1 = new Intent(this, ReportActivity.class);
            startActivity(intent1);
            overridePendingTransition(0, 0);
            finish();
        }
        else if(v == findViewById(R.id.top_linear_monitor)) {
            intent1 = new Intent(this, MonitorActivity.class);
            startActivity(intent1);
            overridePendingTransition(0, 0);
            finish();
        }
        else if(v == findViewById(R.id.linear_btn_manual)) {
            // The manual page receives the OS release, app version and device model as query
            // parameters.
            String webaddress = AppUtils.getWebBaseUrl(config.serverIp, packetSender.languageCode);
            webaddress += "/manual/mon.html";
            webaddress += "?OsVer="+android.os.Build.VERSION.RELEASE;
            webaddress += "&AppVer="+packetSender.appVersionCode;
            webaddress += "&Model="+config.model;

            AppUtils.openUrl(this, webaddress);
        }
        else if(v == findViewById(R.id.linear_btn_youtube))
        {
            String webaddress = AppUtils.getWebBaseUrl(config.serverIp, packetSender.languageCode);
            webaddress += "/manual/howto.html";
            webaddress += "?OsVer="+android.os.Build.VERSION.RELEASE;
            webaddress += "&AppVer="+packetSender.appVersionCode;
            webaddress += "&Model="+config.model;

            AppUtils.openUrl(this, webaddress);
        }
        else if(v == findViewById(R.id.linear_btn_reload) || v == findViewById(R.id.linear_btn_reload2)) {
            // Clearing the saved header bytes forces the next reply to rebuild the cards. The
            // request itself is still throttled, and when it is dropped only the progress task
            // runs.
            lastHeaderByte3 = 0; lastHeaderByte4 = 0;
            reloadList(true, true);
        }
        else if(v == findViewById(R.id.linear_btn_request)) {
            intent1 = new Intent(this, AddReporterActivity.class);
            startActivity(intent1);
            overridePendingTransition(0, 0);
        }
        else if(v == findViewById(R.id.linear_btn_up)) {
            ScrollView ls = (ScrollView)findViewById(R.id.scroll_list);
            ls.fullScroll(ScrollView.FOCUS_UP);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        AppUtils.init();
        super.onCreate(savedInstanceState);
        
        app = (SaferiApplication)getApplicationContext();
        // Installs the application's crash handler as the default for uncaught exceptions on every
        // thread.
        Thread.setDefaultUncaughtExceptionHandler(app.crashHandler);

        // Must come before setContentView, or the platform rejects the window feature.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.activity_monitor);

        int loadres = config.loadConfig();

        // If the config or app info fails to load, setup stops here and no listeners or handler
        // are set. The screen closes.
        if (loadres < 0) {
            Toast.makeText(this, getString(R.string.comm_err_config_load), Toast.LENGTH_SHORT).show(); finish(); return;
        }

        loadres = packetSender.loadAppInfo();

        if (loadres < 0) {
            Toast.makeText(this, getString(R.string.comm_err_packetman_load) + " ERR" + loadres, Toast.LENGTH_SHORT).show(); finish(); return;
        }

        Intent intent = getIntent();
        String alertmessage = ""; String childmin = "";
        try {
            // Missing extras read as null and are turned into empty strings below, so later equals
            // calls never see null.
            if(intent != null) {
                Bundle b = intent.getExtras(); 
                if(b != null) {
                    autoAction = b.getString("AUTOACT");
                    autoEtc = b.getString("AUTOETC");
                    alertmessage = b.getString("ALERTMSG");
                    childmin = b.getString("CHILDMIN");
                }
            }
        } catch(Exception e) {}
        if(autoAction == null) autoAction = "";
        if(autoEtc == null) autoEtc = "";
        if(alertmessage == null) alertmessage = "";
        if(childmin == null) childmin = "";

        // Runs on the main looper. Message 0 ends the back-press window. Message 10 carries an
        // AddressRequest in obj and uses arg1 as the card index.
        handler = new Handler(new Handler.Callback() {
            public boolean handleMessage(Message msg) {
                switch(msg.what) {
                    case 0: backPressed = false; break;
                    // Decremented first, so a result for an index of 300 or more still counts as
                    // answered.
                    case 10: pendingGeoCount--;
                             if(msg.arg1 >= 300) return true;

                             AddressRequest addr = (AddressRequest)msg.obj;

                             // Formatted like a server address: no-break spaces, and the near
                             // suffix when accuracy is above 250. Debug mode adds a letter for
                             // modes 1, 2 and 3.
                             String addrtext = addr.address.replace(" ", "\u00A0");
                             if(addr.accuracy > 250)
                                addrtext += getString(R.string.monitor_txt_addr_near);
                             if(config.debugYn.equals("Y")) {
                                 if(addr.mode == 1) addrtext += "(G)";
                                 else if(addr.mode == 2) addrtext += "(K)";
                                 else if(addr.mode == 3) addrtext += "(N)";
                             }
                             addrViews[msg.arg1].setText(addrtext);
                             if(addr.log != null && addr.log.equals("") == false && errorLogged == false) {
                                 errorLogged = true; AppUtils.reportError(context, "[E][MonitorActivity]"+addr.log, "");
                             }
                             
                             // A result with status -1 still replaces the card text but is not
                             // queued for the server.
                             if(addr.status != -1)
                                addPendingItem(addr.longitude, addr.latitude, addr.address, addr.mode);

                             // all lookups done: report the collected addresses
                             if(pendingGeoCount == 0 && pendingEntryCount > 0)
                                 sendPendingItems();
                             break;
                }
                return true;
            } });

        // Checked once per creation. Installing the package later shows no talk buttons until the
        // screen is recreated.
        kakaoInstalled = AppUtils.isPackageInstalled(this, "com.kakao.talk");

        View v = findViewById(R.id.top_txt_title);
        ((TextView)v).setText(R.string.monitor_title);

        if(config.groupList.equals("") == false)
        {
            // Group lines are "seq;name". An all-groups entry with seq 0 goes first, so button 0
            // is always that entry. Splitting with -1 keeps an empty trailing name as a field.
            String grouplist = "0;"+getString(R.string.monitor_btn_all)+"\n"+config.groupList;
            String[] grouparray = grouplist.split("\n");

            FlexboxLayout tablegroup = (FlexboxLayout)findViewById(R.id.flex_groups);
            groupButtons = new TextView[grouparray.length];

            tablegroup.setVisibility(View.VISIBLE);

            for(byte i = 0; i < grouparray.length; i++) {
                String[] groupfields = grouparray[i].split(";", -1);

                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                params.setMargins(0, 10, 10, 0);
                TextView textView = new TextView(this);
                textView.setLayoutParams(params);

                textView.setText(groupfields[1]);
                textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
                textView.setTextColor(Color.parseColor("#393939"));
                textView.setTypeface(Typeface.DEFAULT);
                // The stored group gets the selected background.
                if(config.groupSeq == Integer.parseInt(groupfields[0]))
                    textView.setBackground(getResources().getDrawable(R.drawable.monitor_txt_btn_group2_bg));
                else
                    textView.setBackground(getResources().getDrawable(R.drawable.monitor_txt_btn_group1_bg));
                textView.setGravity(Gravity.CENTER);
                textView.setPadding(60,15, 60,15);

                // The tag "index;seq" tells the click handler which button to highlight and which
                // group to load.
                textView.setTag(i+";"+groupfields[0]);
                textView.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        String[] tagdata = ((String)v.getTag()).split(";");
                        int clickindex = Integer.parseInt(tagdata[0]);
                        int groupseq = Integer.parseInt(tagdata[1]);

                        // Tapping the current group only reloads, with the throttle. Another group
                        // moves the highlight, saves GROUPSEQ and reloads without the throttle. A
                        // failed save is reported, but the reload still runs.
                        if(config.groupSeq == groupseq)
                            reloadList(true, true);
                        else {
                            for(int j = 0; j < groupButtons.length; j++)
                            {
                                if(j == clickindex) groupButtons[j].setBackground(getResources().getDrawable(R.drawable.monitor_txt_btn_group2_bg));
                                else groupButtons[j].setBackground(getResources().getDrawable(R.drawable.monitor_txt_btn_group1_bg));
                            }
                            config.groupSeq = groupseq;
                            if(config.upsertConfig(new String[]{ "GROUPSEQ" }, new String[]{ Integer.toString(groupseq) }) <= 0) {
                                Toast.makeText(context, getString(R.string.comm_err_config_save), Toast.LENGTH_LONG).show();
                            }

                            reloadList(false, true);
                        }
                    }
                });

                groupButtons[i] = textView;
                tablegroup.addView(groupButtons[i]);
            }
        }

        v = findViewById(R.id.top_btn_track);
        v.setOnClickListener(this);
        v = findViewById(R.id.top_btn_qna);
        v.setOnClickListener(this);
        v = findViewById(R.id.top_linear_report);
        v.setOnClickListener(this);
        v = findViewById(R.id.top_linear_seemore);
        v.setOnClickListener(this);

        ImageView v6 = (ImageView)findViewById(R.id.top_btn_monitor);
        v6.setImageResource(R.drawable.top_btn_monitor);
        TextView v7 = (TextView)findViewById(R.id.top_txt_monitor);
        v7.setTextColor(Color.WHITE);

        v = findViewById(R.id.linear_btn_reload);
        v.setOnClickListener(this);
        v = findViewById(R.id.linear_btn_request);
        v.setOnClickListener(this);
        v = findViewById(R.id.linear_btn_manual);
        v.setOnClickListener(this);
        v = findViewById(R.id.linear_btn_youtube);
        v.setOnClickListener(this);
        v = findViewById(R.id.linear_btn_reload2);
        v.setOnClickListener(this);
        v = findViewById(R.id.linear_btn_up);
        v.setOnClickListener(this);

        // Saves 2 as the last activity, unless the screen was opened for an automatic action or 2
        // is already stored.
        if(autoAction.equals("") && config.lastActivity != 2)
        {
            config.lastActivity = 2;
            config.upsertConfig(new String[]{ "LASTACTIVITY" }, new String[]{ Byte.toString((byte)2) });
        }

        // first start: show the warning dialog once
        if(config.showWarn.equals("N"))
        {
            config.showWarn = "Y";
            // If the flag cannot be saved, onCreate stops here. Listeners are already set, but no
            // warning dialog, alert or child-number handling follows.
            if(config.upsertConfig(new String[]{ "SHOWWARN" }, new String[]{ "Y" }) <= 0) {
                Toast.makeText(this, getString(R.string.comm_err_config_save), Toast.LENGTH_LONG).show();
                return;
            }
            
            dialog = new CustomDialog(this);
            dialog.setTitle(getString(R.string.report_diag_warn_title));
            dialog.setMessage(getString(R.string.report_diag_warn_content));
            dialog.setPositiveButton(getString(R.string.report_diag_warn_ok), new View.OnClickListener() {
                public void onClick(View v) {
                    dialog.dismiss();
                    // Closing the warning leads straight into the how-to dialog.
                    showHowToDialog();
                }
            });
            dialog.setCancelable(false);
            dialog.show();
        }
        else {
            // Only on starts after the warning: an ALERTMSG extra opens AlertActivity, otherwise a
            // CHILDMIN extra posts the agree notification. The alert wins when both are present.
            if(alertmessage.equals("") == false)
            {
                Bundle b = new Bundle(); b.putString("ALERTMSG", alertmessage);
                startActivity((new Intent(this, AlertActivity.class)).putExtras(b));
                overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
            }
            else if(childmin.equals("") == false)
            {
                showAgreeChildNotification(childmin);
            }
        }
    }

    /**
     * Asks whether the app is useful. No saves SHOWREVIEW as N and offers the customer screen. Yes
     * offers the store page, where declining also saves N. Each dialog is shown only if the
     * activity is not finishing, since the runnable fires 2 seconds after it is posted.
     */
    Runnable reviewPromptRunnable = new Runnable() 
    {
        public void run() {            
            final CustomDialog dialog0 = new CustomDialog(MonitorActivity.this);
            dialog0.setTitle(getString(R.string.monitor_diag_useful_title));
            dialog0.setNegativeButton(getString(R.string.monitor_diag_useful_no), new View.OnClickListener() {
                public void onClick(View v) {
                    dialog0.dismiss();

                    String[] keys = new String[]{ "SHOWREVIEW" };
                    String[] values = new String[]{ "N" };
                    config.upsertConfig(keys, values);
                    config.showReview = "N";

                    final CustomDialog dialog = new CustomDialog(MonitorActivity.this);
                    dialog.setTitle(getString(R.string.monitor_diag_opinion_title));
                    dialog.setMessage(getString(R.string.monitor_diag_opinion_content));
                    dialog.setNeutralButton(getString(R.string.monitor_diag_close_window), new View.OnClickListener() {
                        public void onClick(View v) {
                            dialog.dismiss();
                        }
                    });
                    dialog.setPositiveButton(getString(R.string.monitor_diag_opinion_send), new View.OnClickListener() {
                        public void onClick(View v) {
                            dialog.dismiss();
                            
                            Intent intent = new Intent(context, CustomerActivity.class);
                            startActivity(intent);
                            overridePendingTransition(0, 0);
                        }
                    });
                    
                    try
                    {
                        if((context != null) && !((Activity)context).isFinishing())
                        {                                
                            dialog.setCancelable(false);
                            dialog.show();
                        }
                    } catch(Exception e) {}
                }
            });
            dialog0.setPositiveButton(getString(R.string.monitor_diag_useful_yes), new View.OnClickListener() {
                public void onClick(View v) {
                    dialog0.dismiss();

                    final CustomDialog dialog = new CustomDialog(MonitorActivity.this);
                    dialog.setTitle(getString(R.string.monitor_diag_review_title));
                    dialog.setNeutralButton(getString(R.string.monitor_diag_close_window), new View.OnClickListener() {
                        public void onClick(View v) {
                            dialog.dismiss();
                        }
                    });
                    dialog.setPositiveButton(getString(R.string.monitor_diag_review_reg), new View.OnClickListener() {
                        public void onClick(View v) {
                            Intent intent = new Intent(Intent.ACTION_VIEW);
                            // The store URI depends on AppUtils.getStoreType: type "o" picks the
                            // first URI and any other type the second.
                            intent.setData(Uri.parse((AppUtils.getStoreType(context).equals("o")?"onestore://common/product/0000754801":"market://details?id=com.melbetro.saferi")));
                            startActivity(intent);
                            overridePendingTransition(0, 0);
                        }
                    });
                    dialog.setNegativeButton(getString(R.string.monitor_diag_review_no), new View.OnClickListener() {
                        public void onClick(View v) {
                            dialog.dismiss();

                            String[] keys = new String[]{ "SHOWREVIEW" };
                            String[] values = new String[]{ "N" };
                            config.upsertConfig(keys, values);
                            config.showReview = "N";
                        }
                    });
                                       
                    try
                    {
                        if((context != null) && !((Activity)context).isFinishing())
                        {                                
                            dialog.setCancelable(false);
                            dialog.show();
                        }
                    } catch(Exception e) {}
                }
            });
            
            try
            {
                if((context != null) && !((Activity)context).isFinishing())
                {                                
                    dialog0.setCancelable(false);
                    dialog0.show();
                }
            } catch(Exception e) {}
        }
    };

    /**
     * Back must be pressed twice within 2 seconds to close. The first press shows a toast, sets
     * backPressed and posts message 0, which clears it after 2000 ms. That first press returns
     * without reaching super.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if((keyCode == KeyEvent.KEYCODE_BACK)) {
             if(backPressed == false) {
                 toast = Toast.makeText(this, getString(R.string.comm_msg_press_back_again), Toast.LENGTH_SHORT);
                 toast.show();
                 backPressed = true;
                 handler.sendEmptyMessageDelayed(0, 2000);

                 return false;
             } else {
                // The second press cancels the toast most recently stored in the field and
                // finishes the screen.
                toast.cancel();
                finish();
             }         
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Runs on every start: counts it, reloads config on all but the first, shows the debug dump
     * for debug builds or debug mode, then requests the list with the throttle on and no progress.
     * A failed reload returns before the request.
     */
    @Override
    protected void onStart() {
        super.onStart();

        startCount++;
        if(startCount != 1)
        {
            int loadres = config.loadConfig();
            if (loadres < 0) {
                Toast.makeText(this, getString(R.string.comm_err_config_load), Toast.LENGTH_SHORT).show(); return;
            }
        }

        if(packetSender.buildTypeFlag.equals("D") || config.debugYn.equals("Y"))
        {
            TextView v = (TextView)findViewById(R.id.txt_debug);
            String info = config.dumpText;
            // Fields in dumpText separated by "|" are shown one per line. The pipe is escaped
            // because replaceAll takes a regular expression.
            info = info.replaceAll("\\|", "\n");
            v.setText(info); v.setVisibility(View.VISIBLE);
        }
                
        reloadList(true, false);
    }

    /**
     * Empties the address queue and the lookup counter, and drops the results of lookups still
     * running for the old cards. Called before the cards are rebuilt.
     */
    public void resetState()
    {
        // Advancing geoBuild makes every running lookup's wrapper drop its result, which is why
        // the counter can be set to 0 here.
        geoBuild++;
        pendingGeoCount = 0;
        pendingEntryCount = 0;
        // All 300 slots are cleared, not only the used ones, so no earlier text remains in the
        // arrays.
        for(int i = 0; i < 300; i++)
        {
            entryLongitudes[i] = 0;
            entryLatitudes[i] = 0;
            entryTypes[i] = 0;
            entryFlags[i] = 0;
            entryLengths[i] = 0;
            entryTexts[i] = "";
        }
    }
}
