/*
 * Collects the user's phone number to finish sign-up for an id and name passed in as extras.
 * onCreate loads the config and device info, limits input to digits and enables OK from nine
 * characters on. onClick validates the number and lays out a 426-byte request with TR code 2131,
 * which PacketRequestTask sends. onResponse parses the reply. On success it stores the login
 * fields in ConfigStore and moves on to IntroActivity; otherwise it shows an error toast and
 * stays. Back must be pressed twice within two seconds to leave.
 */
package com.melbetro.saferi;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.EditText;
import android.widget.Toast;

import app.device.DeviceInfo;
import app.device.ResponseCallback;

import dialog.CustomDialog;

import com.hbb20.CountryCodePicker;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.regex.Pattern;

public class PhoneNumberActivity extends Activity implements OnClickListener, ResponseCallback {
    public Context context = this;
    public ConfigStore config = new ConfigStore(this);
    public DeviceInfo packetManager = new DeviceInfo(this);
    public CustomDialog dialog = null;
    public EditText numberInput = null;

    /**
     * Filled from the ID and NAME extras and set to empty when absent. Both are written into the
     * request body.
     */
    public String userId = "";
    public String userName = "";


    /**
     * Tags each log line with [PHONE] and passes it to the application's writeLog.
     */
    public void log(String msg) {
        ((SaferiApplication)this.context.getApplicationContext()).writeLog("[PHONE]"+msg);
    }

