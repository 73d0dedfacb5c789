/*
 * Shows the entries registered for one zone, whose sequence number and name come from the intent
 * extras, and lets each entry be modified or deleted. onCreate loads the config and app info, then
 * requestList sends a list request (function 1, protocol 2920) through PacketRequestTask.
 * onResponse renders the reply's list, with one row and four checkboxes per entry. The row's
 * modify and delete listeners read the row's tag, confirm in a dialog, then call sendChange with
 * function 3 or 4, and that reply is rendered again by onResponse. The checkbox arrays are the
 * shared state: onResponse fills them by row index and sendChange reads them at that index.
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
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import dialog.CustomDialog;
import app.device.DeviceInfo;
import app.device.ResponseCallback;

import java.nio.ByteBuffer;
import java.util.Arrays;

public class AlimSmartActivity extends Activity implements View.OnClickListener, ResponseCallback {
    public Context m_context;

    public ConfigStore m_config;
    public DeviceInfo m_packetMan;
    public CustomDialog m_dialog;

    private int m_seqZone;
    private String m_name;

    private CheckBox[] m_chkLeave;
    private CheckBox[] m_chkArrive;
    private CheckBox[] m_chkSound;
    private CheckBox[] m_chkNoti;

    /**
     * The four checkbox arrays cap the list at 300 rows, and the loop in onResponse stops at that
     * length.
     */
    public AlimSmartActivity() {
        m_context = null;
        m_config = null;
        m_packetMan = null;
        m_dialog = null;
        m_seqZone = 0;
        m_name = "";
        m_chkLeave = new CheckBox[300];
        m_chkArrive = new CheckBox[300];
        m_chkSound = new CheckBox[300];
        m_chkNoti = new CheckBox[300];
        m_context = this;
        m_config = new ConfigStore(m_context);
        m_packetMan = new DeviceInfo(this);
        m_dialog = null;
    }

    /**
     * If the config or app info fails to load, a toast is shown and the method returns before the
     * buttons are wired or the list is requested, so the screen stays empty.
     */
    protected void onCreate(Bundle savedInstanceState) {
        int ret;
        AppUtils.init();
        super.onCreate(savedInstanceState);
        // The cast requires the application object to be a SaferiApplication.
        Thread.setDefaultUncaughtExceptionHandler(((SaferiApplication)getApplicationContext()).crashHandler);
        // Android requires window features to be requested before setContentView adds the content.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_alim_smart);
        if(m_config.loadConfig() < 0) {
            Toast.makeText(this, getString(R.string.comm_err_config_load), Toast.LENGTH_SHORT).show();
            return;
        }
        ret = m_packetMan.loadAppInfo();
        if(ret < 0) {
            Toast.makeText(this, (new StringBuilder()).append(getString(R.string.comm_err_packetman_load)).append(" ERR").append(ret).toString(), Toast.LENGTH_SHORT).show();
            return;
        }
        // Any exception while reading the extras is swallowed, which leaves the zone at 0 and the
        // name empty.
        try
        {
            Intent i = getIntent();
            if(i != null)
            {
                Bundle val = i.getExtras();
                if(val != null)
                {
                    m_seqZone = val.getInt("SEQ_ZONE");
                    m_name = val.getString("NAME");
                }
            }
        }
        catch(Exception exception) { }
        // Bundle.getString returns null for a missing key, and this guard keeps "null" out of the
        // title.
        if(m_name == null)
            m_name = "";
        ((TextView)findViewById(R.id.txt_title)).setText((new StringBuilder()).append("[").append(m_name).append("] ").append(getString(R.string.alimsmart_txt_title)).toString());
        findViewById(R.id.ico_back).setOnClickListener(this);
        findViewById(R.id.alim_smart_add).setOnClickListener(this);
        requestList();
    }

    public void onDestroy() {
        super.onDestroy();
    }

    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Builds the list request: function 1 at offset 50, the login sequence at 51 to 54 and the
     * zone at 55 to 58, big-endian by ByteBuffer default, with the rest left zero. The activity,
     * which implements ResponseCallback, is handed to the task.
     */
    public void requestList() {
        byte tempPacket[] = new byte[89];
        Arrays.fill(tempPacket, (byte)0);
        ByteBuffer buffer = ByteBuffer.wrap(tempPacket);
        // request body starts after the packet header
        buffer.position(50);
        buffer.put((byte)1);
        buffer.putInt(m_config.loginSeq);
        buffer.putInt(m_seqZone);
        // writeHeader gets the full length of 89 and code 2920, the same protocol code onResponse
        // checks at offset 9.
        m_packetMan.writeHeader(m_config, tempPacket, (short)tempPacket.length, (short)2920, (byte)0);
        (new PacketRequestTask(this, this, true, m_config, m_packetMan, tempPacket, m_config.minNo, false)).execute(new String[0]);
    }

    /**
     * Views are matched by identity against findViewById results.
     */
    public void onClick(View v) {
        if(v == findViewById(R.id.ico_back))
            finish();
        else
        if(v == findViewById(R.id.alim_smart_add))
        {
            Bundle bu = new Bundle();
            bu.putInt("SEQ_ZONE", m_seqZone);
            Intent i = new Intent(m_context, AlimSmartAddActivity.class);
            i.putExtras(bu);
            // Request code 0. onActivityResult reloads the list whatever the result, so a
            // cancelled add also refreshes.
            startActivityForResult(i, 0);
            overridePendingTransition(0, 0);
        }
    }

    /**
     * Function 3 modifies and 4 deletes. Offsets: function 50, login 51, zone 55, IMEI 59 (15 bytes,
     * zero-padded), min 74, type 82, constant 2 at 83, sound 84, notice 85, and zeros at 86 to 88,
     * filling all 89 bytes. The index must be a row from the last rendered list, because the
     * checkbox arrays are read at it.
     */
    public void sendChange(String imei, long min, byte func, int index) {
        byte tempPacket[] = new byte[89];
        Arrays.fill(tempPacket, (byte)0);
        ByteBuffer buffer = ByteBuffer.wrap(tempPacket);
        buffer.position(50);
        buffer.put(func);
        buffer.putInt(m_config.loginSeq);
        buffer.putInt(m_seqZone);
        // getBytes uses the platform default charset. The IMEI must fit in 15 bytes: a 10-byte
        // IMEI gets 5 zero bytes from the loop, so the MIN starts at offset 74.
        buffer.put(imei.getBytes());
        for(int i = 0; i < 15 - imei.getBytes().length; i++)
            buffer.put((byte)0);

        buffer.putLong(min);
        // The type byte is 3 when both boxes are checked, 1 for leave only, 2 for arrive only and
        // 0 for neither. onResponse decodes it the same way, reading 1 or 3 as leave and 2 or 3 as
        // arrive.
        if(m_chkLeave[index].isChecked() && m_chkArrive[index].isChecked())
            buffer.put((byte)3);
        else
        if(m_chkLeave[index].isChecked())
            buffer.put((byte)1);
        else
        if(m_chkArrive[index].isChecked())
            buffer.put((byte)2);
        else
            buffer.put((byte)0);
        buffer.put((byte)2);
        // Sound and notice are sent as 1 when on and 2 when off, never 0. onResponse checks only
        // for 1.
        if(m_chkSound[index].isChecked())
            buffer.put((byte)1);
        else
            buffer.put((byte)2);
        if(m_chkNoti[index].isChecked())
            buffer.put((byte)1);
        else
            buffer.put((byte)2);
        // These three zeros bring the position to 89, the end of the array.
        buffer.put((byte)0);
        buffer.put((byte)0);
        buffer.put((byte)0);
        m_packetMan.writeHeader(m_config, tempPacket, (short)tempPacket.length, (short)2920, (byte)0);
        (new PacketRequestTask(this, this, true, m_config, m_packetMan, tempPacket, m_config.minNo, false)).execute(new String[0]);
    }

    /**
     * Handles both the list reply and the modify or delete reply. After the result toast for
     * function 3 or 4, execution continues and the list is rebuilt from the same packet.
     */
    public void onResponse(int result, byte recvPacket[], String errOutputLine) {
        byte msgType;
        byte func;
        byte regFlag;
        short protocol;
        if(result < 0)
        {
            Object args[] = new Object[2];
            args[0] = Integer.valueOf(result);
            args[1] = errOutputLine;
            errOutputLine = String.format((new StringBuilder()).append(getString(R.string.comm_err_comm_normal)).append("\n[ERR(%d) %s]").toString(), args);
            Toast.makeText(this, errOutputLine, Toast.LENGTH_LONG).show();
            log(errOutputLine);
            return;
        }
        // 53 bytes is the minimum, so that the list count at offset 52 exists.
        if(recvPacket == null || recvPacket.length < 53)
        {
            Toast.makeText(this, getString( R.string.comm_err_packet ), Toast.LENGTH_SHORT).show();
            return;
        }
        ByteBuffer bufRecv = ByteBuffer.wrap(recvPacket);
        protocol = bufRecv.getShort(9);
        msgType = bufRecv.get(49);
        // Types 69 and 73 mark an error or notice reply. The code is at 50, the message length at 52 and
        // the text starts at 54.
        if(msgType == 69 || msgType == 73)
        {
            // At least 54 bytes are needed so that the length at 52 can be read and the text
            // offset is valid.
            if(recvPacket.length < 54)
            {
                Toast.makeText(this, getString( R.string.comm_err_packet ), Toast.LENGTH_SHORT).show();
                return;
            }
            short errNo = bufRecv.getShort(50);
            short lenMsg = bufRecv.getShort(52);
            // The declared length is clamped to the bytes actually present. A 60-byte packet that
            // declares 20 yields min(20, 6) = 6, and a negative length yields 0.
            int msgLen = Math.max(0, Math.min(lenMsg, recvPacket.length - 54));
            errOutputLine = (new String(recvPacket, 54, msgLen)).trim();
            // Type 69 is toasted with its code appended and logged; type 73 is shown through
            // AppUtils.showMessage without the code.
            if(msgType == 69)
            {
                errOutputLine = (new StringBuilder()).append(errOutputLine).append("[").append(errNo).append("]").toString();
                Toast.makeText(m_context, errOutputLine, Toast.LENGTH_LONG).show();
                log(errOutputLine);
            } else
            if(msgType == 73)
                AppUtils.showMessage(m_context, errOutputLine, false);
            return;
        }
        // This check comes after the error types, so error and notice replies are accepted
        // whatever their protocol.
        if (protocol != 2920) {
            Toast.makeText(this, getString( R.string.comm_err_packet ), Toast.LENGTH_SHORT).show();
            return;
        }
        // regFlag 1 means success. The count is read unsigned, so it ranges from 0 to 255.
        func = bufRecv.get(50);
        regFlag = bufRecv.get(51);
        int listCount = AppUtils.toUnsigned(bufRecv.get(52));
        if(func == 3) {
            if(regFlag == 1) {
                Toast.makeText(this, getString(R.string.alimsmart_result_modify_ok), Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(this, getString(R.string.alimsmart_result_modify_fail), Toast.LENGTH_SHORT).show();
            }
        } else if(func == 4) {
            if(regFlag == 1) {
                Toast.makeText(this, getString(R.string.alimsmart_result_delete_ok), Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(this, getString(R.string.alimsmart_result_delete_fail), Toast.LENGTH_LONG).show();
            }
        }

        LayoutInflater inflaterAlimList = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        LinearLayout bodyLayout = (LinearLayout) this.findViewById(R.id.bodycontainer);
        // Clears the previous rows before rendering, so each reply replaces the whole list.
        bodyLayout.removeAllViewsInLayout();

        // The first entry starts right after the count byte. totalLen tracks each entry's start
        // and nPos walks its fields.
        int nPos = 52 + 1;
        int totalLen = 52 + 1;
        if(listCount == 0) {
            TextView tvNoData = new TextView(this);
            tvNoData.setText((new StringBuilder()).append("\n\n\n").append(getString(R.string.alimsmart_txt_result)).append("\n\n\n\n").toString());
            tvNoData.setTextSize(16F);
            tvNoData.setTextColor(Color.parseColor("#FFFFFF"));
            tvNoData.setTypeface(Typeface.DEFAULT_BOLD);
            tvNoData.setGravity(Gravity.CENTER);
            bodyLayout.addView(tvNoData);
        }
        // Each entry reads 97 bytes (15+8+1+1+1+4+30+1+35+1) but is spaced 100 apart, so row i
        // starts at 53 + 100·i. A second entry starting at 153 is read only if the packet holds at
        // least 250 bytes.
        for(int i = 0; i < listCount && i < m_chkLeave.length && totalLen + 97 <= recvPacket.length; i++)
        {
            // String.trim strips characters up to U+0020, which includes the zero padding.
            String imei = (new String(recvPacket, nPos, 15)).trim();
            nPos += 15;
            long min = bufRecv.getLong(nPos);
            nPos += 8;
            byte alimType = bufRecv.get(nPos);
            nPos++;
            // second type byte is read but not used
            bufRecv.get(nPos);
            nPos++;
            byte sound = bufRecv.get(nPos);
            nPos++;
            int regDate = bufRecv.getInt(nPos);
            nPos += 4;
            String modelName = (new String(recvPacket, nPos, 30)).trim();
            nPos += 30;
            byte interval = bufRecv.get(nPos);
            nPos++;
            String nickname = (new String(recvPacket, nPos, 30)).trim();
            // The nickname field is 30 bytes. The next 5 bytes are skipped before the notice byte.
            nPos += 35;
            byte noti = bufRecv.get(nPos);
            if(modelName == null)
                modelName = "";
            if(nickname == null)
                nickname = "";
            LinearLayout itemEntry = (LinearLayout)inflaterAlimList.inflate(R.layout.activity_alim_smart_data, null);
            Object args[] = new Object[1];
            // Rows are numbered from 1 in the display.
            args[0] = Short.valueOf((short)(i + 1));
            String value = String.format("%d.", args);
            TextView txtView = (TextView) itemEntry.findViewById(R.id.txt_no);
            txtView.setText(value);
            value = AppUtils.formatPhoneNumber(m_context, m_config.countryCode, min, true);
            // An unnamed entry shows its formatted MIN as the nickname.
            if(nickname.equals("")) {
                nickname = value;
            }
            txtView = (TextView)itemEntry.findViewById(R.id.txt_nickname);
            txtView.setText(nickname);
            txtView = (TextView)itemEntry.findViewById(R.id.txt_min);
            txtView.setText(value);

            // Uses the first twelve characters in groups of 4, 2 and 2 joined by dots, then a
            // newline, then 2 and 2 joined by a colon. The string must have at least twelve
            // characters.
            value = AppUtils.toDateTimeString(regDate);
            value = String.format("%s.%s.%s\n%s:%s", value.substring(0, 4), value.substring(4, 6), value.substring(6, 8), value.substring(8, 10), value.substring(10, 12));
            txtView = (TextView)itemEntry.findViewById(R.id.txt_regdate);
            txtView.setText(value);
            
            value = (new StringBuilder()).append(getString(R.string.alimsmart_txt_model)).append(": ").append(modelName).toString();
            txtView = (TextView)itemEntry.findViewById(R.id.txt_brand);
            txtView.setText(value);

            args = new Object[1];
            // Read unsigned, so a stored byte of 200 displays as 200 rather than -56.
            args[0] = Integer.valueOf(AppUtils.toUnsigned(interval));
            value = String.format(getString(R.string.alimsmart_txt_interv), args);
            txtView = (TextView)itemEntry.findViewById(R.id.txt_interv);
            txtView.setText(value);
            CheckBox checkbox = (CheckBox)itemEntry.findViewById(R.id.checkbox_leave);
            if(alimType == 1 || alimType == 3)
                checkbox.setChecked(true);
            else
                checkbox.setChecked(false);
            // Stored at the row index i that also goes into the row's tag, which is how sendChange
            // finds this row's boxes.
            m_chkLeave[i] = checkbox;
            checkbox = (CheckBox)itemEntry.findViewById(R.id.checkbox_arrive);
            if(alimType == 2 || alimType == 3)
                checkbox.setChecked(true);
            else
                checkbox.setChecked(false);
            m_chkArrive[i] = checkbox;
            checkbox = (CheckBox)itemEntry.findViewById(R.id.checkbox_sound);
            if(sound == 1)
                checkbox.setChecked(true);
            else
                checkbox.setChecked(false);
            m_chkSound[i] = checkbox;
            checkbox = (CheckBox)itemEntry.findViewById(R.id.checkbox_noti);
            if(noti == 1)
                checkbox.setChecked(true);
            else
                checkbox.setChecked(false);
            m_chkNoti[i] = checkbox;
            // The tag is "imei,min,row". The listeners split it on commas, and the first field
            // is sent back as the IMEI field of the change request.
            value = String.format("%s,%d,%d", new Object[] {
                imei, Long.valueOf(min), Integer.valueOf(i)
            });
            LinearLayout btl = (LinearLayout)itemEntry.findViewById(R.id.alim_smart_mod);
            btl.setTag(value);
            // Each row gets its own listener instance, which keeps the fields parsed from that
            // row's tag.
            btl.setOnClickListener(new ModifyClickListener(this));
            value = String.format("%s,%d,%d", new Object[] {
                imei, Long.valueOf(min), Integer.valueOf(i)
            });
            btl = (LinearLayout)itemEntry.findViewById(R.id.alim_smart_del);
            btl.setTag(value);
            btl.setOnClickListener(new DeleteClickListener(this));
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            bodyLayout.addView(itemEntry, lp);

            // each entry takes 100 bytes
            nPos = totalLen + 100;
            // Both cursors jump to the next entry's start, so the bytes read within an entry never
            // move the stride.
            totalLen = nPos;
        }

    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        requestList();
    }

    /**
     * Prefixes "[ALIMS]" and writes through the application's writeLog.
     */
    public void log(String msg) {
        ((SaferiApplication)m_context.getApplicationContext()).writeLog((new StringBuilder("[ALIMS]")).append(msg).toString());
    }


}
