/*
 * Runs the launch screen: it reads the launch extras, shows the version label, stops on
 * unsupported devices, and loads (or creates, then migrates) the stored config. After a delay it
 * routes to the permission screen or the login screen, or it sends a login packet whose reply
 * picks the next screen and updates the stored settings. `config`, `packetManager` and `dialog`
 * are shared by every step. `handler` carries both the delayed routing and the back-press reset,
 * so clearing it cancels routing too. Calls run in this order: onCreate, routeNext, an optional
 * ReportSetActivity round trip, requestLogin, then onResponse.
 */
package com.melbetro.saferi;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.res.Configuration;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import app.device.ResponseCallback;
import app.device.DeviceInfo;

import dialog.CustomDialog;

import com.google.firebase.messaging.FirebaseMessaging;

import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;

/**
 * Implements ResponseCallback so the PacketRequestTask started in requestLogin hands its reply
 * back to onResponse.
 */
public class IntroActivity extends Activity implements ResponseCallback {
    /**
     * Kept as a field so the anonymous click listeners below can reach the activity, where `this`
     * would mean the listener.
     */
    public Context context = this;
    /**
     * Built at field initialisation, before onCreate, but holds no values until loadConfig
     * succeeds in onCreate.
     */
    public ConfigStore config = new ConfigStore(this);
    /**
     * Filled only by loadAppInfo in routeNext; requestLogin and onResponse read its carrier,
     * network type and app version code.
     */
    public DeviceInfo packetManager = new DeviceInfo(this);
    /**
     * Holds the most recently shown dialog; each click listener dismisses through this field, so a
     * newer dialog replaces the reference.
     */
    public CustomDialog dialog = null;

    /**
     * Bound to the main looper in onCreate; it receives both the delayed routeNext runnable and
     * message 0 that clears the back-press flag.
     */
    private Handler handler;
    private Toast backToast;
    /**
     * True only during the 2000 ms after a first back press; onKeyDown reads it to decide whether
     * to exit.
     */
    private boolean backPressed = false;
    /**
     * Set only when the SKIPCHKPERM extra is exactly "Y"; it bypasses only the popup-permission
     * check in routeNext, not the basic or battery checks.
     */
    private boolean permissionSkipped = false;

