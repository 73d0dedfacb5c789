/*
 * Turns Firebase Cloud Messaging events into app actions. A data message with a non-blank "cmd"
 * value is rebroadcast inside the app's own package under the FCM.RECEIVE action. On Android O and
 * later, the first such message also registers a ReportReceiver for that action, and onDestroy
 * unregisters it. A refreshed token is upserted into the CONFIG table as GCMID, GCMREGYN is reset
 * to "N", and ReportService is started with a REGFIREBASE report that carries the token. Every log
 * line goes through SaferiApplication.writeLog with a "[Firebase]" prefix.
 */
package com.melbetro.saferi;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.os.Bundle;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

public class FcmService extends FirebaseMessagingService {

    /**
     * The service itself serves as the context for the database helper, the intents and logging.
     */
    public Context context = this;
    /**
     * Stays null below Android O and until the first valid message arrives, so onDestroy must
     * check both conditions before unregistering.
     */
    private ReportReceiver reportReceiver = null;

    @Override
    public void onDestroy() {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if(reportReceiver != null) unregisterReceiver(reportReceiver);
        }

        super.onDestroy();
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);

        // A message with an empty data map, such as a notification-only message, is logged as an
        // error and nothing is broadcast.
        if(remoteMessage != null && remoteMessage.getData().size() > 0) {
            Map<String, String> gcmMsg = remoteMessage.getData();
            if (gcmMsg != null) {
                String gcmCmd = gcmMsg.get("cmd");
                // An empty "cmd" is treated the same as a missing one.
                if (gcmCmd != null && !gcmCmd.equals("")) {
                    log("New Message has received!! CMD[" + gcmCmd + "]");

                    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        // The null check makes registration happen once per service instance, so
                        // later messages reuse the same receiver instead of registering it again.
                        if(reportReceiver == null) {
                            IntentFilter reportIntentFilter = new IntentFilter();
                            reportIntentFilter.addAction("com.melbetro.saferi.action.FCM.RECEIVE");
                            reportReceiver = new ReportReceiver();
                            reportReceiver.logTag = "FS";
                            registerReceiver(reportReceiver, reportIntentFilter);
                        }
                    }

                    Intent intent = new Intent("com.melbetro.saferi.action.FCM.RECEIVE");
                    // Setting the package limits delivery to receivers inside this app.
                    intent.setPackage(this.getPackageName());
                    // Only the "cmd" value is forwarded; any other keys in the data map are
                    // dropped.
                    intent.putExtra("GCMMSG", gcmCmd);
                    sendBroadcast(intent);
                } else {
                    log("ERR!! New Message's cmd is null or blank.");
                }
            } else {
                log("ERR!! New Message's data is null or blank.");
            }
        } else {
            log("ERR!! New Message is null or blank.");
        }
    }

    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);

        if(token != null && !token.equals("")) {
            // Only the first 20 characters reach the log, so a 150-character token is logged as 20
            // characters followed by "...".
            if(token.length() > 20) {
                log("NewToken has received!! TokenID["+token.substring(0, 20)+"...]");
            } else {
                log("NewToken has received!! TokenID["+token+"]");
            }

            ConfigDbHelper dbHelper = null;
            try {
                dbHelper = new ConfigDbHelper(context);
                SQLiteDatabase db = dbHelper.getWritableDatabase();
                ContentValues updateGcmId = new ContentValues();
                updateGcmId.put("CVALUE", token);
                // Upsert: update returns the number of rows changed. When it is 0, no GCMID row
                // exists, so CNAME is added to the same ContentValues and the row is inserted with
                // both columns.
                if (db.update("CONFIG", updateGcmId, "CNAME = ?", new String[]{"GCMID"}) == 0) {
                    updateGcmId.put("CNAME", "GCMID");
                    db.insert("CONFIG", null, updateGcmId);
                }

                ContentValues updateGcmRegYN = new ContentValues();
                updateGcmRegYN.put("CVALUE", "N");
                // Same upsert pattern; every new token resets this flag to "N".
                if (db.update("CONFIG", updateGcmRegYN, "CNAME = ?", new String[]{"GCMREGYN"}) == 0) {
                    updateGcmRegYN.put("CNAME", "GCMREGYN");
                    db.insert("CONFIG", null, updateGcmRegYN);
                }
            } catch(Exception e) {
                log("[Exception][onNewToken][DB][ERR:"+e.getMessage()+"]");
            } finally {
                if(dbHelper != null) dbHelper.close();
            }

            // This runs in its own try block, so the report is still sent when the database step
            // above failed.
            try {
                Date curSysDate = new Date(System.currentTimeMillis());
                // Only the time of day is sent, so 14:05:09 becomes "140509".
                SimpleDateFormat logTimeFormat = new SimpleDateFormat("HHmmss");
                String logTime = logTimeFormat.format(curSysDate);

                Bundle reportBundle = new Bundle();
                reportBundle.putString("ACTIONTYPE", "REGFIREBASE");
                reportBundle.putInt("REQTYPE", 1);
                reportBundle.putString("ETC", token);
                reportBundle.putString("MSGTIME", logTime);

                Intent reportIntent = new Intent(context, ReportService.class);
                reportIntent.putExtras(reportBundle);
                this.startService(reportIntent);
            } catch(Exception e) {
                log("[Exception][onNewToken][ERR:"+e.getMessage()+"]");
                // Failures whose message contains "app is in background" are only logged; all
                // others are also passed to AppUtils.reportError with the stack trace.
                if(!e.getMessage().contains("app is in background")) AppUtils.reportError(context, "[E][FcmService][onNewToken]"+e.getMessage(), AppUtils.stackTraceToString(e.getStackTrace()));
            }
        } else {
            log("ERR!! NewToken is null or blank.");
        }
    }

    public void log(String s) {
        ((SaferiApplication) context.getApplicationContext()).writeLog("[Firebase]" + s);
    }
}
