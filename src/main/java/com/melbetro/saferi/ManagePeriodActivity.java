/*
 * Shows the usage periods registered under the logged-in account and lets the user open payment to
 * extend one. onStart sends a 58-byte request with code 5310 carrying config.loginSeq, so the list
 * is fetched again every time the screen becomes visible. onResponse parses the reply and rebuilds
 * the bodycontainer list from scratch, inflating one row per record. Each row's extend button
 * carries that record's IMEI and number in its tag, and the button's listener splits them to call
 * AppUtils.openPayment. onCreate must load config and app info before onStart sends the request.
 */
package com.melbetro.saferi;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import app.device.DeviceInfo;
import app.device.ResponseCallback;

import java.nio.ByteBuffer;
import java.sql.Date;
import java.util.Arrays;

public class ManagePeriodActivity extends Activity implements View.OnClickListener, ResponseCallback {
    public Context context = this;
    public ConfigStore config = new ConfigStore(this);
    public DeviceInfo packetManager = new DeviceInfo(this);

    /* 디버깅로그 write */
    public void logManagePeriod(String str) {
        ((SaferiApplication) context.getApplicationContext()).writeLog("[MANPRD]" + str);
    }

    /* 서버 요청패킷 전송 */
    public void requestPeriodList() {
        // 58 bytes: a 50-byte header, then loginSeq as an int at 50 and a zero int at 54.
        short PacketLength = 58;

        byte[] send_buf = new byte[PacketLength];
        Arrays.fill(send_buf, (byte)0x00);
        ByteBuffer buf = ByteBuffer.wrap(send_buf);

        buf.position(50);

        buf.putInt(config.loginSeq);
        buf.putInt(0);
        // 5310 is also the code onResponse requires before parsing the list.
        packetManager.writeHeader(config, send_buf, PacketLength, (short)5310, (byte)0x00);

        /* PacketRequestTask 생성 */
        new PacketRequestTask(this, this, true, config, packetManager, send_buf, config.minNo, false).execute();
    }