    /**
     * Prefixes "[INTRO]" and writes through the application object, so it relies on the
     * application context being a SaferiApplication.
     */
    public void log(String msg) {
        ((SaferiApplication)context.getApplicationContext()).writeLog("[INTRO]" + msg);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        log("onCreated() called...");
        // The theme is set before super.onCreate so that it applies when the window is created.
        setTheme(R.style.AppTheme);
        AppUtils.init();
        super.onCreate(savedInstanceState);

        // Set CrashHandler....
        Thread.setDefaultUncaughtExceptionHandler(((SaferiApplication)getApplicationContext()).crashHandler);

        // Set content view layout resource ID...
        setContentView(R.layout.activity_intro);

        // Get intent extra parameters...
        String reqType = "";
        // Both extras start as "" and are null-checked after the try, because a missing key makes
        // getString return null and any exception leaves whatever was read so far.
        String skipChkPerm = "";
        try {
            Intent intent = getIntent();
            if (intent != null) {
                Bundle bundle = intent.getExtras();
                if (bundle != null) {
                    reqType = bundle.getString("REQTYPE");
                    skipChkPerm = bundle.getString("SKIPCHKPERM");
                }
            }
        } catch (Exception ignored) {}
        // An empty reqType marks a normal launch and gets the 1300 ms splash delay; any other
        // value routes after 1 ms.
        if (reqType == null) reqType = "";
        if (skipChkPerm == null) skipChkPerm = "";
        if (skipChkPerm.equals("Y")) permissionSkipped = true;

        // Resets the back-press flag...
        handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                // Only message 0 is handled; it ends the double-press window opened in onKeyDown.
                switch (msg.what) {
                    case 0:
                        backPressed = false;
                        break;
                }
            }
        };

        // Version text view setting...
        try {
            PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            String versionName = packageInfo.versionName;
            ApplicationInfo app = getApplicationInfo();
            // The suffix comes from the debuggable flag, so a versionName of "1.2.3" shows as
            // "v1.2.3D" on a debug build and "v1.2.3R" otherwise.
            versionName = "v"+versionName+((app.flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0 ? "D" : "R");
            TextView txt_ver = findViewById(R.id.txt_ver);
            txt_ver.setText(versionName);
        } catch (Exception ignored) {}

        // Check unsupported device....
        if (AppUtils.isUnsupportedDevice()) {
            // The error is reported before the dialog appears, and the return below skips config
            // loading, so no routing is ever scheduled; closing the dialog finishes the activity.
            AppUtils.reportError(this, "미지원기기", String.format("FINGERPRINT[%s] MODEL[%s] MANUFACTURER[%s] BRAND[%s] DEVICE[%s] PRODUCT[%s]", Build.FINGERPRINT, Build.MODEL, Build.MANUFACTURER, Build.BRAND, Build.DEVICE, Build.PRODUCT));
            dialog = new CustomDialog(this);
            dialog.setTitle(getString(R.string.intro_diag_support_title));
            dialog.setMessage(getString(R.string.intro_diag_support_content));
            dialog.setPositiveButton(getString(R.string.comm_diag_close), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                    finish();
                }
            });
            dialog.setCancelable(false);
            dialog.show();
            return;
        }

        // Load of auto login & gps info...
        int ret = config.loadConfig();
        // A result of -99 is taken to mean no config exists yet: saveAll writes a fresh one, it is
        // loaded again, and event type 1 is recorded with the new installKey.
        if (ret == -99) {
            int ret2 = config.saveAll(); // Create initial config...
            // If creation fails the method returns with only a toast, leaving the screen up with
            // no routing scheduled.
            if (ret2 >= 0) {
                log("CreateConfig... OK!!");
                ret = config.loadConfig();
                AppUtils.recordEvent(this, config.installKey, (byte) 1, "");
            } else {
                Toast.makeText(this, getString(R.string.comm_err_config_create)+" (ERR:"+ret2+")", Toast.LENGTH_LONG).show();
                AppUtils.reportError(this, "CreateConfig() 실패!!", " (ERR:"+ret2+")");
                return;
            }
        }
        // This catches every other negative load result, including a failed reload right after
        // creation.
        if (ret < 0) {
            Toast.makeText(this, getString(R.string.comm_err_config_load)+" (ERR:"+ret+")", Toast.LENGTH_LONG).show();
            AppUtils.reportError(this, "LoadConfig() 실패!!", " (ERR:"+ret+")");
            return;
        }

        // Config migration....
        int newVerCode = AppUtils.migrateConfig(this, config.appVersionCode, true);
        // migrateConfig returns the version code reached; only a higher value is stored. For
        // example, a stored 40 that returns 42 logs "[40] -> [42]", saves MIGDONE=42 and reloads
        // so the fields show the migrated values.
        if (newVerCode > config.appVersionCode) {
            log("Migration completed!! ["+Short.toString(config.appVersionCode)+"] -> ["+Integer.toString(newVerCode)+"]");
            // upsertConfig counts as successful only when it returns more than zero; zero or a
            // negative value shows the save error and stops routing.
            if (config.upsertConfig(new String[] { "MIGDONE" }, new String[] { Integer.toString(newVerCode) }) > 0) {
                int ret2 = config.loadConfig();
                if (ret2 < 0) {
                    Toast.makeText(this, getString(R.string.comm_err_config_load)+" (ERR:"+ret2+")", Toast.LENGTH_LONG).show();
                    return;
                }
            } else {
                Toast.makeText(this, getString(R.string.comm_err_config_save), Toast.LENGTH_LONG).show();
                return;
            }
        }

        // To start next activity after a delay time...
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Runs on the main looper after the delay; a second back press within the window
                // removes it before it fires.
                routeNext();
            }
        }, (reqType.equals("") ? 1300 : 1));

    }

    /**
     * Checks run in a fixed order: basic or battery status 2 goes to PermActivity; otherwise popup
     * status 2 goes there too unless skipped. Then the usage-permission date is recorded, app info
     * is loaded, and the flow branches on autoLogin.
     */
    protected void routeNext() {
        // Check permission...
        if (AppUtils.getBasicStatus(context, packetManager) == 2 || AppUtils.getBatteryStatus(context) == 2) {
            // A status of 2 from either check is enough to hand over to the permission screen and
            // close this one.
            Intent intent = new Intent(this, PermActivity.class);
            startActivity(intent);
            overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
            finish();
        } else {
            if (!permissionSkipped) {
                if (AppUtils.getPopupStatus(context) == 2) {
                    Intent intent = new Intent(this, PermActivity.class);
                    startActivity(intent);
                    overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                    finish();
                    return;
                }
            }

            // Usage 사용기록 접근 권한허용 최초 일자 기록...
            if (config.installKey > 0) {
                // An empty usagePermDate means the first pass through this point, so the 14-digit
                // yyyyMMddHHmmss timestamp and event type 2 are written once per install.
                if (config.usagePermDate.equals("")) {
                    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss");
                    Date now = new Date();
                    config.usagePermDate = dateFormat.format(now);
                    config.upsertConfig(new String[] { "USAGEPERMDATE" }, new String[] { config.usagePermDate });
                    AppUtils.recordEvent(this, config.installKey, (byte) 2, "");
                }
            }

            // Request login...or welcome...or noti...or multi
            int ret = packetManager.loadAppInfo();
            // On a negative loadAppInfo result the error is shown and reported, and the activity
            // stays with nothing further scheduled.
            if (ret >= 0) {
                // Only auto-login users skip the login screen; they may get the reconnect alarm,
                // may see ReportSetActivity first, and then send the login packet.
                if (config.autoLogin.equals("Y")) {
                    // 보고 설정 되어있으면 알람 예약
                    if (config.hasEnabledRow(null)) {
                        // The broadcast goes to ReportReceiver with request code 1003, so repeated
                        // launches update the same PendingIntent; from Android S onward a
                        // mutability flag is required, so FLAG_IMMUTABLE is added.
                        Intent intent = new Intent(this, ReportReceiver.class);
                        intent.setAction("com.melbetro.saferi.action.PUSH_RECONN");
                        PendingIntent pendingIntent = PendingIntent.getBroadcast(this, 1003, intent, (Build.VERSION.SDK_INT < Build.VERSION_CODES.S ? PendingIntent.FLAG_UPDATE_CURRENT : PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
                        AlarmManager alarmManager = (AlarmManager)getSystemService(ALARM_SERVICE);
                        try {
                            // The alarm fires about 1000 ms after now on the elapsed-realtime
                            // clock without waking the device; if setExact throws, the inexact set
                            // call schedules the same alarm.
                            alarmManager.setExact(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + 1000, pendingIntent);
                        } catch (Exception e) {
                            log("AlarmManager.setExact Failed...!![" + e.toString() + "]");
                            alarmManager.set(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + 1000, pendingIntent);
                        }
                    }

                    // The alert screen is needed only when reporting is enabled and one condition
                    // holds: GPS on with no network provider, power-save state 1, background-data
                    // state 1, hibernation state 2 or background-location state 2.
                    boolean isAlertOn = false;
                    if (config.hasEnabledRow(null)) {
                        String providers = AppUtils.getProviders(context);
                        if ((providers.contains(LocationManager.GPS_PROVIDER) && !providers.contains(LocationManager.NETWORK_PROVIDER)) || AppUtils.getPowerSaveState(context) == 1 || AppUtils.getBackgroundDataState(context) == 1 || AppUtils.getHibernationState(context) == 2 || AppUtils.getBackgroundLocationState(context) == 2) {
                            isAlertOn = true;
                        }
                    }
                    if (isAlertOn) {
                        // Request code 10 ties this to onActivityResult, which sends the login
                        // afterwards; the activity is not finished so it can receive that result.
                        startActivityForResult(new Intent(context, ReportSetActivity.class), 10);
                        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                    } else {
                        requestLogin();
                    }
                } else {
                    // Without auto-login the user goes straight to the login screen and no packet
                    // is sent from here.
                    Intent intent = new Intent(this, LoginActivity.class);
                    startActivity(intent);
                    overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                    finish();
                }
            } else {
                Toast.makeText(this, getString(R.string.comm_err_packetman_load) + " (ERR:" + ret + ")", Toast.LENGTH_SHORT).show();
                AppUtils.reportError(this, "LoadInfo() 실패!!", " (ERR:" + ret + ")");
            }
        }
    }

    /**
     * Builds an ampersand-separated query, wraps it in a 5-byte header (2-byte total length, the
     * byte 8, two zero bytes) and sends it; onResponse later strips the same 5 bytes.
     */
    private void requestLogin() {
        // Only the first five characters of a longer token reach the log.
        if (config.gcmId.length() > 5) log("Intro get TokenID[" + config.gcmId.substring(0, 5) + "...]");
        else log("Intro get TokenID[" + config.gcmId + "]");

        // Request login...
        StringBuilder stringBuilder = new StringBuilder("");
        // appendQueryString starts the query with code 1001; every field after it is appended with
        // its own "&" prefix.
        packetManager.appendQueryString(config, stringBuilder, (short) 1001, (byte)0);
        stringBuilder.append("&Brand="+ config.model);
        stringBuilder.append("&OsVer="+ Build.VERSION.RELEASE);
        // Ampersands in the carrier name become underscores so they cannot split the query; the
        // other appended values are not escaped.
        stringBuilder.append("&Telecom="+ packetManager.carrierName.replaceAll("&", "_"));
        stringBuilder.append("&NetworkType="+ Integer.toString(packetManager.networkType));
        stringBuilder.append("&Manufacturer="+ Build.MANUFACTURER);
        stringBuilder.append("&LoginSeq="+ Integer.toString(config.loginSeq));
        stringBuilder.append("&GcmID="+ config.gcmId);
        String packageName = getPackageName();
        // This takes the last segment of the package name, e.g. "com.melbetro.saferi" gives "saferi".
        String appName = packageName.substring(packageName.lastIndexOf('.') + 1, packageName.length());
        stringBuilder.append("&AppName="+ appName);
        stringBuilder.append("&MapType="+ Byte.toString(config.mapType));
        stringBuilder.append("&StoreType="+ AppUtils.getStoreType(context));

        // The length counts encoded bytes rather than characters, so multi-byte text is framed
        // correctly. For example, a 100-byte query gives a recordSize of 105.
        short recordSize = (short)(5 + stringBuilder.toString().getBytes().length);
        byte[] sendBuffer = new byte[recordSize];
        Arrays.fill(sendBuffer, (byte)0);
        ByteBuffer sendBuf = ByteBuffer.wrap(sendBuffer);
        // ByteBuffer defaults to big-endian, so the high byte of the length comes first.
        sendBuf.putShort(recordSize);
        // The 8 at offset 2 is the same bit that onResponse tests with msgRecv[2] & 8 to tell a
        // text record from a binary one.
        sendBuf.put((byte) 8);
        sendBuf.putShort((short)0);
        sendBuf.put(stringBuilder.toString().getBytes());
        
        // This activity is passed as both the context and the callback, so the reply or a negative
        // error code arrives at onResponse.
        new PacketRequestTask(this, this, true, config, packetManager, sendBuffer, config.minNo, true).execute();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK: {
                // A second back press within 2000 ms drops the delayed routing and finishes the
                // activity. The first press skips super, so the activity stays.
                if (!backPressed) {
                    backToast = Toast.makeText(this, getString(R.string.comm_msg_press_back_again), Toast.LENGTH_SHORT);
                    backToast.show();
                    backPressed = true;
                    // Message 0 arrives after 2000 ms and clears backPressed, closing the
                    // double-press window.
                    handler.sendEmptyMessageDelayed(0, 2000);
                    return false;
                } else {
                    backToast.cancel();
                    // A null token removes every pending message and runnable, including the
                    // delayed routeNext, so finishing here is not followed by a navigation.
                    handler.removeCallbacksAndMessages(null);
                    finish();
                }
            }
        }
        return super.onKeyDown(keyCode, event);
    }


    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Only delegates to super.
        super.onConfigurationChanged(newConfig);
    }


    @Override
    public void onResponse(int respcode, byte[] msgRecv, String err_msg) {
        // Communication error...
        if (respcode < 0) {
            String errMsg = String.format(getString(R.string.comm_err_comm_normal)+"\nERR(%d)", respcode);
            log(errMsg+" "+err_msg);
            dialog = new CustomDialog(this);
            dialog.setTitle(errMsg);
            dialog.setPositiveButton(getString(R.string.comm_diag_close), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                    finish();
                }
            });
            dialog.setCancelable(false);
            dialog.show();
        } else {
            ByteBuffer recvBuf;
            // Only binary replies are checked for an error or alert record. Text replies (flag bit
            // 8 set) go straight to the login parsing below.
            if ((msgRecv[2] & 8) != 8) { // Not a text reply...
                recvBuf = ByteBuffer.wrap(msgRecv);
                // In a binary reply the result type sits at the fixed offset 49; any other type
                // falls through to the login parsing below.
                byte resultType = recvBuf.get(49);
                if (resultType == 69 || resultType == 73) { //error or alert
                    short msgNo = recvBuf.getShort(50);
                    short msgSize = recvBuf.getShort(52);
                    // The message text is msgSize bytes starting at offset 54, after the result
                    // type (49), number (50-51) and size (52-53) fields.
                    String msgString = new String(msgRecv, 54, msgSize).trim();
                    // Type 69 appends the message number, so message 12 shows as "text[12]", in a
                    // dialog that finishes the activity. Type 73 shows the text and stays. Both
                    // return before any settings are saved.
                    if (resultType == 69) {
                        msgString += "[" + msgNo + "]";
                        log(msgString);
                        dialog = new CustomDialog(this);
                        dialog.setTitle(msgString);
                        dialog.setPositiveButton(getString(R.string.comm_diag_close), new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                dialog.dismiss();
                                finish();
                            }
                        });
                        dialog.setCancelable(false);
                        dialog.show();
                    } else if (resultType == 73) {
                        AppUtils.showMessage(context, msgString, true);
                    }
                    return;
                }
            }

            // Save received login data...
            recvBuf = ByteBuffer.wrap(msgRecv);
            // The text starts after the 5-byte header and runs for the stored length minus 5; a
            // stored length of 205 yields 200 bytes. getFieldValue pulls each named field from
            // this text.
            String msgData = new String(msgRecv, 5, recvBuf.getShort(0)-5);
            byte version = Byte.parseByte(AppUtils.getFieldValue("VERSION", msgData));
            short noticeid = Short.parseShort(AppUtils.getFieldValue("NOTICEID", msgData));
            byte encryptyn = Byte.parseByte(AppUtils.getFieldValue("ENCRYPTYN", msgData));
            String serverip = AppUtils.getFieldValue("ServerIP", msgData);
            short serverport = Short.parseShort(AppUtils.getFieldValue("ServerPort", msgData));
            byte timeout = Byte.parseByte(AppUtils.getFieldValue("TimeOut", msgData));
            byte retry = Byte.parseByte(AppUtils.getFieldValue("ConnRetry", msgData));
            byte gpsYn = Byte.parseByte(AppUtils.getFieldValue("GpsUseYn", msgData));
            byte kakaoYn = Byte.parseByte(AppUtils.getFieldValue("KakaoMapYn", msgData));
            byte kakaoAddrYn = Byte.parseByte(AppUtils.getFieldValue("KakaoAddrYn", msgData));
            byte foregroundYn = Byte.parseByte(AppUtils.getFieldValue("ForegroundYn", msgData));
            byte payType = Byte.parseByte(AppUtils.getFieldValue("PayType", msgData));
            byte parentAgreeYn = Byte.parseByte(AppUtils.getFieldValue("ParentAgreeYn", msgData));
            String childMin = AppUtils.getFieldValue("ChildMin", msgData);
            String loginModel = AppUtils.getFieldValue("LoginModel", msgData);
            byte notiType = Byte.parseByte(AppUtils.getFieldValue("NotiType", msgData));
            String notiMsg = AppUtils.getFieldValue("NotiMsg", msgData);

            // NotiType branch process....
            if (notiType == 1 && !notiMsg.equals("")) {
                Bundle bundle = new Bundle();
                bundle.putString("ALERTMSG", notiMsg);
                Intent intent = new Intent(this, AlertActivity.class).putExtras(bundle);
                startActivity(intent);
                overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                return;
            }

            // A server version above the app's version code opens UpdateActivity; this activity is
            // not finished.
            if (version > packetManager.appVersionCode) {
                Intent intent = new Intent(this, UpdateActivity.class);
                startActivity(intent);
                overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
            } else if (parentAgreeYn != 1) {
                dialog = new CustomDialog(this);
                dialog.setTitle(getString(R.string.intro_diag_14agree_title));
                dialog.setMessage(getString(R.string.intro_diag_14agree_content));
                dialog.setPositiveButton(getString(R.string.comm_diag_ok), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                        Bundle bundle = new Bundle();
                        bundle.putString("ACTMODE", "LOGOUT");
                        bundle.putByte("LOGOUTTYPE", (byte)9);
                        bundle.putByte("LOGOUTCODE", (byte)3); // 법정대리인 동의 필요
                        startActivity(new Intent(context, LoginActivity.class).putExtras(bundle));
                        overridePendingTransition(0, 0);
                        finish();
                    }
                });
                dialog.setCancelable(false);
                dialog.show();
            } else if (loginModel != null && !loginModel.equals("")) {
                dialog = new CustomDialog(this);
                dialog.setTitle(getString(R.string.intro_diag_multilogin_title));
                dialog.setMessage(String.format(getString(R.string.intro_diag_multilogin_content), loginModel));
                dialog.setPositiveButton(getString(R.string.comm_diag_ok), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                        Bundle bundle = new Bundle();
                        bundle.putString("ACTMODE", "LOGOUT");
                        bundle.putByte("LOGOUTTYPE", (byte)9);
                        bundle.putByte("LOGOUTCODE", (byte)2); // 다른 기기 로그인 존재함...
                        startActivity(new Intent(context, LoginActivity.class).putExtras(bundle));
                        overridePendingTransition(0, 0);
                        finish();
                    }
                });
                dialog.setCancelable(false);
                dialog.show();
            } else {
                // Check and save gcm registration...
                if (config.gcmId.length() > 0 && config.gcmRegistered.equals("N")) {
                    config.gcmRegistered = "Y";
                    if (config.upsertConfig(new String[]{"GCMREGYN"}, new String[]{"Y"}) <= 0) {
                        Toast.makeText(context, getString(R.string.comm_err_config_save), Toast.LENGTH_SHORT).show();
                        return;
                    }
                }
                // 암호화 전송 여부 갱신 (변경사항 있을때만)...
                if ((config.eSendYn.equals("Y") && encryptyn == 0) || (config.eSendYn.equals("N") && encryptyn == 1)) {
                    config.eSendYn = (encryptyn==1 ? "Y" : "N");
                    if (config.upsertConfig(new String[]{"ESENDYN"}, new String[]{config.eSendYn}) <= 0) {
                        Toast.makeText(context, getString(R.string.comm_err_config_save), Toast.LENGTH_SHORT).show();
                        return;
                    }
                }
                // 서버재접속 IP, PORT 저장에 갱신 (변경사항 있을때만)...
                if (!serverip.equals(config.serverIp) || serverport != config.serverPort) {
                    config.serverIp   = serverip;
                    config.serverPort = serverport;
                    if (config.upsertConfig(new String[] { "SVRIP", "SVRPORT" }, new String[] { serverip, Integer.toString(serverport) }) <= 0) {
                        Toast.makeText(context, getString(R.string.comm_err_config_save), Toast.LENGTH_SHORT).show();
                        return;
                    }
                }
                // A timeout of zero or below from the server is ignored, which keeps the stored
                // value.
                if (timeout > 0 && config.timeout != timeout) {
                    config.timeout = timeout;
                    if (config.upsertConfig(new String[] { "TIMEOUT" }, new String[] { Byte.toString(timeout) }) <= 0) {
                        Toast.makeText(context, getString(R.string.comm_err_config_save), Toast.LENGTH_SHORT).show();
                        return;
                    }
                }
                // Same rule as the timeout: a retry count of zero or below is ignored.
                if (retry > 0 && config.retryCount != retry) {
                    config.retryCount = retry;
                    if (config.upsertConfig(new String[] { "RETRY" }, new String[] { Byte.toString(retry) }) <= 0) {
                        Toast.makeText(context, getString(R.string.comm_err_config_save), Toast.LENGTH_SHORT).show();
                        return;
                    }
                }
                if ((config.useGpsYn.equals("Y") && gpsYn == 0) || (config.useGpsYn.equals("N") && gpsYn == 1)) {
                    config.useGpsYn = (gpsYn==1 ? "Y" : "N");
                    if (config.upsertConfig(new String[] { "USEGPSYN" }, new String[] { config.useGpsYn }) <= 0) {
                        Toast.makeText(context, getString(R.string.comm_err_config_save), Toast.LENGTH_SHORT).show();
                        return;
                    }
                }
                if ((config.useKakaoMap.equals("Y") && kakaoYn == 0) || (config.useKakaoMap.equals("N") && kakaoYn == 1)) {
                    config.useKakaoMap = (kakaoYn==1 ? "Y" : "N");
                    if (config.upsertConfig(new String[] { "USEKAKAOMAP" }, new String[] { config.useKakaoMap }) <= 0) {
                        Toast.makeText(context, getString(R.string.comm_err_config_save), Toast.LENGTH_SHORT).show();
                        return;
                    }
                }
                if ((config.useKakaoAddr.equals("Y") && kakaoAddrYn == 0) || (config.useKakaoAddr.equals("N") && kakaoAddrYn == 1)) {
                    config.useKakaoAddr = (kakaoAddrYn==1 ? "Y" : "N");
                    if (config.upsertConfig(new String[] { "USEKAKAOADDR" }, new String[] { config.useKakaoAddr }) <= 0) {
                        Toast.makeText(context, getString(R.string.comm_err_config_save), Toast.LENGTH_SHORT).show();
                        return;
                    }
                }
                if ((config.foregroundYn.equals("Y") && foregroundYn == 0) || (config.foregroundYn.equals("N") && foregroundYn == 1)) {
                    config.foregroundYn = (foregroundYn==1 ? "Y" : "N");
                    if (config.upsertConfig(new String[] { "FOREGROUNDYN" }, new String[] { config.foregroundYn }) <= 0) {
                        Toast.makeText(context, getString(R.string.comm_err_config_save), Toast.LENGTH_SHORT).show();
                        return;
                    }
                }
                // A payType of zero or below is ignored, like timeout and retry.
                if (payType > 0 && config.payType != payType) {
                    config.payType = payType;
                    if (config.upsertConfig(new String[] { "PAYTYPE" }, new String[] { Byte.toString(payType) }) <= 0) {
                        Toast.makeText(context, getString(R.string.comm_err_config_save), Toast.LENGTH_SHORT).show();
                        return;
                    }
                }

                // The token request runs on a separate thread; its result is not used here, and
                // any exception is swallowed.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            FirebaseMessaging.getInstance().getToken();
                        } catch (Exception ignored) {}
                    }
                }).start();

                // Show first wizard...
                if (config.showWizard.equals("N")) {
                    config.showWizard = "Y";
                    if (config.upsertConfig(new String[] { "SHOWWIZARD" }, new String[] { "Y" }) <= 0) {
                        Toast.makeText(context, getString(R.string.comm_err_config_save), Toast.LENGTH_SHORT).show();
                    }
                    Intent intent = new Intent(this, WizardFirstActivity.class);
                    startActivity(intent);
                    overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                    finish();
                    return;
                }


                // Check Notice....
                if (config.noticeId < noticeid) {
                    Bundle bundle = new Bundle();
                    bundle.putShort("NOTICEID", noticeid);
                    Intent intent = new Intent(this, NotiActivity.class).putExtras(bundle);
                    startActivity(intent);
                    overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                    finish();
                } else {
                    Bundle bundle = new Bundle();

                    // 하루 최초 실행시 한번만 경보 표시 (테스트 서버는 매번)
                    if (notiMsg != null && !notiMsg.equals("")) {
                        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd");
                        String now = dateFormat.format(new Date(System.currentTimeMillis()));
                        if (!config.lastAlertDate.equals(now) || config.serverIp.equals("staging.host.example")) {
                            bundle.putString("ALERTMSG", notiMsg);
                            config.lastAlertDate = now;
                            if (config.upsertConfig(new String[]{"LASTALERTDATE"}, new String[]{now}) <= 0) {
                                Toast.makeText(context, getString(R.string.comm_err_config_save), Toast.LENGTH_SHORT).show();
                                return;
                            }
                        }
                    }

                    Intent intent;
                    // A non-empty childMin, or a last activity of 2, opens MonitorActivity;
                    // otherwise ReportActivity opens. Any ALERTMSG set above rides along in the
                    // same bundle.
                    if (childMin != null && !childMin.equals("")) {
                        bundle.putString("CHILDMIN", childMin);
                        intent = new Intent(this, MonitorActivity.class);
                    } else if (config.lastActivity == 2) { // Last activity -> Monitor...
                        bundle.putString("CHILDMIN", childMin);
                        intent = new Intent(this, MonitorActivity.class);
                    } else {
                        intent = new Intent(this, ReportActivity.class);
                    }
                    startActivity(intent.putExtras(bundle));
                    overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                    finish();
                }
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 10 comes only from routeNext; the login is sent whatever the result code,
        // and other codes just reach super.
        if (requestCode == 10) { // Request from ReportSetActivity()...
            requestLogin();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

}
