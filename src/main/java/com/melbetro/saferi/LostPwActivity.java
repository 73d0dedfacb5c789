/*
 * Lets a user recover a lost password by sending the entered ID, plus either an email address or a
 * phone number, to the server and showing the server's verdict. onClick validates the fields for
 * the pressed button and records that choice in selectedMode. It then builds a 209-byte request
 * with code 2112 and starts a PacketRequestTask with this activity as the callback. onResponse
 * checks the reply, re-reads the same input fields and formats a result message, so it relies on
 * selectedMode still holding the mode of the request that was sent. onCreate must load config and
 * app info first, because request headers are written from them.
 */
package com.melbetro.saferi;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import app.device.DeviceInfo;
import app.device.ResponseCallback;

import com.hbb20.CountryCodePicker;

import java.nio.ByteBuffer;
import java.util.Arrays;

public class LostPwActivity extends Activity implements View.OnClickListener, ResponseCallback {
    public Context context = this;
    public ConfigStore config = new ConfigStore(this);
    public DeviceInfo packetManager = new DeviceInfo(this);

    /**
     * Stays 0 until one of the two buttons is pressed; with 0, onResponse leaves id empty and
     * result 1 produces no message.
     */
    public byte selectedMode = 0;      // 선택된 항목. 1=Email, 2=전화번호

    /* 디버깅로그 write */
    public void logLostPw(String str) {
        ((SaferiApplication) context.getApplicationContext()).writeLog("[LSTPW]" + str);
    }

    /* 응답패킷 컨트롤 */
    @Override
    public void onResponse(int ret_code, byte[] rcv_packet, String err_msg) {
        /* 예외처리 */
        if (ret_code < 0) {
            // A negative ret_code means the exchange itself failed, so the packet is not parsed at
            // all.
            String log = String.format(getString(R.string.comm_err_comm_normal) + "\n[ERR(%d) %s]", ret_code, err_msg);
            Toast.makeText(this, log, Toast.LENGTH_LONG).show();
            /* 디버깅로그 write */
            logLostPw(log);
            return;
        }
        /* buffer를 통해 정보 불러오기 */
        ByteBuffer buf = ByteBuffer.wrap(rcv_packet);

        // Offsets are absolute within the packet: the reply code is a big-endian short at byte 9
        // and the result type a byte at 49, so body data starts at 50.
        short tr_code = buf.getShort(9);
        byte result_type = buf.get(49);

        String msg = "";
        String msgLog = "";
        short err_code = 0;
        short msgLen = 0;
        /* 예외처리 - result_type이 69 / 73 일 때 (오류) */
        if (result_type == 'E' || result_type == 'I') {
            err_code = buf.getShort(50);
            msgLen = buf.getShort(52);
            // The text is msgLen bytes starting at 54, decoded with the platform default charset;
            // a msgLen reaching past the array end would throw.
            msg = new String(rcv_packet, 54, msgLen).trim();
            /* 토스트 */
            if (result_type == 'E') {
                msgLog = msg + "[" + err_code + "]";
                Toast.makeText(context, msgLog, Toast.LENGTH_LONG).show();
                /* 디버깅로그 write */
                logLostPw(msgLog);
            /* 오류 알림창 생성 */
            } else if (result_type == 'I') {
                AppUtils.showMessage(context, msg, false);
            }
            return;
        }
        /* 예외처리 - 패킷오류 */
        else if (tr_code != 2112) return;

        /* 세부 정보 알아내기 */
        byte result = buf.get(50);

        // The reply does not echo the request, so the text for the result message is read back
        // from the input fields; if the user edited them after sending, the message shows the
        // edited values.
        String id = "";
        String id1 = "";
        String id2 = "";
        String email = "";
        String min = "";

        /* 요청정보 불러오기 */
        if (selectedMode == 1) {
            EditText edit_id1 = (EditText)findViewById(R.id.edit_id1);
            id1 = edit_id1.getText().toString().trim();
            id = id1;
        }
        else if (selectedMode == 2) {
            EditText edit_id2 = (EditText)findViewById(R.id.edit_id2);
            id2 = edit_id2.getText().toString().trim();
            id = id2;
        }
        EditText edit_email = (EditText)findViewById(R.id.edit_email);
        email = edit_email.getText().toString().trim();
        EditText edit_min = (EditText)findViewById(R.id.edit_min);
        min = edit_min.getText().toString().trim();

        /* 결과에 따른 문구 표시 */
        if (result == 1) {
            // Result codes 1 to 6 each pick a string resource; any other code leaves msg empty,
            // which clears the result text.
            if (selectedMode == 1)
                msg = String.format(getString(R.string.lostpw_txt_result2), email);
            else if (selectedMode == 2)
                msg = String.format(getString(R.string.lostpw_txt_result2), min);
        }
        else if (result == 2)
            msg = String.format(getString(R.string.lostpw_txt_result3), id);
        else if (result == 3)
            msg = String.format(getString(R.string.lostpw_txt_result7), id);
        else if (result == 4)
            msg = String.format(getString(R.string.lostpw_txt_result8), email);
        else if (result == 5)
            msg = String.format(getString(R.string.lostpw_txt_result4), min);
        else if (result == 6)
            msg = getString(R.string.lostpw_txt_result9);

        // Resources are passed through AppUtils.fromHtml, so they may carry markup such as bold
        // text.
        TextView txt = (TextView)findViewById(R.id.lostpw_txt_result);
        txt.setText(AppUtils.fromHtml(msg));
    }

