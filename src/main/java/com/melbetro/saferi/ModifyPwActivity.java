/*
 * Lets the signed-in user change the account's password, phone number and email. onCreate loads
 * the stored configuration and device data, fills the form from the stored values and attaches
 * focus listeners that show inline warnings. The modify button validates the form, builds a
 * fixed-size binary request with command 2131 and hands it to PacketRequestTask. That task reports
 * back through onResponse, since the activity is its ResponseCallback. On success, onResponse
 * copies the new phone, country and email into the same config object and persists them.
 */
package com.melbetro.saferi;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import app.device.DeviceInfo;
import app.device.ResponseCallback;

import com.hbb20.CountryCodePicker;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.Arrays;

public class ModifyPwActivity extends Activity implements View.OnClickListener, ResponseCallback {
    /**
     * Kept as a field so the anonymous focus listeners in onCreate can pass the activity where a
     * Context is needed.
     */
    public Context context = this;
    /**
     * Both helpers are built at field initialisation but hold no loaded data until onCreate calls
     * loadConfig and loadAppInfo; every later read of config fields depends on that.
     */
    public ConfigStore config = new ConfigStore(this);
    public DeviceInfo packetSender = new DeviceInfo(this);

    public void logMessage(String msg) {
        ((SaferiApplication)context.getApplicationContext()).writeLog("[MODPW]"+msg);
    }

    @Override
    public void onResponse(int returnCode, byte[] packet, String errorMsg) {
        // A negative code means the exchange itself failed, so there is no packet to parse; the
        // user sees the generic message with the code and detail appended.
        if (returnCode < 0) {
            errorMsg = String.format(getString(R.string.comm_err_comm_normal) + "\n[ERR(%d) %s]", returnCode, errorMsg);
            Toast.makeText(this, errorMsg, Toast.LENGTH_LONG).show();
            logMessage(errorMsg);
            return;
        }

        ByteBuffer packetBuffer = ByteBuffer.wrap(packet);
        // Replies are parsed at fixed offsets: the command as a short at byte 9 and a status byte
        // at 49. For 'E' or 'I', an error code short sits at 50, a text length short at 52, and
        // the text starts at 54.
        int command = packetBuffer.getShort(9);   // 명령 코드
        byte status = packetBuffer.get(49);       // 상태 ('E': 에러, 'I': 알림)
        if ((status == 'E') || (status == 'I')) {
            // The numeric code is kept only as text to append to the message. For example, code 7
            // with text "bad" gives a toast of "bad[7]".
            errorMsg = packetBuffer.getShort(50)+"";
            int errorMsgLength = packetBuffer.getShort(52);
            String text = new String(packet, 54, errorMsgLength).trim();
            if (status == 'E') { // error
                text = text+"["+errorMsg+"]";
                Toast.makeText(context, text, Toast.LENGTH_LONG).show();
                logMessage(text);
                return;
            } else if (status == 'I') { // inform
                // An informational reply is shown as a message and ends processing, so the command
                // switch below is never reached for it.
                AppUtils.showMessage(context, text, false);
                return;
            }
        }

        // Only command 2131, the account change, is handled; any other command is ignored
        // silently.
        switch (command) {
            case 2131: // 계정변경
                packetBuffer.get(50);
                // For this command, the byte at offset 51 carries the outcome, and only the value
                // 1 counts as success.
                status = packetBuffer.get(51);
                packetBuffer.getInt(52);
                TextView resultView = (TextView)findViewById(R.id.modifypw_txt_result);
                if (status == 1) {
                    // The form is read again rather than taken from the request, so the values
                    // saved are whatever the fields hold when the reply arrives.
                    String countryCode = ((CountryCodePicker)findViewById(R.id.ccp)).getSelectedCountryCode();
                    String minNo = ((EditText)findViewById(R.id.edit_min)).getText().toString().trim();
                    minNo = AppUtils.toInternationalNumber(minNo, countryCode);
                    String loginEmail = ((EditText)findViewById(R.id.edit_email)).getText().toString().trim();
                    String ccode = ((CountryCodePicker)findViewById(R.id.ccp)).getSelectedCountryNameCode().toLowerCase();
                    // "00" stands for no country and is the same fallback used when building the
                    // request; onCreate skips it when restoring the picker.
                    if ((ccode == null) || ccode.equals("")) ccode = "00";

                    // Long.parseLong requires the international form to be all digits; otherwise
                    // it throws and nothing is saved.
                    config.minNo = Long.parseLong(minNo);
                    config.countryCode = ccode;
                    config.loginEmail = loginEmail;
                    // A result of zero or less from upsertConfig counts as a failed save. The
                    // in-memory fields were already changed above, but the result text is left
                    // untouched.
                    if (config.upsertConfig(
                            new String[]{"MINNO", "COUNTRYCD", "LOGINEMAIL"},
                            new String[]{Long.toString(config.minNo), config.countryCode, config.loginEmail} ) <= 0) {
                        Toast.makeText(context, getString(R.string.comm_err_config_save), Toast.LENGTH_SHORT).show();
                        return;
                    }
                    // The success text is formatted with the unchanged login ID and rendered as
                    // HTML.
                    errorMsg = String.format(getString(R.string.modifypw_txt_result1), config.loginId);
                } else {
                    errorMsg = getString(R.string.modifypw_txt_result4);
                }
                resultView.setText(AppUtils.fromHtml(errorMsg));
                break;
        }
    }

