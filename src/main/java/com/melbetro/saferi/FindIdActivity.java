/*
 * Screen that looks up a user's account IDs by phone number or e-mail. onCreate loads the
 * configuration and app info, and only when both succeed does it wire the buttons. onClick
 * validates the chosen input, builds a 159-byte request with TR code 2102 and sends it through
 * PacketRequestTask. The reply comes back to onResponse, which shows error and info packets as a
 * toast or message dialog, or otherwise fills a table with masked IDs. The configManager and
 * packetManager fields are filled once in onCreate and reused for every request.
 */
package com.melbetro.saferi;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import app.device.DeviceInfo;
import app.device.ResponseCallback;

import com.hbb20.CountryCodePicker;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.Arrays;

public class FindIdActivity extends Activity implements View.OnClickListener, ResponseCallback {

    public Context context = this;
    /**
     * Both managers are built with this activity at construction, but they hold no data until
     * loadConfig and loadAppInfo run in onCreate.
     */
    public ConfigStore configManager = new ConfigStore(this);
    public DeviceInfo packetManager = new DeviceInfo(this);

    public void log(String s) {
        ((SaferiApplication) context.getApplicationContext()).writeLog("[FNDID]" + s);
    }

    @Override
    public void onResponse(int resultCode, byte[] packetData, String resultDesc) {
        // A negative resultCode means the exchange itself failed; the else branch shows it
        // together with resultDesc.
        if(resultCode >= 0) {
            ByteBuffer packetBuffer = ByteBuffer.wrap(packetData);
            // Responses are routed on the TR code, the short at byte 9. 2102 matches the code
            // written into the request header.
            int trCode = packetBuffer.getShort(9);
            // The result type is the last header byte. 69 ('E', error) and 73 ('I', info) end
            // processing here.
            int resultType = packetBuffer.get(49);

            if(resultType == 69 || resultType == 73) {
                // error packet: code at 50, message length at 52, message from 54
                int packetErrorCode = packetBuffer.getShort(50);
                // The declared length is clamped to the bytes that actually follow offset 54. For
                // example, a length field of 300 in a 120-byte packet reads 66 bytes, and a
                // negative length reads none.
                int packetCustomErrorLen = Math.max(0, Math.min(packetBuffer.getShort(52), packetData.length - 54));
                String packetCustomErrorMsg = (new String(packetData, 54, packetCustomErrorLen)).trim();

                if(resultType == 69) {
                    // The numeric code is appended for display, so "Not found" with code 5 becomes
                    // "Not found[5]".
                    packetCustomErrorMsg += "[" + packetErrorCode + "]";
                    Toast.makeText(context, packetCustomErrorMsg, Toast.LENGTH_LONG).show();
                    log(packetCustomErrorMsg);
                } else if(resultType == 73) {
                    AppUtils.showMessage(context, packetCustomErrorMsg, false);
                }

                return;
            }

            // Any other TR code is ignored.
            if(trCode == 2102) {
                TableLayout dataTable = findViewById(R.id.findid_body_list);
                // Rows from an earlier search are cleared, so repeated searches don't pile up.
                dataTable.removeAllViewsInLayout();

                // The entry count is one byte at offset 100, and the entries start right after it
                // at 101.
                int dataCnt = packetBuffer.get(100);
                if(dataCnt == 0) {
                    ((TextView) findViewById(R.id.findid_txt_result)).setText(AppUtils.fromHtml(getString(R.string.findid_txt_result1)));
                } else {
                    ((TextView) findViewById(R.id.findid_txt_result)).setText(AppUtils.fromHtml(String.format(getString(R.string.findid_txt_result2), dataCnt)));
                    LayoutInflater layoutInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    // each entry is 55 bytes: registration time (4), user id (50), SNS flag (1)
                    int offset = 101;
                    // The loop stops at the count or when the next 55-byte entry would run past
                    // the packet. For example, a count of 3 in a 211-byte packet draws 2 rows:
                    // entries start at 101 and 156, and a third at 211 would need bytes up to 266.
                    for(byte i=0;i<dataCnt && offset + 55 <= packetData.length;i++) {
                        byte dataNo = (byte) (i + 1);
                        int regTime = packetBuffer.getInt(offset);
                        // trim also strips the zero bytes that pad the 50-byte field.
                        String userId = (new String(packetData, offset + 4, 50)).trim();
                        byte userIdSnsConnected = packetBuffer.get(offset + 54);
                        // The date shown is built from characters 2–3, 4–5 and 6–7 of this string,
                        // joined with dots.
                        String userRegDtmStr = AppUtils.toDateTimeString(regTime);

                        String userIdStr;
                        // The third character is masked, so "alice" becomes "al*ce"; IDs shorter
                        // than 3 characters are shown unmasked.
                        if(userId.length() >= 3) {
                            userIdStr = userId.substring(0, 2) + "*" + userId.substring(3, userId.length());
                        } else {
                            userIdStr = userId;
                        }

                        TableRow tableRow = (TableRow) layoutInflater.inflate(R.layout.activity_findid_rows_data, null);
                        ((TextView) tableRow.findViewById(R.id.findid_item_data_no)).setText(dataNo + ".");
                        ((TextView) tableRow.findViewById(R.id.findid_item_data_id)).setText(userIdStr);
                        // The social marker is made visible only when the flag is exactly 1.
                        if(userIdSnsConnected == 1) tableRow.findViewById(R.id.findid_item_data_social).setVisibility(View.VISIBLE);
                        ((TextView) tableRow.findViewById(R.id.findid_item_data_regdate)).setText(String.format("%s:%s.%s.%s", getString(R.string.findid_txt_date), userRegDtmStr.substring(2, 4), userRegDtmStr.substring(4, 6), userRegDtmStr.substring(6, 8)));
                        dataTable.addView(tableRow, new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.WRAP_CONTENT));

                        offset += 55;
                    }
                }
            }
        } else {
            String logStr = String.format(getString(R.string.comm_err_comm_normal) + "\n[ERR(%d) %s]", resultCode, resultDesc);
            Toast.makeText(this, logStr, Toast.LENGTH_LONG).show();
            log(logStr);
        }
    }

    @Override
    public void onClick(View v) {
        // The clicked view is identified by comparing it with each button's view.
        if(v == findViewById(R.id.ico_back)) {
            finish();
        } else if(v == findViewById(R.id.txt_btn_min) || v == findViewById(R.id.txt_btn_email)) {
            // idKind 1 searches by phone and 2 by e-mail; the field for the other kind stays empty
            // and is sent as zero.
            int idKind = 0;
            String idKindMin = "";
            String idKindEmail = "";

            if(v == findViewById(R.id.txt_btn_min)) {
                idKind = 1;
                EditText editText = findViewById(R.id.edit_min);
                String inputValue = editText.getText().toString().trim();
                // The check returns an empty string for valid input and a warning text otherwise;
                // invalid input keeps focus in the field and sends nothing.
                String warning = AppUtils.checkPhoneNumber(inputValue, context);
                if (!warning.equals("")) {
                    Toast.makeText(this, warning, Toast.LENGTH_SHORT).show();
                    editText.requestFocus();
                    return;
                } else {
                    // The number is combined with the country code from the picker and is later
                    // parsed as a long.
                    idKindMin = AppUtils.toInternationalNumber(inputValue, ((CountryCodePicker) findViewById(R.id.ccp)).getSelectedCountryCode());
                }
            } else if(v == findViewById(R.id.txt_btn_email)) {
                idKind = 2;
                EditText editText = findViewById(R.id.edit_email);
                String inputValue = editText.getText().toString().trim();
                String warning = AppUtils.checkEmail(inputValue, this);
                if (!warning.equals("")) {
                    Toast.makeText(this, warning, Toast.LENGTH_SHORT).show();
                    editText.requestFocus();
                    return;
                } else {
                    idKindEmail = inputValue;
                }
            }

            // request body after the 50-byte header: kind (1), phone number (8), e-mail (50)
            final int packetSize = 159;
            byte[] packetData = new byte[packetSize];
            Arrays.fill(packetData, (byte) 0);
            ByteBuffer byteBuffer = ByteBuffer.wrap(packetData);
            ((Buffer) byteBuffer).position(50);
            byteBuffer.put((byte) idKind);
            // The phone number goes in as an 8-byte long, or 0 for an e-mail search.
            byteBuffer.putLong(!idKindMin.equals("") ? Long.parseLong(idKindMin) : 0L);
            // At most 50 bytes of the e-mail are copied; longer addresses are cut at 50.
            if (idKindEmail.getBytes().length <= 50) {
                byteBuffer.put(idKindEmail.getBytes());
            } else {
                byteBuffer.put(idKindEmail.getBytes(), 0, 50);
            }
            // The e-mail field is padded with zeros up to 50 bytes; for a 50-byte or longer
            // address the loop does not run. Bytes 109–158 stay zero.
            for (int i = 0; i < 50 - idKindEmail.getBytes().length; i++) {
                byteBuffer.put((byte) 0);
            }
            // The header is written last, with the total size 159 and TR code 2102, which
            // onResponse later matches.
            packetManager.writeHeader(configManager, packetData, (short) packetSize, (short) 2102, (byte) 0);

            // PacketRequestTask is handed this activity, which implements the ResponseCallback
            // that receives the reply.
            new PacketRequestTask(this, this, true, configManager, packetManager, packetData, configManager.minNo, true).execute();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration configuration) {
        super.onConfigurationChanged(configuration);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        AppUtils.init();

        super.onCreate(savedInstanceState);

        // The application's crash handler becomes the default handler for every thread.
        Thread.setDefaultUncaughtExceptionHandler(((SaferiApplication) getApplicationContext()).crashHandler);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_findid);

        int loadResult = configManager.loadConfig();
        // On a load failure the method returns before the listeners are set, so none of the
        // buttons respond.
        if(loadResult < 0) {
            Toast.makeText(this, getString(R.string.comm_err_config_load), Toast.LENGTH_SHORT).show();
            return;
        }

        loadResult = packetManager.loadAppInfo();
        if(loadResult < 0) {
            Toast.makeText(this, getString(R.string.comm_err_packetman_load) + " ERR" + loadResult, Toast.LENGTH_SHORT).show();
            return;
        }

        findViewById(R.id.ico_back).setOnClickListener(this);
        findViewById(R.id.txt_btn_min).setOnClickListener(this);
        findViewById(R.id.txt_btn_email).setOnClickListener(this);
        findViewById(R.id.edit_min).requestFocus();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
