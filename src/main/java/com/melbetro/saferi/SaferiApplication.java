/*
 * Holds process-wide state for the app: a lazily opened log file that every screen writes through
 * writeLog, a string key-value map, a breadcrumb trace and a crash handler. onCreate runs the
 * startup initializer, creates two notification channels on Android 8.0 and later when they are
 * missing, then saves the current default uncaught-exception handler and installs its own
 * CrashHandler in its place. When a thread dies, CrashHandler logs the exception with the trace
 * and stack, saves a crash log, waits briefly and passes the exception to the saved handler.
 * Activities reach this object by casting getApplicationContext.
 */
package com.melbetro.saferi;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.res.Configuration;
import android.os.Build;

import java.io.IOException;
import java.util.HashMap;

import startup.Initializer;

//==============================================================================
public class SaferiApplication extends Application
//_________________________________________________________________
{

						//멤버 변수
						//--------
	public		Context				context			= this;
	/**
	 * Created on the first writeLog call; stays null if opening fails, so the next call tries
	 * again.
	 */
	public		FileLogger			logFile			= null;
	public		FileLogger			secondLogFile	= null;
	public		boolean				debuggable		= false;

	public		String				imei			= "";
	public		Long				minNo			= 0L;

	/**
	 * Backs getValue and putValue; getValue returns null for a key never stored.
	 */
	public		HashMap<String, String>	values			= new HashMap<>();
	/**
	 * Breadcrumb of positions added by appendTrace and included in every crash message.
	 */
	public		String				trace			= "";

	//==================================================================================
	public String getValue (String key)
	//==================================================================================
	{
		return values.get(key);
	} // getValue
	//-------------

	//==================================================================================
	public void appendTrace (String pos)
	//==================================================================================
	{
		// The separator goes only between entries, e.g. appending "A" then "B" gives "A --> B".
		if (!trace.equals("")) trace += " --> ";
		trace = trace +pos;
	} // appendTrace
	//---------------

	//==================================================================================
	public void putValue (String key, String value)
	//==================================================================================
	{
		// Remove followed by put has the same effect as a plain put: any earlier value for the key
		// is replaced.
		values.remove(key);
		values.put(key, value);
	} // putValue
	//-------------

	//======================
	//  CrashHandler
	//======================
	// 프로그램이 죽을 때를 처리하기 위한 변수 및 함수들 정의함

	//CrashHandler 클래스 정의
	public	class CrashHandler implements Thread.UncaughtExceptionHandler
	//------------------------------------------
	{
		@Override
		public void uncaughtException(Thread thread, Throwable ex)
		//--------------------------------------------------------
		{
			StackTraceElement[]  stackTrace;
			// The trace is read at crash time, so it shows every position recorded up to the
			// failure.
			String message = "[UncaughtExceptionHandler]" +ex.toString() +" \n--------------------\n" +trace;

			stackTrace = ex.getStackTrace();
			String stackText = AppUtils.stackTraceToString(stackTrace);

			logInfo(message +stackText);
			// A failure while saving the crash log is swallowed so the exception still reaches the
			// saved handler below.
			try					{ AppUtils.saveCrashLog(context, message, stackText); }
			catch(Exception ex1){ ex1.getLocalizedMessage(); }

			// The short pause gives the log writes a moment before control passes to the saved
			// handler.
			try                 { Thread.sleep(250); }
			catch(Exception sle){ }

			// Delegates to the handler that was the default before onCreate replaced it.
			defaultHandler.uncaughtException(thread, ex);
		} // uncaughtException
		//---------------------
	} // CrashHandler
	//---------------
	
	//CrashHandler 객체 및 기본 Thread 핸들러 저장 변수
	public CrashHandler					crashHandler;
	/**
	 * Saved in onCreate before CrashHandler is installed; reading it afterwards would make
	 * CrashHandler delegate to itself.
	 */
	public Thread.UncaughtExceptionHandler	defaultHandler;

	//==================================================================================
	public void logInfo (String msg)
	//==================================================================================
	{
		writeLog("[GNAPP]" +msg);
	} // logInfo
	//---------------
	
	//===============================================================================
	public synchronized void writeLog (String content)
	//===============================================================================
	{
		// Being synchronized, the lazy creation and each write happen one thread at a time,
		// including calls from the crash handler.
		if (logFile == null)
		{
			try {
				logFile = new FileLogger(this, "log");
			} catch (IOException e) { logFile = null; }
		}

		if (logFile != null)
		{
			try {
				logFile.write(content);
			} catch (IOException e) { }
		}
	} // writeLog
	//--------------

	//======================
	//  onCreate
	//======================
	@Override
	//------------------------
	public void onCreate ()
	//------------------------------------
	{
		AppUtils.init();
		super.onCreate();

		Initializer.initialize(this);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
		{
			// 채널 생성
			try {
				NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
				// Each channel is created only when absent, so later launches leave existing
				// channels untouched.
				if (notificationManager.getNotificationChannel("NOTIFICATION_SERVICE") == null)
				{
					logInfo("SaferiApplication::onCreate() : Notification Channel(NOTIFICATION_SERVICE) 생성");
					NotificationChannel notiChannel;

					// The service channel uses minimum importance with no lights, vibration or
					// badge.
					notiChannel = new NotificationChannel("NOTIFICATION_SERVICE", getString(R.string.intro_channel_service), NotificationManager.IMPORTANCE_MIN);
					notiChannel.enableLights(false);
					notiChannel.enableVibration(false);
					notiChannel.setShowBadge(false);
					notificationManager.createNotificationChannel(notiChannel);
				}
				if (notificationManager.getNotificationChannel("NOTIFICATION_POPUP") == null)
				{
					logInfo("SaferiApplication::onCreate() : Notification Channel(NOTIFICATION_POPUP) 생성");
					NotificationChannel notiPopupChannel;

					notiPopupChannel = new NotificationChannel("NOTIFICATION_POPUP", getString(R.string.intro_channel_popup), NotificationManager.IMPORTANCE_LOW);
					notiPopupChannel.enableLights(false);
					notiPopupChannel.enableVibration(false);
					// Notifications on the popup channel are hidden from the lock screen.
					notiPopupChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);

					notiPopupChannel.setShowBadge(false);
					notificationManager.createNotificationChannel(notiPopupChannel);
				}
			}
			catch (Exception ignored) {}
		}

		//UncaughtExceptionHandler 관련 초기화
		defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
		// The previous default is read first and then replaced; activities set this same
		// crashHandler again in their onCreate, which leaves defaultHandler unchanged.
		crashHandler = new CrashHandler();
		Thread.setDefaultUncaughtExceptionHandler(crashHandler);

		// True when the installed package was built debuggable.
		debuggable = (0 != (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE));

		logInfo("SaferiApplication::onCreate()..");
	} // onCreate
	//---------------

	//======================
	//  onLowMemory
	//======================
	@Override
	//-------------------------
	public void onLowMemory ()
	//-------------------------------------
	{
		super.onLowMemory();
		logInfo("onLowMemory()..");
	} // onLowMemory
	//-----------------

	//======================
	//  onTerminate
	//======================
	@Override
	//-------------------------
	public void onTerminate ()
	//-------------------------------------
	{
		logInfo("onTerminate()..");
		super.onTerminate();
	} // onTerminate
	//-----------------

	//======================
	//  onConfigurationChanged
	//======================
	@Override
	//-------------------------
	public void onConfigurationChanged (Configuration newConfig)
						//--------------------
	{
		super.onConfigurationChanged(newConfig);
	} // onConfigurationChanged
	//--------------------------
} // SaferiApplication
//==========================