    @Override
    public void onClick(View view) {
        if (view == findViewById(R.id.ico_back)) {
            finish();
        } else if (view == findViewById(R.id.txt_btn_modify)) {
            // 에디트 텍스트의 커서 없에기
            findViewById(R.id.edit_dummy).requestFocus();

            // 패스워드 체크
            EditText editText = (EditText)findViewById(R.id.edit_pw1);
            String password = editText.getText().toString().trim();
            // An empty password means the password is not being changed, so both password checks
            // are skipped and an empty field is sent.
            if (!password.equals("")) {
                String warnMsg = AppUtils.checkPassword(password, this);
                if (!warnMsg.equals("")) {
                    Toast.makeText(this, warnMsg, Toast.LENGTH_SHORT).show();
                    editText.requestFocus();
                    return;
                }

                // 재확인 패스워드 체크
                editText = (EditText)findViewById(R.id.edit_pw2);
                // The warnMsg variable temporarily holds the confirmation text here. The
                // confirmation must be non-empty and equal to the trimmed password.
                warnMsg = editText.getText().toString().trim();
                if (warnMsg.equals("")) {
                    Toast.makeText(this, getString(R.string.comm_alert_pw_reinput), Toast.LENGTH_SHORT).show();
                    editText.requestFocus();
                    return;
                } else if (!password.equals(warnMsg)) {
                    Toast.makeText(this, getString(R.string.comm_alert_pw_nomatch), Toast.LENGTH_SHORT).show();
                    editText.requestFocus();
                    return;
                }
            }

            // 폰번호 체크
            editText = (EditText)findViewById(R.id.edit_min);
            String minNo = editText.getText().toString().trim();
            String warnMsg = AppUtils.checkPhoneNumber(minNo, this);
            if (!warnMsg.equals("")) {
                Toast.makeText(this, warnMsg, Toast.LENGTH_SHORT).show();
                editText.requestFocus();
                return;
            }

            // 이메일 체크
            editText = (EditText)findViewById(R.id.edit_email);
            String loginEmail = editText.getText().toString().trim();
            warnMsg = AppUtils.checkEmail(loginEmail, this);
            if (!warnMsg.equals("")) {
                Toast.makeText(this, warnMsg, Toast.LENGTH_SHORT).show();
                editText.requestFocus();
                return;
            }

            // 폰번호 변환
            String countryCode = ((CountryCodePicker)findViewById(R.id.ccp)).getSelectedCountryCode();
            minNo = AppUtils.toInternationalNumber(minNo, countryCode);

            // 변경된 정보가 있는지 체크
            if (password.equals("") && (config.minNo == Long.parseLong(minNo)) && config.loginEmail.equals(loginEmail)) {
                TextView resultView = (TextView)findViewById(R.id.modifypw_txt_result);
                resultView.setText(AppUtils.fromHtml(getString(R.string.modifypw_alert_same)));
                return;
            }

            // 패킷 사이즈
            int size = 426;
            byte[] packet = new byte[size];
            Arrays.fill(packet, (byte)0x00);
            ByteBuffer packetBuffer = ByteBuffer.wrap(packet);

            // 헤더 이후 데이터
            ((Buffer)packetBuffer).position(50);
            // Layout from offset 50: type at 50, loginSeq at 51, the old ID in 55 to 104, the
            // password in 105 to 154, the phone as a long at 155, and the country name code from
            // 163.
            packetBuffer.put((byte)0x02); // (1) TYPE: 계정변경
            packetBuffer.putInt(config.loginSeq);

            // (2) 변경 전 ID
            if (config.loginId.getBytes().length <= 50)
                packetBuffer.put(config.loginId.getBytes());
            else
                packetBuffer.put(config.loginId.getBytes(), 0, 50);
            // Strings are measured in encoded bytes, not characters. Longer ones are cut to 50
            // bytes, and for those the padding loop runs zero times, so each slot stays exactly 50
            // bytes.
            for (int k = 0; k < (50-config.loginId.getBytes().length); k++)
                packetBuffer.put((byte)0x00);

            // (3) PASSWORD
            if (password.getBytes().length <= 50)
                packetBuffer.put(password.getBytes());
            else
                packetBuffer.put(password.getBytes(), 0, 50);
            for (int k = 0; k < (50-password.getBytes().length); k++)
                packetBuffer.put((byte)0x00);

            // (4) 변경 후 전화번호
            packetBuffer.putLong(Long.parseLong(minNo));

            // (5) 변경 후 COUNTRY CODE
            String ccode = ((CountryCodePicker)findViewById(R.id.ccp)).getSelectedCountryNameCode().toLowerCase();
            if ((ccode == null) || ccode.equals("")) ccode = "00";
            // The country code is written unpadded, so its byte length moves every later field;
            // "00" takes two bytes.
            packetBuffer.put(ccode.getBytes());

            // (6) 변경 후 이메일
            if (loginEmail.getBytes().length <= 50)
                packetBuffer.put(loginEmail.getBytes());
            else
                packetBuffer.put(loginEmail.getBytes(), 0, 50);
            for (int k = 0; k < (50-loginEmail.getBytes().length); k++)
                packetBuffer.put((byte)0x00);

            // (7) 변경 후 국가정보
            for (int k = 0; k < 50; k++)
                packetBuffer.put((byte)0x00);

            // (8) 소셜정보
            packetBuffer.put(config.social);

            // (9) 닉네임 등의 기타 정보
            for (int k = 0; k < 50; k++)
                packetBuffer.put((byte)0x00);

            // (10) 단말 모델
            packetBuffer.put(config.model.getBytes());            // [PHONE MODEL]
            // The model is not cut to 30 bytes. When it is 30 bytes or longer, the loop runs zero
            // times and its full bytes are written.
            for (int k = 0; k < (30-config.model.getBytes().length); k++)
                packetBuffer.put((byte)0x00);

            // (11) 단말 OS
            packetBuffer.put(Build.VERSION.RELEASE.getBytes());           // [PHONE OS]
            // The OS release string follows the same rule as the model: padding to 30 bytes only
            // when it is shorter.
            for (int k = 0; k < (30- Build.VERSION.RELEASE.getBytes().length); k++)
                packetBuffer.put((byte)0x00);

            // (12) INSTALL KEY
            packetBuffer.putLong(config.installKey);

            // 헤더 셋팅
            packetSender.writeHeader(config, packet, (short)size, (short)2131, (byte)0x00);

            // 패킷 전송
            new PacketRequestTask(this, this, true, config, packetSender, packet, config.minNo, true).execute();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // AppUtils.init runs before super.onCreate, so its setup is in place before any view or
        // helper call below.
        AppUtils.init();
        super.onCreate(savedInstanceState);

        // Replaces the process-wide handler, so crashes on any thread go to the application's
        // crashHandler.
        Thread.setDefaultUncaughtExceptionHandler(((SaferiApplication)getApplicationContext()).crashHandler);

        // Must come before setContentView, since window features cannot be requested once content
        // is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_modifypw);

        // 설정정보 로딩
        int configResult = config.loadConfig();
        // Returning here leaves the layout shown with no focus or click handlers attached, so the
        // buttons do nothing.
        if (configResult < 0) {
            Toast.makeText(this, getString(R.string.comm_err_config_load), Toast.LENGTH_SHORT).show();
            return;
        }

        // 패킷정보 로딩
        int ret = packetSender.loadAppInfo();
        // The error code from loadAppInfo is appended to the message, for example " ERR-2" for a
        // return of -2.
        if (ret < 0) {
            Toast.makeText(this, getString(R.string.comm_err_packetman_load) + " ERR" + ret, Toast.LENGTH_SHORT).show();
            return;
        }

        // 패스워드 위젯
        findViewById(R.id.edit_pw1).setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Warnings appear only when focus leaves the field. The help text is hidden first
                // so that a corrected value clears an old warning.
                if (!hasFocus) {
                    findViewById(R.id.txt_pw1_help).setVisibility(View.GONE);
                    String password = ((EditText)findViewById(R.id.edit_pw1)).getText().toString();
                    if (!password.equals("")) {
                        password = password.trim();
                        ((EditText)findViewById(R.id.edit_pw1)).setText(password);

                        String warnMsg = AppUtils.checkPassword(password, context);
                        if (!warnMsg.equals("")) {
                            findViewById(R.id.txt_pw1_help).setVisibility(View.VISIBLE);
                            ((TextView)findViewById(R.id.txt_pw1_help)).setText(warnMsg);
                        }
                    }
                }
            }
        });

        // 패스워드 재확인 위젯
        findViewById(R.id.edit_pw2).setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    findViewById(R.id.txt_pw2_help).setVisibility(View.GONE);
                    String password = ((EditText)findViewById(R.id.edit_pw1)).getText().toString();
                    String password2 = ((EditText)findViewById(R.id.edit_pw2)).getText().toString();
                    if (!password2.equals("")) {
                        password2 = password2.trim();
                        ((EditText)findViewById(R.id.edit_pw2)).setText(password2);

                        // The confirmation is compared with the password field's current text as
                        // it stands, without trimming it again.
                        if (!password.equals(password2)) {
                            findViewById(R.id.txt_pw2_help).setVisibility(View.VISIBLE);
                            ((TextView)findViewById(R.id.txt_pw2_help)).setText(getString(R.string.comm_alert_pw_nomatch));
                        }
                    }
                }
            }
        });

        // 전화번호 위젯
        findViewById(R.id.edit_min).setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    findViewById(R.id.txt_min_help).setVisibility(View.GONE);
                    String minNo = ((EditText)findViewById(R.id.edit_min)).getText().toString();
                    if (!minNo.equals("")) {
                        minNo = minNo.trim();
                        ((EditText)findViewById(R.id.edit_min)).setText(minNo);

                        // Same pattern as the password field: the phone is trimmed, written back
                        // and checked with the same rule onClick applies before sending.
                        String warnMsg = AppUtils.checkPhoneNumber(minNo, context);
                        if (!warnMsg.equals("")) {
                            findViewById(R.id.txt_min_help).setVisibility(View.VISIBLE);
                            ((TextView)findViewById(R.id.txt_min_help)).setText(warnMsg);
                        }
                    }
                }
            }
        });

        // 이메일 위젯
        findViewById(R.id.edit_email).setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    findViewById(R.id.txt_email_help).setVisibility(View.GONE);
                    String loginEmail = ((EditText)findViewById(R.id.edit_email)).getText().toString();
                    if (!loginEmail.equals("")) {
                        loginEmail = loginEmail.trim();
                        ((EditText)findViewById(R.id.edit_email)).setText(loginEmail);

                        // Uses the same email check as onClick, so a warning here means the
                        // request will also be refused there.
                        String warnMsg = AppUtils.checkEmail(loginEmail, context);
                        if (!warnMsg.equals("")) {
                            findViewById(R.id.txt_email_help).setVisibility(View.VISIBLE);
                            ((TextView)findViewById(R.id.txt_email_help)).setText(warnMsg);
                        }
                    }
                }
            }
        });

        // 이벤트 핸들러 등록
        findViewById(R.id.ico_back).setOnClickListener(this);
        // Both views share onClick, which tells them apart by comparing the clicked view with
        // findViewById.
        findViewById(R.id.txt_btn_modify).setOnClickListener(this);

        // 국가 셋팅
        if ((!config.countryCode.equals("")) && !config.countryCode.equals("00")) {
            ((CountryCodePicker)findViewById(R.id.ccp)).setCountryForNameCode(config.countryCode);
        }

        // 전화번호 셋팅
        if (config.minNo != 0) {
            ((EditText)findViewById(R.id.edit_min)).setText(AppUtils.formatPhoneNumber(context, config.countryCode, config.minNo, false));
        }

        // 이메일 셋팅
        if (!config.loginEmail.equals("")) {
            ((EditText)findViewById(R.id.edit_email)).setText(config.loginEmail);
        }
    }
}
