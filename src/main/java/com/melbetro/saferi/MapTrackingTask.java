/*
 * Polls a shared location tracker about once a second on a background thread and passes each
 * reading to the hosting map screen on the UI thread. The constructor takes the config, encoder
 * and tracker from one of three map activities chosen by mapType 1, 2 or 3. doInBackground copies
 * the tracker's fields, clears its fix flag and publishes type 2. onProgressUpdate casts the
 * activity again by the same type and hands the values to it, then shows any pending message once.
 * The loop repeats while running is true.
 */
package com.melbetro.saferi;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;

import app.device.LocationTracker;
import app.device.DeviceInfo;

public class MapTrackingTask extends AsyncTask<String, Integer, Integer> implements DialogInterface.OnCancelListener {

    Context context = null;
    LocationTracker trackData = null;
    Activity activity;
    ConfigStore config = null;
    DeviceInfo encoder = null;

    String sMsg = ""; // 메시지 문자열

    /**
     * Set true at the first reading whose state is 1 and never reset, so the start message is
     * queued only once per task.
     */
    boolean bStarted = false; // 추적 시작 메시지 표시 여부
    /* 추적 자료 */
    byte mState = 0;
    int mLongitude = 0;
    int mLatitude = 0;
    short mSpeed = 0;
    /**
     * Chooses both the activity cast and the update method; a value other than 1, 2 or 3 leaves
     * config, encoder and trackData null.
     */
    byte mMapType;

    boolean running = true; // 실행 상태
    int nTickCnt = 0; // 틱 카운트
    
    // 생성자
    MapTrackingTask(Activity activity, byte mapType) {
        this.context = activity;
        this.activity = activity;
        mMapType = mapType;

        if (mapType == 1) { // 구글맵
            GoogleMapActivity mact = (GoogleMapActivity) activity;
            config = mact.config;
            encoder = mact.packetManager;
            trackData = mact.gpsListener;
        } else if (mapType == 2) { // 다음맵
            DaumMapActivity mact = (DaumMapActivity) activity;
            config = mact.config;
            encoder = mact.packetManager;
            trackData = mact.locationListener;
        } else if (mapType == 3) { // 네이버맵
            NaverMapActivity mact = (NaverMapActivity) activity;
            config = mact.appConfig;
            encoder = mact.packetManager;
            trackData = mact.locationListener;
        }
        // Sets the process-wide default handler for uncaught exceptions, so it covers every
        // thread, not just this task's.
        Thread.setDefaultUncaughtExceptionHandler(((SaferiApplication)activity.getApplicationContext()).crashHandler);
    }

    public void logTrack(String mMsg) {
        SaferiApplication ctx = (SaferiApplication) context.getApplicationContext();
        ctx.writeLog("[TRCKD]" + mMsg);
    }

    ///////////////////////////////////////////////////////////////
    /**
     * 사전 작업 구현 함수. 보통은 UI 화면 구성을 담당한다. ( 로딩화면 등의 설정)
     */
    protected void onPreExecute() {
        if(context == null || ((Activity)context).isFinishing()) {
            logTrack("onPreExecute() : Context가 null 이거나 종료됨..");
            return;
        }
    }

    ///////////////////////////////////////////////////////////////
    /**
     * 본 작업 구현 함수.
     */
    protected Integer doInBackground(String... unused) {
        while (running) {
            try {
                Thread.sleep(1000);
            } catch (Exception e) {
            }

            /* 추적 기록 획득 */
            mLongitude = trackData.longitudeE6;
            mLatitude = trackData.latitudeE6;
            mSpeed = trackData.speedTenths;
            mState = trackData.hasFix;
            // Clearing the flag after copying it means the next pass reports state 0 unless the
            // tracker sets a fresh fix in between, so each fix is reported once.
            trackData.hasFix = 0;

            // If the first fix arrives on the third pass, the message is queued on that pass and
            // shown by the type 2 update published right after.
            if( !bStarted && mState == 1) {
                sMsg = context.getString(R.string.googlemap_track_my_start) ;
                bStarted = true;
            }

            // 지도에 추적 표시 요청
            publishProgress(2);

            nTickCnt++;
        }

        // 지도 UI 스레드 호출
        publishProgress(0);

        // The type 0 update published just before this runs no position update; it only shows a
        // message if one is still pending.
        return 1;
    }

    ///////////////////////////////////////////////////////////////
    /**
     * publishProgress()가 호출 되면 본 작업에서 넘겨준 값으로 동작한다.
     */
    protected void onProgressUpdate(Integer... arg) {

        int publishType = arg[0]; // 전달받은 메시지 종류

        // Checked before any cast, so updates that arrive after the activity starts finishing are
        // dropped.
        if (context == null || ((Activity) context).isFinishing()) {
            logTrack("onProgressUpdate() : Context가 null 이거나 종료됨..");
            return;
        }
        
        if(publishType == 2) {
            /* 추적 정보 표시 */
            if(mMapType == 1) {
                GoogleMapActivity act = (GoogleMapActivity) activity;
                act.updateAdminPosition(mState, mLongitude, mLatitude, mSpeed);
            } else if(mMapType == 2) {
                // Readings with either coordinate 0, such as the zeroed values before a first fix,
                // are skipped for this map only.
                DaumMapActivity act = (DaumMapActivity) activity;
                // 좌표 0값에 대한 오동작 방지
                if (mLongitude != 0 && mLatitude != 0)
                    act.onAdminPacket(mState, mLongitude, mLatitude, mSpeed);
            } else if(mMapType == 3) {
                NaverMapActivity act = (NaverMapActivity) activity;
                act.onAdminPosition(mState, mLongitude, mLatitude, mSpeed);
            }
        }
        
        /* 상태 메시지 표시 */
        if(!sMsg.equals("")) {
            if(mMapType == 1) {
                GoogleMapActivity act = (GoogleMapActivity) activity;
                act.showMessage(sMsg, (byte) 1);
            } else if(mMapType == 2) {
                DaumMapActivity act = (DaumMapActivity) activity;
                act.showMessage(sMsg, (byte) 1);
            } else if(mMapType == 3) {
                NaverMapActivity act = (NaverMapActivity) activity;
                act.showMessage(sMsg, (byte) 1);
            }
            // Type 2 is published every second, so clearing the text keeps one message from being
            // shown again on each pass.
            sMsg = ""; // 출력한 메시지 삭제
        }
    }

    ///////////////////////////////////////////////////////////////
    /**
     * 작업스레드를 정지시킬 때 (cancel())사용한다.
     */
    @Override
    public void onCancel(DialogInterface dialog) {
        // Only the task is cancelled; running is not changed here.
        cancel(true);
    }

    
    ///////////////////////////////////////////////////////////////
    /**
     * doInBackground가 끝나면 동작한다.
     */
    protected void onPostExecute(Integer response) {
        // 사용자에 의해 종료된 경우는 실행되지 않음
    }


    ///////////////////////////////////////////////////////////////
    /**
     * cancel() 메소드가 수행되면 본 작업도 중지가 된다.
     */
    @Override
    protected void onCancelled(Integer response) {
    }

}