    /* 응답패킷 컨트롤 */
    @Override
    public void onResponse(int ret_code, byte[] rcv_packet, String errMsg) {
        /* 예외처리 */
        if (ret_code < 0) {
            // A negative ret_code means the exchange failed, so nothing is parsed.
            String log = String.format(getString(R.string.comm_err_comm_normal) + "\n[ERR(%d) %s]", ret_code, errMsg);
            Toast.makeText(this, log, Toast.LENGTH_LONG).show();
            /* 디버깅로그 write */
            logManagePeriod(log);
            return;
        }

        /* buffer를 통해 정보 불러오기 */
        ByteBuffer buf = ByteBuffer.wrap(rcv_packet);

        // The reply code is a big-endian short at byte 9 and the message type a byte at 49; body
        // data begins at 50.
        short cd = buf.getShort(9);
        byte msgType = buf.get(49);

        String msg = "";
        String msgLog = "";
        short reason = 0;
        short msgLen = 0;
        /* 예외처리 - msgType이 69 / 73 일 때 (오류) */
        if (msgType == 'E' || msgType == 'I') {
            reason = buf.getShort(50);
            msgLen = buf.getShort(52);
            // The text is msgLen bytes starting at 54, in the platform default charset.
            msg = new String(rcv_packet, 54, msgLen).trim();
            /* 토스트 */
            if (msgType == 'E') {
                msgLog = msg + "[" + reason + "]";
                Toast.makeText(context, msgLog, Toast.LENGTH_LONG).show();
                /* 디버깅로그 write */
                logManagePeriod(msgLog);
            /* 오류 알림창 생성 */
            } else if (msgType == 'I') {
                AppUtils.showMessage(context, msg, false);
            }
            return;
        }
        /* 예외처리 - 패킷오류 */
        else if (cd != 5310) {
            // Any other reply code is rejected before the list is touched, so old rows remain.
            Toast.makeText(this, getString(R.string.comm_err_packet), Toast.LENGTH_SHORT).show();
            return;
        }

        /* 사용기간 갯수 알아내기 */
        byte countByte = buf.get(50);
        // The count is read unsigned so up to 255 records work; a raw byte 0xC8 gives 200 instead
        // of -56, which would skip the loop.
        int cnt = AppUtils.toUnsigned(countByte);

        String imei = "";
        long min = 0;
        int startDate = 0;
        int endDate = 0;
        String sevName = "";
        int regDate = 0;
        String nickname = "";
        int nowTime = 0;

        String strNo = "";

        LinearLayout container = (LinearLayout)findViewById(R.id.bodycontainer);
        // Old rows must go because every onStart re-requests and re-fills the list.
        container.removeAllViewsInLayout();

        /* 화면 Layout 정보받기 */
        LayoutInflater layoutInflater = (LayoutInflater)getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
        // Current time in whole seconds since the epoch, compared directly with endDate below, so
        // the packet's dates are handled as epoch seconds.
        nowTime = (int)((new Date((long)System.currentTimeMillis())).getTime()/1000);

        // Records start at 55, after the count byte at 50 and four bytes this method does not
        // read.
        int pos = 55;
        /* 사용기간 리스트 설정 - 1개씩 불러오기 */
        if(cnt == 0) {
            // With no records, a centred placeholder text is shown instead of rows.
            TextView txtNoData = new TextView(this);
            txtNoData.setText("\n\n\n" + getString(R.string.manageperiod_txt_result) + "\n\n\n\n");
            txtNoData.setTextSize(16);
            txtNoData.setTextColor(Color.parseColor("#4A4A4A"));
            txtNoData.setTypeface(Typeface.DEFAULT_BOLD);
            txtNoData.setGravity(Gravity.CENTER);

            container.addView(txtNoData);
        }

        for(int i=0 ; i<cnt ; i++) {
            // Record layout: IMEI 15, number 8, start 4, end 4, service name 30, registration 4,
            // nickname 30, which is 95 bytes, plus 4 skipped at the loop end; record i starts at
            // 55 + 99*i, e.g. the second at 154.
            imei = new String(rcv_packet, pos, 15).trim();
            pos += 15;
            min = buf.getLong(pos);
            pos += 8;
            startDate = buf.getInt(pos);
            pos += 4;
            endDate = buf.getInt(pos);
            pos += 4;
            sevName = new String(rcv_packet, pos, 30).trim();
            pos += 30;
            regDate = buf.getInt(pos);
            pos += 4;
            nickname = new String(rcv_packet, pos, 30).trim();
            pos += 30;

            if(sevName == null) sevName = "";
            if(nickname == null) nickname = "";

            /* 화면활성화 설정 */
            LinearLayout itemRow = (LinearLayout)layoutInflater.inflate(R.layout.activity_manageperiod_data, null);

            // Rows are numbered from 1.
            strNo = String.format("%d.", (short)(i + 1));
            TextView txt = (TextView)itemRow.findViewById(R.id.txt_no);
            txt.setText(strNo);

            txt = (TextView)itemRow.findViewById(R.id.txt_min);
            // The number is formatted with the account's own country code, not a per-record one.
            txt.setText(AppUtils.formatPhoneNumber(context, config.countryCode, min, true));

            txt = (TextView)itemRow.findViewById(R.id.txt_brand);
            txt.setText("(" + sevName + ")");

            txt = (TextView)itemRow.findViewById(R.id.txt_regdate);
            // The date string is cut at fixed positions: characters 2 to 7 as two-digit year,
            // month and day, and 8 to 11 as hour and minute for the end date; a shorter string
            // makes substring throw.
            String stdate = AppUtils.toDateTimeString(regDate);
            String strText = String.format("%s: %s.%s.%s", getString(R.string.manageperiod_txt_install)
                    , stdate.substring(2, 4), stdate.substring(4, 6), stdate.substring(6, 8));
            txt.setText(strText);

            txt = (TextView)itemRow.findViewById(R.id.txt_nickname);
            // A record whose IMEI matches this device is labelled as the user's own device instead
            // of showing a nickname.
            if(config.imei.equals(imei)) {
                strText = String.format("%s", getString(R.string.manageperiod_txt_mydevice));
            }
            else {
                if(nickname.equals("")) strText = String.format("%s: -", getString(R.string.manageperiod_txt_nickname));
                else strText = String.format("%s: %s", getString(R.string.manageperiod_txt_nickname), nickname);
            }
            txt.setText(strText);

            txt = (TextView)itemRow.findViewById(R.id.txt_period);
            stdate = AppUtils.toDateTimeString(startDate);
            String eddate = AppUtils.toDateTimeString(endDate);
            strText = String.format("%s: %s.%s.%s ~ %s.%s.%s %s:%s", getString(R.string.manageperiod_txt_period)
                    , stdate.substring(2, 4), stdate.substring(4, 6), stdate.substring(6, 8)
                    , eddate.substring(2, 4), eddate.substring(4, 6), eddate.substring(6, 8)
                    , eddate.substring(8, 10), eddate.substring(10, 12));
            txt.setText(strText);

            txt = (TextView)itemRow.findViewById(R.id.txt_info);
            // Expired only when now is strictly after endDate; equal still shows remaining time.
            if(nowTime > endDate) {
                strText = String.format("<font color='#FF2340'>%s</font>", getString(R.string.manageperiod_txt_expired));
            }
            else {
                strText = String.format("<font color='#0100FF'>%s</font>", AppUtils.getRemainingPeriodText(this, endDate ,nowTime));
            }
            txt.setText(AppUtils.fromHtml(strText));

            // The listener splits this tag on the comma, taking the IMEI from part 0 and parsing
            // the number from part 1.
            strText = String.format("%s,%d", imei, min);
            txt = (TextView)itemRow.findViewById(R.id.txt_btn_extend);
            txt.setTag(strText);
            txt.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String[] tagData = ((String) v.getTag()).split(",");
                    // Both this device's identity and the chosen record's IMEI and number are
                    // handed to the payment screen.
                    AppUtils.openPayment(context, config.payType, config.imei, config.minNo, tagData[0], Long.parseLong(tagData[1]), config.countryCode, config.serverIp, packetManager.languageCode);
                }
            });

            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            container.addView(itemRow, params);

            /* 한 항목은 99바이트 - 남은 영역 건너뛰기 */
            pos += 4;
        }
    }

    /* 클릭 이벤트 */
    @Override
    public void onClick(View v) {
        if(v == findViewById(R.id.ico_back)) finish();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    /* 화면 초기화 */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        AppUtils.init();
        super.onCreate(savedInstanceState);

        /* Uncaught Exception Handler (전역 예외처리) 설정 */
        Thread.setDefaultUncaughtExceptionHandler(((SaferiApplication)getApplicationContext()).crashHandler);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_manageperiod);

        /* 환경 설정 */
        if (config.loadConfig() < 0) {
            Toast.makeText(this, getString(R.string.comm_err_config_load), Toast.LENGTH_SHORT).show();
            return;
        }

        /* 앱 정보 로드 */
        int msg_code = packetManager.loadAppInfo();
        if (msg_code < 0) {
            Toast.makeText(this,getString(R.string.comm_err_packetman_load) + " ERR" + msg_code, Toast.LENGTH_SHORT).show();
            return;
        }

        /* 클릭 이벤트 리스너 */
        View btnBack = findViewById(R.id.ico_back);
        btnBack.setOnClickListener(this);
    }

    /* 기타 사항 - onStart, onDestroy */
    @Override
    protected void onStart() {
        super.onStart();
        // Requesting in onStart rather than onCreate refreshes the list whenever the user comes
        // back, for example after payment.
        requestPeriodList();
    }
    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