    /* 클릭 이벤트 */
    @Override
    public void onClick(View v) {
        if(v == findViewById(R.id.ico_back)) {
            finish();
        }
        else if(v == findViewById(R.id.txt_btn_email) || v == findViewById(R.id.txt_btn_phone)) {
            // The outer condition guarantees one of the two branches below runs, so edit_id is
            // never null when read.
            EditText edit_id = null;
            if(v == findViewById(R.id.txt_btn_email)) {
                selectedMode = 1;
                edit_id = (EditText)findViewById(R.id.edit_id1);
            }
            else if(v == findViewById(R.id.txt_btn_phone)) {
                selectedMode = 2;
                edit_id = (EditText)findViewById(R.id.edit_id2);
            }

            EditText edit_txt;
            String id = edit_id.getText().toString().trim();
            // A non-empty return from the check is taken as the error text to show; an empty
            // string means the ID passed.
            String chk_txt = AppUtils.checkId(id, this);
            if(!chk_txt.equals("")) {
                Toast.makeText(this, chk_txt, Toast.LENGTH_SHORT).show();
                edit_id.requestFocus();
                return;
            }

            String email = "";
            String min = "";

            if(selectedMode == 1) {
                edit_txt = (EditText)findViewById(R.id.edit_email);
                email = edit_txt.getText().toString().trim();
                chk_txt = AppUtils.checkEmail(email, this);
                if(!chk_txt.equals("")) {
                    Toast.makeText(this, chk_txt, Toast.LENGTH_SHORT).show();
                    edit_txt.requestFocus();
                    return;
                }
            }
            else if(selectedMode == 2) {
                edit_txt = (EditText)findViewById(R.id.edit_min);
                min = edit_txt.getText().toString().trim();
                chk_txt = AppUtils.checkPhoneNumber(min, context);
                if(!chk_txt.equals("")) {
                    Toast.makeText(this, chk_txt, Toast.LENGTH_SHORT).show();
                    edit_txt.requestFocus();
                    return;
                }

                CountryCodePicker ccp = (CountryCodePicker)findViewById(R.id.ccp);
                // The number must end up as digits only, because it is later parsed with
                // Long.parseLong, which throws on anything else.
                min = AppUtils.toInternationalNumber(min, ccp.getSelectedCountryCode());
            }

            // Body layout after the 50-byte header: ID 50 bytes at 50, mode byte at 100, email 50
            // bytes at 101, number as an 8-byte long at 151, ending at 159; bytes 159 to 208 stay
            // zero.
            short PacketLength = 209;
            byte[] send_buf = new byte[PacketLength];
            Arrays.fill(send_buf, (byte)0x00);

            /* 패킷 만들기 */
            ByteBuffer buf = ByteBuffer.wrap(send_buf);
            buf.position(50);

            // Byte length, not character count, decides truncation, since multi-byte characters
            // take more space; a 60-byte ID keeps its first 50 bytes.
            if(id.getBytes().length <= 50) {
                buf.put(id.getBytes());
            }
            else {
                buf.put(id.getBytes(), 0, 50);
            }
            // Padding keeps the mode byte at offset 100 for any ID length; a 12-byte ID gets 38
            // zeros, and for IDs of 50 bytes or more the loop runs zero times.
            for(int i=0 ; i<50-id.getBytes().length ; i++) {
                buf.put((byte)0x00);
            }

            // The mode byte tells the server which field to check; email stays empty in mode 2 and
            // the number is 0 in mode 1.
            buf.put(selectedMode);

            if(email.getBytes().length <= 50) {
                buf.put(email.getBytes());
            }
            else {
                buf.put(email.getBytes(), 0, 50);
            }
            for(int i=0 ; i<50-email.getBytes().length ; i++) {
                buf.put((byte)0x00);
            }

            long for_min = 0L;
            if( !min.equals("") ) {
                for_min = Long.parseLong(min);
            }
            buf.putLong(for_min);

            // The header fills bytes 0 to 49 after the body is written; 2112 is also the code
            // onResponse requires in the reply.
            packetManager.writeHeader(config, send_buf, PacketLength, (short)2112, (byte)0x00);

            /* PacketRequestTask 생성 */
            new PacketRequestTask(this,this, true, config, packetManager, send_buf, config.minNo, true).execute();
       }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    /* 화면 초기화 */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // AppUtils.init runs before super.onCreate, so it is done before anything else on this
        // screen.
        AppUtils.init();
        super.onCreate(savedInstanceState);

        /* Uncaught Exception Handler (전역 예외처리) 설정 */
        Thread.setDefaultUncaughtExceptionHandler(((SaferiApplication)getApplicationContext()).crashHandler);

        // Android requires window features to be requested before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_lostpw);

        /* 환경 설정 */
        if (config.loadConfig() < 0) {
            // Returning here leaves no click listeners attached, so none of the buttons respond.
            Toast.makeText(this, getString(R.string.comm_err_config_load), Toast.LENGTH_SHORT).show();
            return;
        }

        /* 앱 정보 로드 */
        int msg_code = packetManager.loadAppInfo();
        if (msg_code < 0) {
            Toast.makeText(this, getString(R.string.comm_err_packetman_load) + " ERR" + msg_code, Toast.LENGTH_SHORT).show();
            return;
        }

        /* 클릭 이벤트 리스너 */
        View btnBack = findViewById(R.id.ico_back);
        btnBack.setOnClickListener(this);
        View btnMobile = findViewById(R.id.txt_btn_phone);
        btnMobile.setOnClickListener(this);
        View btnEmail = findViewById(R.id.txt_btn_email);
        btnEmail.setOnClickListener(this);
        View edit_id1 = findViewById(R.id.edit_id1);
        // Focus starts in the email-mode ID field.
        edit_id1.requestFocus();
    }
}