    @Override
    public void onResponse(int packetResultCode, byte[] packet, String errMsg) {

        // A negative code means the exchange itself failed; the code and errMsg are shown and
        // logged.
        if ( packetResultCode < 0 ) {
            String msg = String.format(getString(R.string.comm_err_comm_normal) + "\n[ERR(%d) %s]", packetResultCode, errMsg);
            Toast.makeText(PhoneNumberActivity.this, msg, Toast.LENGTH_LONG).show();
            log(msg);
            return;
        }
        
        // ByteBuffer reads big-endian. The TR code is a short at offset 9 and the result type a
        // byte at offset 49.
        ByteBuffer body = ByteBuffer.wrap(packet);
        short trCode = body.getShort(9);
        byte resultType = body.get(49);

        // Error and info replies carry an error code short at 50, a message length short at 52 and
        // the message text from 54. A length of 12 reads bytes 54 to 65. 'E' appends the code and
        // shows a toast, 'I' uses AppUtils.showMessage, and both return.
        if (resultType == 'E' || resultType == 'I') {
            short errorCode = body.getShort(50);
            short messageLength = body.getShort(52);
            // The bytes are decoded with the platform default charset, and padding is trimmed.
            String msg = new String(packet, 54, messageLength).trim();

            if (resultType == 'E') {
                msg += "[" + errorCode + "]";
                Toast.makeText(this.context, msg, Toast.LENGTH_LONG).show();
                log(msg);
            } else if (resultType == 'I') {
                AppUtils.showMessage(this.context, msg, false);
            }
            return;
        }
        
        // 2131 is the TR code onClick sends. Any other code ends in the generic packet error
        // toast.
        if ( trCode == 2131 ) { // 전화번호 저장
            
            // The reply gives the IMEI as 15 bytes at 11 to 25, the MIN number as a long at 26 to
            // 33, the country as 2 bytes at 41, a result byte at 51 and the login sequence int at
            // 52 to 55.
            String imei = new String(packet, 11 ,15).trim();
            long minNo = body.getLong(26);
            String countryCode = new String(packet, 41, 2).trim();
            byte resultCode = body.get(51);
            int loginSeq = body.getInt(52);
            // A result of 1 stores the login in memory. loginEmail copies the id, and social is
            // set to 1.
            if ( resultCode == 1 ) {
                this.config.autoLogin       = "Y";
                this.config.loginId         = this.userId;
                this.config.loginSeq        = loginSeq;
                this.config.imei            = imei;
                this.config.minNo           = minNo;
                this.config.countryCode     = countryCode;
                this.config.loginEmail = this.config.loginId;
                this.config.social = 1;

                // The key and value arrays are parallel, so their order must match. A return of
                // zero or less shows a save error and keeps the user on this screen.
                long ret = this.config.upsertConfig(
                    new String[]{"AUTOLOGIN", "LOGINID", "LOGINSEQ", "IMEI", "MINNO", "COUNTRYCD", "LOGINEMAIL", "SOCIAL"},
                    new String[]{
                    		this.config.autoLogin,
                            this.config.loginId,
                            Integer.toString(this.config.loginSeq),
                            this.config.imei,
                            Long.toString(this.config.minNo),
                            this.config.countryCode,
                            this.config.loginEmail,
                            Byte.toString(this.config.social)
                    }
                );
                if ( ret <= 0 ) {
                    Toast.makeText(this.context, getString(R.string.comm_err_config_save), Toast.LENGTH_SHORT).show();
                    return;
                } else {
                    Intent intent = new Intent(this, IntroActivity.class);
                    startActivity(intent);
                    overridePendingTransition(android.R.anim.fade_in, 0);
                    finish();
                }
            } else {
                Toast.makeText(this, getString(R.string.phonenumber_alert_fail), Toast.LENGTH_SHORT).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.comm_err_packet), Toast.LENGTH_SHORT).show();
        }
    }

    // 버튼 클릭
    @Override
    public void onClick(View v) {

        Intent intent = null;
        Bundle bundle = null;

        if (v == findViewById(R.id.btn_ok)) {
            String checkNumber = this.numberInput.getText().toString().trim();
            // checkPhoneNumber returns an empty string when the number passes. Anything else is
            // shown as the error, and focus returns to the input.
            String errorMessage = AppUtils.checkPhoneNumber(checkNumber, PhoneNumberActivity.this);
            if ( !errorMessage.equals("") ) {
                Toast.makeText(this, errorMessage, Toast.LENGTH_SHORT).show();
                this.numberInput.requestFocus();
                return;
            }

            // Body fields begin at offset 50: flag byte 50, int 51, id 55, zeros 105, number 155,
            // country 163, id 165, zeros 215, social 265, name 266, model 316, OS version 346,
            // install key 376. That ends at 384; the rest of the 426 bytes stays zero.
            short packetSize = 426;
            // Body writes start at offset 50, leaving bytes 0 to 49 for writeHeader.
            byte[] postBodyBuffer = new byte[packetSize];
            Arrays.fill(postBodyBuffer, (byte) 0);
            ByteBuffer paramBuffer = ByteBuffer.wrap(postBodyBuffer);
            paramBuffer.position(50);
            paramBuffer.put((byte)1);
            paramBuffer.putInt(0);

            // The id is cut to 50 bytes. The padding loop runs 50 minus the length times, and not
            // at all when the length is over 50, so the field is always 50 bytes. A 12-byte id
            // gets 38 zeros.
            if ( this.userId.getBytes().length <= 50 ) {
                paramBuffer.put(this.userId.getBytes());
            } else {
                paramBuffer.put(this.userId.getBytes(), 0, 50);
            }
            for (int i = 0; i < 50 - this.userId.getBytes().length; i++) {
                paramBuffer.put((byte)0);
            }
            
            // A second 50-byte field stays all zeros.
            for(int i=0; i<50; i++) {
                paramBuffer.put((byte)0);
            }

            // 전화번호
            String fullNumber = AppUtils.toInternationalNumber(
                    checkNumber,
                    ((CountryCodePicker) findViewById(R.id.ccp)).getSelectedCountryCode() );
            // The international number must be all digits and fit in a long, because
            // Long.parseLong throws otherwise. It fills the 8 bytes from 155.
            paramBuffer.putLong(Long.parseLong(fullNumber));

            // 국적
            String countryCode = ((CountryCodePicker) findViewById(R.id.ccp)).getSelectedCountryNameCode().toLowerCase();
            if ( countryCode == null || countryCode.equals("") ) {
                countryCode = "00";
            }
            paramBuffer.put(countryCode.getBytes());

            // id
            if ( this.userId.getBytes().length <= 50 ) {
                paramBuffer.put(this.userId.getBytes());
            } else {
                paramBuffer.put(this.userId.getBytes(), 0, 50);
            }
            for(int i=0; i<50-this.userId.getBytes().length; i++) {
                paramBuffer.put((byte)0);
            }
            // email
            for(int i=0; i<50; i++) {
                paramBuffer.put((byte)0);
            }

            // social status
            paramBuffer.put((byte)1);

            // name, cut to 50 bytes like the id
            if ( this.userName.getBytes().length <= 50 ) {
                paramBuffer.put(this.userName.getBytes());
            } else {
                paramBuffer.put(this.userName.getBytes(), 0, 50);
            }
            for(int i=0; i<50-this.userName.getBytes().length; i++) {
                paramBuffer.put((byte)0);
            }

            // 모델
            paramBuffer.put(this.config.model.getBytes());
            // The model is padded with zeros to 30 bytes.
            for(int i=0; i<30-this.config.model.getBytes().length; i++) {
                paramBuffer.put((byte)0);
            }

            // 버전
            String osVersion = Build.VERSION.RELEASE;
            paramBuffer.put(osVersion.getBytes());
            for(int i=0; i<30-osVersion.getBytes().length; i++) {
                paramBuffer.put((byte)0);
            }

            // The install key long ends the payload at offset 384.
            paramBuffer.putLong(this.config.installKey);

            // writeHeader gets the same buffer, size 426 and TR code 2131 that onResponse later
            // checks.
            this.packetManager.writeHeader(this.config, postBodyBuffer, packetSize, (short)2131, (byte)0);

            // This activity, which implements ResponseCallback, is handed to the task twice along
            // with the config, the device info and the finished buffer.
            new PacketRequestTask(this, this, true, this.config, this.packetManager, postBodyBuffer, this.config.minNo, true).execute();
        }
    }
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }


    // Activity 초기화
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // 공용모듈 초기화
        AppUtils.init();

        super.onCreate(savedInstanceState);


        Thread.setDefaultUncaughtExceptionHandler(((SaferiApplication) getApplicationContext()).crashHandler);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_phonenumber);

        // Unlike the period screen, a failed load closes this activity instead of leaving a
        // half-built screen.
        if ( this.config.loadConfig() < 0 ) {
            Toast.makeText(this, getString(R.string.comm_err_config_load), Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        // 공용객체 초기화
        int errorCode = this.packetManager.loadAppInfo();
        if (errorCode < 0) {
            Toast.makeText(this, getString(R.string.comm_err_packetman_load) + " ERR" + errorCode, Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        // 인텐드 처리
        try {
            Intent intent = getIntent();
            if (intent != null) {
                Bundle bundle = intent.getExtras();
                if (bundle != null) {
                    this.userId = bundle.getString("ID");
                    this.userName = bundle.getString("NAME");
                }
            }
        } catch (Exception eIntent) { }

        if ( this.userId == null ) {
            this.userId = "";
        }
        if ( this.userName == null ) {
            this.userName = "";
        }

        // The handler is created in onCreate on the main thread. Message 0 resets the back flag,
        // and returning true marks the message as handled.
        this.handler = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                if( msg.what == 0 ) {
                    backPressed = false;
                }
                return true;
            }
        });

        // 화면 초기화
        InputFilter inputFilter = new InputFilter() {
            @Override
            public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                // Each inserted chunk must be all digits, or it is dropped whole. Pasting
                // "010-1234" inserts nothing. Deletions pass because returning "" keeps the empty
                // replacement.
                Pattern ps = Pattern.compile("^[0-9]+$");
                if( !ps.matcher(source).matches() ) {
                    return "";
                }
                return null;
            }
        };

        TextWatcher textWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // OK turns blue and enabled at nine or more characters. Eight digits leave it grey
                // and disabled.
                if (PhoneNumberActivity.this.numberInput.getText().toString().length() >= 9) {
                    findViewById(R.id.btn_ok).setBackgroundColor(Color.parseColor("#0166AF"));
                    findViewById(R.id.btn_ok).setEnabled(true);
                } else {
                    findViewById(R.id.btn_ok).setBackgroundColor(Color.parseColor("#C6C7C9"));
                    findViewById(R.id.btn_ok).setEnabled(false);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        };


        this.numberInput = (EditText) findViewById(R.id.edit_min);

        this.numberInput.setFilters(new InputFilter[] {inputFilter});
        this.numberInput.addTextChangedListener(textWatcher);

        findViewById(R.id.btn_ok).setOnClickListener(this);
    }


    /**
     * These back-press fields sit below the methods, but handler is only assigned in onCreate,
     * before any key event.
     */
    private Toast toast;
    private boolean backPressed = false;
    private Handler handler = null;

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // The first back press shows a toast and schedules the flag reset in 2000 ms, returning
        // false without calling super. A second press within that window cancels the toast and
        // finishes the activity.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (!backPressed) {
                this.toast = Toast.makeText(this, getString(R.string.comm_msg_press_back_again), Toast.LENGTH_SHORT);
                this.toast.show();
                backPressed = true;
                handler.sendEmptyMessageDelayed(0, 2000);
                return false;
            } else {
                this.toast.cancel();
                finish();
            }
        }
        return super.onKeyDown(keyCode, event);
    }
}
