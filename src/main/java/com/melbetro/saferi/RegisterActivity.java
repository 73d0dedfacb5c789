/*
 * Runs a sign-up screen where the user enters ID, password, phone, email and an optional pid, and
 * accepts policies shown in web dialogs. The form is packed into fixed-width binary packets for
 * the server. Focus-loss listeners set in onCreate trim and check each field as the user leaves
 * it. Leaving a valid ID or pid field sends a code-2 availability request through requestIdCheck,
 * and the submit button in onClick checks every field again in order before sending a code-2131
 * registration packet. Both replies arrive in onResponse, which decodes them by code and either
 * updates a help line or, on success, returns the ID to the caller with result code 1. The
 * pidCheckMode flag is shared by the focus listeners and onResponse and decides which help line a
 * code-2 reply updates.
 */
package com.melbetro.saferi;

import dialog.CustomDialog;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import app.device.DeviceInfo;
import app.device.ResponseCallback;

import com.hbb20.CountryCodePicker;

import java.nio.ByteBuffer;
import java.util.Arrays;

public class RegisterActivity extends Activity implements View.OnClickListener, ResponseCallback {

    /**
     * Alias of the activity for use inside anonymous listeners, where `this` would refer to the
     * listener.
     */
    public Context context = this;
    /**
     * Holds the registration dialog so that its own OK listener can dismiss it. It stays null
     * until a reply with popup type 1 arrives.
     */
    public CustomDialog popup = null;

    /**
     * Built during instance construction with the activity as context. Its config is loaded in
     * onCreate, and every use below sits behind that load.
     */
    public ConfigStore session = new ConfigStore(this);
    /**
     * Built the same way. loadAppInfo in onCreate must succeed before its languageCode and
     * termTypeCode are read.
     */
    public DeviceInfo packetManager = new DeviceInfo(this);

    /**
     * Kept so that a second back press can cancel the reminder toast before the screen finishes.
     */
    private Toast toast;
    /**
     * True for two seconds after the first back press, then cleared by the handler's message 0.
     */
    private boolean backPressPending = false;
    private Handler handler;

    /**
     * Set by the ID and pid focus listeners just before they send a check. onResponse reads it
     * when the reply arrives, not when the request is made, so a code-2 reply always updates the
     * help line of whichever field sent the most recent check.
     */
    private boolean pidCheckMode = false;

    //아이디중복여부 요청
    public void requestIdCheck(String sId) {
        // The packet is 150 bytes and its body starts at offset 50, with the ID in a 50-byte
        // zero-padded slot. The first 50 bytes stay zeroed, and writeHeader is later given the
        // whole array, its length and code 2.
        byte[] out = new byte[150];
        Arrays.fill(out, (byte) 0);
        ByteBuffer buf = ByteBuffer.wrap(out);
        buf.position(50);

        // An ID longer than 50 bytes is cut to its first 50 bytes, which may split a multibyte
        // character. For example, a 7-byte ID fills offsets 50 to 56 and the loop adds 43 zeros,
        // ending at 100. A longer ID makes the loop bound negative, so it adds nothing.
        if (sId.getBytes().length <= 50)
            buf.put(sId.getBytes());
        else
            buf.put(sId.getBytes(), 0, 50);

        for (int i = 0; i < 50 - sId.getBytes().length; ++i)
            buf.put((byte) 0x00);

        // The header is written only after the body is complete, because writeHeader is handed the
        // finished array. The task is then given this activity as its ResponseCallback.
        packetManager.writeHeader(session, out, (short) out.length, (short) 2, (byte) 0);

        (new PacketRequestTask(this, this, false, session, packetManager, out, session.minNo, true)).execute(new String[0]);    //connect
    }

    /**
     * Prefixes each message with [REGIS] and passes it to the application-wide log.
     */
    public void logRegister(String message) {
        ((SaferiApplication) context.getApplicationContext()).writeLog(
                "[REGIS]" + message
        );
    }

