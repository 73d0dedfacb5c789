package com.melbetro.saferi;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;

import app.alert.NotificationFactory;
import app.device.DeviceInfo;
import app.device.LocationTracker;
import app.device.ResponseCallback;

import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * Background reporting of the device being monitored. REPORTSTART and RELOADCFG (re)start the push
 * link (PushThread) and GPS tracking while a report row is enabled; a listener-start push runs
 * ReportTask, which streams the current fix; REPORTSTOP stops both; REGFIREBASE sends the new
 * push token, and the service stops after the reply when no row is enabled. PushThread posts
 * what=20 with the event in arg1 and its data in arg2 and obj.
 */
public class ReportService extends Service implements ResponseCallback {
	public ConfigStore config = null;
	public DeviceInfo packetSender = null;
	public LocationTracker trackingListener = null;
	public Handler handler = null;
	public volatile boolean alive = false;
	public int pushThreadCount = 0;					// 살아있는 푸시 쓰레드 수
	public int restartCount = 0;
	public boolean trackingRestart = false;

	PushThread pushThread = null;
	ReportTask reportTask = null;
	LocationManager locationManager = null;

	public void log(String msg) {
		((SaferiApplication)getApplicationContext()).writeLog("[RSERV]" + msg);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		config = new ConfigStore(this);
		packetSender = new DeviceInfo(this);
		trackingListener = new LocationTracker(this);
		locationManager = (LocationManager)getSystemService(Context.LOCATION_SERVICE);
		handler = new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				if (msg.what == 20) onPushEvent(msg.arg1, msg.arg2, msg.obj);
			}
		};
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String action = intent == null ? "RELOADCFG" : intent.getStringExtra("ACTIONTYPE");
		log("onStartCommand " + action);
		config.loadConfig();
		packetSender.loadAppInfo();
		if ("REPORTSTOP".equals(action) || (!"REGFIREBASE".equals(action) && !config.hasEnabledRow(null))) {
			stopSelf();
		} else if ("REGFIREBASE".equals(action)) {
			sendToken(intent.getStringExtra("ETC"));
		} else {
			startReporting();
		}
		return START_STICKY;
	}

	void startReporting() {
		alive = true;
		// The service channel's notification keeps reporting alive while the app is in the background.
		startForeground(1, NotificationFactory.buildNotification(this, "NOTIFICATION_SERVICE", getString(R.string.app_name), getString(R.string.intro_channel_service),
				R.drawable.ic_launcher4, PendingIntent.getActivity(this, 0, new Intent(this, ReportActivity.class), PendingIntent.FLAG_IMMUTABLE)));
		try {
			locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 0, trackingListener, Looper.getMainLooper());
		} catch (SecurityException | IllegalArgumentException e) {
			log("GPS: " + e);
		}
		if (pushThread == null || !pushThread.isAlive()) {
			pushThread = new PushThread(this, config.imei);
			pushThread.start();
		}
	}

	void onPushEvent(int event, int data, Object obj) {
		log("push event " + event + ": " + (obj instanceof String ? obj : ""));
		switch (event) {
			case 2:		// 청취 시작: 현재 위치를 스트림으로 보낸다
				if (reportTask == null) {
					trackingRestart = true;
					reportTask = new ReportTask(this, data, 1);
					reportTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);	// 스트림이 길어 요청 태스크들의 직렬 실행기를 막지 않게
				}
				break;
			case 3:		// 청취 종료
				trackingRestart = false;
				if (reportTask != null) reportTask.cancel(true);
				stopTracking();
				break;
			case 4:		// 텍스트 푸시는 FCM 명령과 같이 처리한다
				sendBroadcast(new Intent("com.melbetro.saferi.action.FCM.RECEIVE").setPackage(getPackageName()).putExtra("GCMMSG", (String)obj));
				break;
			case 8:		// 재접속
				if (alive) handler.postDelayed(new Runnable() {
					public void run() { if (alive) startReporting(); }
				}, 3000);
				break;
		}
	}

	public void stopTracking() {
		if (reportTask != null) reportTask.closeSocket();
		reportTask = null;
	}

	void sendToken(String token) {
		if (token == null) token = config.gcmId;
		StringBuilder sb = new StringBuilder();
		packetSender.appendQueryString(config, sb, (short)1001, (byte)0);
		sb.append("&LoginSeq=" + config.loginSeq + "&GcmID=" + token + "&OsVer=" + Build.VERSION.RELEASE);
		byte[] text = sb.toString().getBytes();
		byte[] sendBuffer = new byte[5 + text.length];
		Arrays.fill(sendBuffer, (byte)0);
		ByteBuffer.wrap(sendBuffer).putShort((short)sendBuffer.length).put((byte)8).putShort((short)0).put(text);
		new PacketRequestTask(this, this, false, config, packetSender, sendBuffer, config.minNo, false).execute();
	}

	@Override
	public void onResponse(int resultCode, byte[] data, String message) {
		if (!config.hasEnabledRow(null)) stopSelf();		// the token was all there was to do
		if (resultCode < 0 || ((data[2] & 8) != 8 && data[49] == 'E')) { log("token: " + message); return; }
		config.upsertConfig(new String[]{"GCMREGYN"}, new String[]{"Y"});
	}

	@Override
	public void onDestroy() {
		alive = false;
		if (reportTask != null) reportTask.cancel(true);
		stopTracking();
		if (pushThread != null) pushThread.disconnect();
		locationManager.removeUpdates(trackingListener);
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