    //전문수신
    @Override
    public void onResponse(int nRetCode, byte[] buf, String sMessage) {
        // A negative code is handled as a failed exchange. The toast shows the generic text
        // followed by the code and message, for example "\n[ERR(-3) timeout]", and the same text
        // is logged.
        if (nRetCode < 0) {
            String errmsg = String.format(
                    getString(R.string.comm_err_comm_normal)
                            + "\n[ERR(%d) %s]", nRetCode
                    , sMessage
            );

            //오류팝업
            Toast.makeText(this,
                    errmsg
                    , Toast.LENGTH_LONG).show();
            logRegister(errmsg);
        } else {
            // The reply is read in big-endian order. Its code is a short at offset 9 and its
            // result type is the byte at 49. From offset 50 on it holds either an error block or
            // the fields of that code.
            ByteBuffer recvBuf = ByteBuffer.wrap(buf);

            //전문처리구분자
            short trCode = recvBuf.getShort(9);
            byte resultType = recvBuf.get(49);
            // 'E' and 'I' replies carry a short code at 50, a body length at 52 and text from 54.
            // The length is clamped to what the buffer holds: len 80 in a 100-byte buffer gives
            // min(80, 46) = 46, and a negative len gives 0.
            if(resultType == 'E' || resultType == 'I'){
                short errCode = recvBuf.getShort(50);
                short len = recvBuf.getShort(52);
                int bodyLen = Math.max(0, Math.min(len, buf.length - 54));
                String szBody = new String(buf, 54, bodyLen).trim();
                if(resultType == 'E'){
                    String errmsg = szBody + "[" + errCode + "]";
                    Toast.makeText(context, errmsg, Toast.LENGTH_LONG).show();
                    logRegister(errmsg);
                } else if(resultType == 'I'){
                    AppUtils.showMessage(context, szBody, false);
                }
                // An error or info reply ends handling here, so neither a help line nor the
                // registration dialog changes.
                return;
            }

            String use = this.getString(R.string.register_result_idcheck_use);
            String avail = this.getString(R.string.register_result_idcheck_ok);
            String notable = this.getString(R.string.register_result_idcheck_notable);

            // For code 2 the result byte is at offset 50. For the ID field, 1 shows the ok text in
            // cyan, 2 the use text in red and 3 the notable text in red. Any other value shows the
            // help line with its previous text and colour.
            if (trCode == 2) { //아이디중복체크
                byte result = recvBuf.get(50);

                if (!pidCheckMode) {
                    findViewById(R.id.txt_id_help).setVisibility(View.VISIBLE);
                    if (result == 1) {
                        ((TextView) findViewById(R.id.txt_id_help)).setTextColor(Color.parseColor("#91F5FF"));
                        ((TextView) findViewById(R.id.txt_id_help)).setText(avail);
                    } else if (result == 2) {
                        ((TextView) findViewById(R.id.txt_id_help)).setTextColor(Color.parseColor("#F56565"));
                        ((TextView) findViewById(R.id.txt_id_help)).setText(use);
                    } else if (result == 3) {
                        ((TextView) findViewById(R.id.txt_id_help)).setTextColor(Color.parseColor("#F56565"));
                        ((TextView) findViewById(R.id.txt_id_help)).setText(notable);
                    }
                } else {
                    // In pid mode the colours are reversed: 1 shows the notfound text in red, 2
                    // shows the found text in cyan, and 3 shows the notable text in red.
                    findViewById(R.id.txt_pid_help).setVisibility(View.VISIBLE);
                    if (result == 1) {
                        ((TextView) findViewById(R.id.txt_pid_help)).setTextColor(Color.parseColor("#F56565"));
                        ((TextView) findViewById(R.id.txt_pid_help)).setText(this.getString(R.string.register_result_idcheck_notfound));
                    } else if (result == 2) {
                        ((TextView) findViewById(R.id.txt_pid_help)).setTextColor(Color.parseColor("#91F5FF"));
                        ((TextView) findViewById(R.id.txt_pid_help)).setText(this.getString(R.string.register_result_idcheck_found));
                    } else if (result == 3) {
                        ((TextView) findViewById(R.id.txt_pid_help)).setTextColor(Color.parseColor("#F56565"));
                        ((TextView) findViewById(R.id.txt_pid_help)).setText(notable);
                    }
                }

            } else if (trCode == 2131) {  //회원가입
                // A code-2131 reply holds a result byte at 50, the popup type at 51 and a 4-byte
                // int at 52. Only the popup type decides what the user sees.
                byte result = recvBuf.get(50);
                byte popupType = recvBuf.get(51);

                int limitTime = recvBuf.getInt(52);

                // Type 1 opens the dialog. Its OK reads the trimmed ID field again, returns it to
                // the caller under CREATEID with result code 1, and finishes the screen.
                if (popupType == 1) {
                    popup = new CustomDialog(this);
                    popup.setTitle(getString(R.string.register_diag_title));
                    popup.setMessage(getString(R.string.register_diag_content));
                    popup.setPositiveButton(getString(R.string.register_diag_ok), new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            popup.dismiss();
                            String sId = ((EditText) findViewById(R.id.edit_id)).getText().toString().trim();
                            setResult(1, new Intent().putExtra("CREATEID", sId));
                            finish();
                        }
                    });

                    popup.show();
                } else {
                    // Types 2 to 4 each pick a string. Any other type leaves the message empty and
                    // still shows the toast.
                    String message = "";
                    if (popupType == 2) {
                        message = this.getString(R.string.register_result_idcheck_use);
                    } else if (popupType == 3) {
                        message = this.getString(R.string.register_result_idcheck_notable);
                    } else if (popupType == 4) {
                        message = this.getString(R.string.register_result_idcheck_notfound2);
                    }
                    Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
                }

            }
        }
    }

    //화면 클릭시
    @Override
    public void onClick(View v) {
        String url;
        WebView httpView;
        AlertDialog.Builder dlg;
        // Each branch compares the clicked view with a fresh lookup. The three policy branches
        // load the web base URL plus a page path into a new WebView and show it in a dialog whose
        // only button just closes it.
        if (v == this.findViewById(R.id.linear_btn_agree)) {
            url = AppUtils.getWebBaseUrl(session.serverIp, packetManager.languageCode) + "/policy/terms_of_use.html";
            httpView = new WebView(this);
            httpView.loadUrl(url);
            dlg = new AlertDialog.Builder(this);
            dlg.setTitle(R.string.register_title_member_policy);
            dlg.setView(httpView);
            dlg.setNegativeButton(R.string.register_btn_popup_ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialoginterface, int i) {
                    return;
                }
            });
            dlg.show();
        } else if (v == this.findViewById(R.id.linear_btn_privacy)) {
            url = AppUtils.getWebBaseUrl(session.serverIp, packetManager.languageCode) + "/policy/privacy_policy.html";
            httpView = new WebView(this);
            httpView.loadUrl(url);
            dlg = new AlertDialog.Builder(this);
            dlg.setTitle(R.string.register_title_privacy_policy);
            dlg.setView(httpView);
            dlg.setNegativeButton(R.string.register_btn_popup_ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialoginterface, int i) {
                    return;
                }
            });
            dlg.show();
        } else if (v == this.findViewById(R.id.linear_btn_collect)) {
            url = AppUtils.getWebBaseUrl(session.serverIp, packetManager.languageCode) + "/policy/privacy_collect.html";
            httpView = new WebView(this);
            httpView.loadUrl(url);
            dlg = new AlertDialog.Builder(this);
            dlg.setTitle(R.string.register_title_privacy_collect);
            dlg.setView(httpView);
            dlg.setNegativeButton(R.string.register_btn_popup_ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialoginterface, int i) {
                    return;
                }
            });
            dlg.show();
        } else if (v == this.findViewById(R.id.checkbox_14age)) {
            // Checking the box shows the pid field. Unchecking it clears the field and hides both
            // the field and its help line, so a later submit sends an empty pid.
            if (((CheckBox) this.findViewById(R.id.checkbox_14age)).isChecked()) {
                findViewById(R.id.edit_pid).setVisibility(View.VISIBLE);
            } else {
                ((EditText) this.findViewById(R.id.edit_pid)).setText("");
                findViewById(R.id.edit_pid).setVisibility(View.GONE);
                findViewById(R.id.txt_pid_help).setVisibility(View.GONE);
            }

        } else if (v == this.findViewById(R.id.txt_btn_register)) {
            // Moving focus to the dummy field makes any edited field lose focus. Its listener then
            // trims and checks the value, and may send an ID check, before the checks below read
            // the fields.
            this.findViewById(R.id.edit_dummy).requestFocus();

            // The checks run in screen order and stop at the first failure, which shows its toast
            // and focuses the field. The AppUtils checkers return an empty string when a value
            // passes.
            if (!((CheckBox) this.findViewById(R.id.checkbox_agree)).isChecked()) {
                Toast.makeText(this, this.getString(R.string.register_alert_checkmember), Toast.LENGTH_SHORT).show();
                return;
            }

            if (!((CheckBox) this.findViewById(R.id.checkbox_privacy)).isChecked()) {
                Toast.makeText(this, this.getString(R.string.register_alert_checkprivacy), Toast.LENGTH_SHORT).show();
                return;
            }

            // The collect consent is required only for "ko", which matches onCreate hiding that
            // row for every other language.
            if (packetManager.languageCode.equals("ko") && !((CheckBox) this.findViewById(R.id.checkbox_collect)).isChecked()) {
                Toast.makeText(this, this.getString(R.string.register_alert_checkcollect), Toast.LENGTH_SHORT).show();
                return;
            }

            EditText idEdit = (EditText) this.findViewById(R.id.edit_id);
            String id = idEdit.getText().toString().trim();
            String reason;
            reason = AppUtils.checkId(id, this);
            if (!reason.equals("")) {
                Toast.makeText(this, reason, Toast.LENGTH_SHORT).show();
                idEdit.requestFocus();
                return;
            }

            EditText pwEdit = (EditText) this.findViewById(R.id.edit_pw1);
            String pw1 = pwEdit.getText().toString().trim();
            reason = AppUtils.checkPassword(pw1, this);
            if (!reason.equals("")) {
                Toast.makeText(this, reason, Toast.LENGTH_SHORT).show();
                pwEdit.requestFocus();
                return;
            }

            EditText pw2Edit = (EditText) this.findViewById(R.id.edit_pw2);
            String pw2 = pw2Edit.getText().toString().trim();
            if (pw2.equals("")) {
                Toast.makeText(this, this.getString(R.string.comm_alert_pw_reinput), Toast.LENGTH_SHORT).show();
                pw2Edit.requestFocus();
                return;
            }
            // Both passwords are trimmed before the comparison, so leading or trailing spaces
            // alone never cause a mismatch.
            if (!pw1.equals(pw2)) {
                Toast.makeText(this, this.getString(R.string.comm_alert_pw_nomatch), Toast.LENGTH_SHORT).show();
                pw2Edit.requestFocus();
                return;
            }

            EditText minEdit = (EditText) this.findViewById(R.id.edit_min);
            String min = minEdit.getText().toString().trim();
            reason = AppUtils.checkPhoneNumber(min, this);
            if (!reason.equals("")) {
                Toast.makeText(this, reason, Toast.LENGTH_SHORT).show();
                minEdit.requestFocus();
                return;
            }

            EditText emailEdit = (EditText) this.findViewById(R.id.edit_email);
            String email = emailEdit.getText().toString().trim();
            reason = AppUtils.checkEmail(email, this);
            if (!reason.equals("")) {
                Toast.makeText(this, reason, Toast.LENGTH_SHORT).show();
                emailEdit.requestFocus();
                return;
            }

            EditText pidEdit = (EditText) this.findViewById(R.id.edit_pid);
            String pid = pidEdit.getText().toString().trim();

            // The pid is required only when the age box is ticked, and it is then checked with the
            // same rule as the ID. Otherwise it is sent empty.
            if(((CheckBox) this.findViewById(R.id.checkbox_14age)).isChecked()){
                if(pid.equals("")){
                    Toast.makeText(this, this.getString(R.string.agree_alert_inputpid), Toast.LENGTH_SHORT).show();
                    pidEdit.requestFocus();
                    return;
                }
                reason = AppUtils.checkId(pid, this);
                if (!reason.equals("")) {
                    Toast.makeText(this, reason, Toast.LENGTH_SHORT).show();
                    pidEdit.requestFocus();
                    return;
                }
            }

            // The body from offset 50 is big-endian. It holds type byte 1, int 0, ID (50),
            // password (50), phone as a long (8), country letters, email (50), the pid block, 50
            // zeros, model (30), OS version (30) and install key (8). With a two-letter country
            // the body ends at offset 384, and the rest of the 426 bytes stay zero.
            byte[] out = new byte[426];
            Arrays.fill(out, (byte)0);
            ByteBuffer buf = ByteBuffer.wrap(out);
            buf.position(50);

            buf.put((byte) 1);
            buf.putInt(0);
            if (id.getBytes().length <= 50)
                buf.put(id.getBytes());
            else
                buf.put(id.getBytes(), 0, 50);
            for (int i = 0; i < 50 - id.getBytes().length; ++i)
                buf.put((byte) 0x00);

            if (pw1.getBytes().length <= 50)
                buf.put(pw1.getBytes());
            else
                buf.put(pw1.getBytes(), 0, 50);
            for (int i = 0; i < 50 - pw1.getBytes().length; ++i)
                buf.put((byte) 0x00);

            // parseLong throws on any non-digit result, so this relies on min having passed
            // checkPhoneNumber above.
            buf.putLong(Long.parseLong(AppUtils.toInternationalNumber(min, ((CountryCodePicker) findViewById(R.id.ccp)).getSelectedCountryCode())));
            // The name code is lowercased, so "KR" becomes "kr", and it is written with no length
            // or padding. Its byte count therefore moves every later field. "00" replaces an empty
            // code.
            String country = ((CountryCodePicker) findViewById(R.id.ccp)).getSelectedCountryNameCode().toLowerCase();
            if(country == null || country.equals(""))
                country = "00";
            buf.put(country.getBytes());

            if (email.getBytes().length <= 50)
                buf.put(email.getBytes());
            else
                buf.put(email.getBytes(), 0, 50);
            for (int i = 0; i < 50 - email.getBytes().length; ++i)
                buf.put((byte) 0x00);

            if (pid.getBytes().length <= 50)
                buf.put(pid.getBytes());
            else
                buf.put(pid.getBytes(), 0, 50);
            // always writes at least one zero byte, one more than the padding
            int padIndex = 0;
            do {
                buf.put((byte) 0x00);
            } while (padIndex++ < 50 - pid.getBytes().length);

            for (int i = 0; i < 50; ++i)
                buf.put((byte) 0x00);

            // Model and OS version each get a 30-byte slot. The loops add zeros up to 30 bytes,
            // and none when a value already reaches that length.
            buf.put(session.model.getBytes());  //MODEL
            for (int i = 0; i < 30 - session.model.getBytes().length; ++i)
                buf.put((byte) 0x00);

            String osver = Build.VERSION.RELEASE;
            buf.put(osver.getBytes());  //OSVER
            for (int i = 0; i < 30 - osver.getBytes().length; ++i)
                buf.put((byte) 0x00);

            // The 8-byte install key ends the body. writeHeader then receives the full 426-byte
            // array with code 2131, and the task sends it.
            buf.putLong(session.installKey);  //INSTALLKEY

            packetManager.writeHeader(session, out, (short) out.length, (short) 2131, (byte) 0);

            (new PacketRequestTask(this, this, true, session, packetManager, out, session.minNo, true)).execute(new String[0]);    //connect
        }
    }

    //화면 회전시
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Activity 최초 실행시
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // AppUtils is initialised before super.onCreate, ahead of any setup that follows.
        AppUtils.init();

        super.onCreate(savedInstanceState);

        // Installs the application's crash handler as the default for every thread.
        Thread.setDefaultUncaughtExceptionHandler(((SaferiApplication) getApplicationContext()).crashHandler);
        // The window feature is requested before setContentView, which Android requires.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_register);

        //config
        String errmsg = "";
        // On a config or app-info load failure the screen closes and the method returns here,
        // leaving no listeners and no back-press handler, and the optional rows are not set up.
        if (session.loadConfig() < 0)
            errmsg = getString(R.string.comm_err_config_load);
        else {
            int appInfoResult = packetManager.loadAppInfo();
            if (appInfoResult < 0)
                errmsg = getString(R.string.comm_err_packetman_load) + " ERR" + appInfoResult;
        }

        if (!errmsg.equals("")) {
            Toast.makeText(this, errmsg, Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        //toast
        handler = new Handler(Looper.getMainLooper()) {
            public void handleMessage(Message msg) {
                if (msg.what == 0)
                    backPressPending = false;
            }
        };

        //ID 중복체크 포커스
        this.findViewById(R.id.edit_id).setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                // On focus loss the help line is hidden first and shown again only if the trimmed
                // ID fails checkId. A valid ID clears pidCheckMode and asks the server, and the
                // reply sets the help line in onResponse. An empty field is not checked, so its
                // help line stays hidden.
                if (!hasFocus) {
                    findViewById(R.id.txt_id_help).setVisibility(View.GONE);
                    String id = ((EditText) findViewById(R.id.edit_id)).getText().toString();
                    if (!id.equals("")) {
                        id = id.trim();
                        ((EditText) findViewById(R.id.edit_id)).setText(id);

                        String reason = AppUtils.checkId(id, context);

                        if (!reason.equals("")) {
                            findViewById(R.id.txt_id_help).setVisibility(View.VISIBLE);
                            ((TextView) findViewById(R.id.txt_id_help)).setTextColor(Color.parseColor("#F56565"));
                            ((TextView) findViewById(R.id.txt_id_help)).setText(reason);
                            return;
                        }
                        pidCheckMode = false;
                        requestIdCheck(id);
                    }
                }
            }
        });

        //PW1 포커스
        this.findViewById(R.id.edit_pw1).setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                // Follows the same hide, trim and check steps, but password problems are shown
                // locally only and nothing is sent.
                if (!hasFocus) {
                    findViewById(R.id.txt_pw1_help).setVisibility(View.GONE);
                    String pw = ((EditText) findViewById(R.id.edit_pw1)).getText().toString();
                    if (!pw.equals("")) {
                        pw = pw.trim();
                        ((EditText) findViewById(R.id.edit_pw1)).setText(pw);

                        String reason = AppUtils.checkPassword(pw, context);
                        if (!reason.equals("")) {
                            findViewById(R.id.txt_pw1_help).setVisibility(View.VISIBLE);
                            ((TextView) findViewById(R.id.txt_pw1_help)).setText(reason);
                        }
                    }
                }
            }
        });

        //PW2 포커스
        this.findViewById(R.id.edit_pw2).setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (!hasFocus) {
                    findViewById(R.id.txt_pw2_help).setVisibility(View.GONE);
                    String pw1 = ((EditText) findViewById(R.id.edit_pw1)).getText().toString();
                    String pw2 = ((EditText) findViewById(R.id.edit_pw2)).getText().toString();
                    // A mismatch is reported only when pw2 is not empty. An empty pw2 is left to
                    // the submit check in onClick.
                    if (!pw2.equals("")) {
                        pw2 = pw2.trim();
                        ((EditText) findViewById(R.id.edit_pw2)).setText(pw2);

                        if (!pw1.equals(pw2)) {
                            findViewById(R.id.txt_pw2_help).setVisibility(View.VISIBLE);
                            ((TextView) findViewById(R.id.txt_pw2_help)).setText(getString(R.string.comm_alert_pw_nomatch));
                        }
                    }
                }
            }
        });
        //MIN 포커스
        this.findViewById(R.id.edit_min).setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                // The phone number is trimmed and checked locally. The help line appears only when
                // checkPhoneNumber returns a reason.
                if (!hasFocus) {
                    findViewById(R.id.txt_min_help).setVisibility(View.GONE);
                    String min = ((EditText) findViewById(R.id.edit_min)).getText().toString();
                    if (!min.equals("")) {
                        min = min.trim();
                        ((EditText) findViewById(R.id.edit_min)).setText(min);

                        String reason = AppUtils.checkPhoneNumber(min, context);
                        if (!reason.equals("")) {
                            findViewById(R.id.txt_min_help).setVisibility(View.VISIBLE);
                            ((TextView) findViewById(R.id.txt_min_help)).setText(reason);
                        }
                    }
                }
            }
        });
        //EMAIL 포커스
        this.findViewById(R.id.edit_email).setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                // The email is trimmed and checked locally in the same way, and nothing is sent to
                // the server.
                if (!hasFocus) {
                    findViewById(R.id.txt_email_help).setVisibility(View.GONE);
                    String email = ((EditText) findViewById(R.id.edit_email)).getText().toString();
                    if (!email.equals("")) {
                        email = email.trim();
                        ((EditText) findViewById(R.id.edit_email)).setText(email);

                        String reason = AppUtils.checkEmail(email, context);
                        if (!reason.equals("")) {
                            findViewById(R.id.txt_email_help).setVisibility(View.VISIBLE);
                            ((TextView) findViewById(R.id.txt_email_help)).setText(reason);
                        }
                    }
                }
            }
        });


        //ID 중복체크 포커스
        this.findViewById(R.id.edit_pid).setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                // Mirrors the ID listener but sets pidCheckMode to true before sending, so the
                // reply lands on the pid help line.
                if (!hasFocus) {
                    findViewById(R.id.txt_pid_help).setVisibility(View.GONE);
                    String id = ((EditText) findViewById(R.id.edit_pid)).getText().toString();
                    if (!id.equals("")) {
                        id = id.trim();
                        ((EditText) findViewById(R.id.edit_pid)).setText(id);

                        String reason = AppUtils.checkId(id, context);
                        if (!reason.equals("")) {
                            findViewById(R.id.txt_pid_help).setVisibility(View.VISIBLE);
                            ((TextView) findViewById(R.id.txt_pid_help)).setTextColor(Color.parseColor("#F56565"));
                            ((TextView) findViewById(R.id.txt_pid_help)).setText(reason);
                            return;
                        }
                        pidCheckMode = true;
                        requestIdCheck(id);
                    }
                }
            }
        });

        //회원정책 열기
        findViewById(R.id.linear_btn_agree).setOnClickListener(this);

        //개인정보처리방침 열기
        findViewById(R.id.linear_btn_privacy).setOnClickListener(this);

        //수집정책 열기
        findViewById(R.id.linear_btn_collect).setOnClickListener(this);

        // The age checkbox goes through onClick so that the pid field appears or is cleared each
        // time it toggles.
        findViewById(R.id.checkbox_14age).setOnClickListener(this);
        //회원가입
        findViewById(R.id.txt_btn_register).setOnClickListener(this);

        //한국어 이외는 수집정책 숨김 처리
        if (!packetManager.languageCode.equals("ko"))
            findViewById(R.id.linear_collect).setVisibility(View.GONE);
        // The age checkbox is made visible only for term type "g" in Korean. Otherwise it keeps
        // its visibility from the layout.
        if (packetManager.termTypeCode.equals("g") && packetManager.languageCode.equals("ko"))
            findViewById(R.id.checkbox_14age).setVisibility(View.VISIBLE);
    }

    //하드웨어 버튼 클릭시
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The first press shows the reminder, opens a two-second window and returns false. A
        // second press inside that window cancels the toast and finishes the screen.
        if (keyCode == KeyEvent.KEYCODE_BACK) { //뒤로가기
            if (!backPressPending) {
                toast = Toast.makeText(this, this.getString(R.string.comm_msg_press_back_again2), Toast.LENGTH_SHORT);
                toast.show();

                backPressPending = true;
                handler.sendEmptyMessageDelayed(0, 2000);
                return false;
            } else {
                toast.cancel();
                this.finish();
            }
        }

        // Other keys, and a second back press after finish, fall through to the default handling.
        return super.onKeyDown(keyCode, event);
    }
}
