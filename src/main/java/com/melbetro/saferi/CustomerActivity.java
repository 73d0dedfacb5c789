/*
 * Shows a customer-inquiry web page in a WebView and lets the user send a text message, with an
 * optional picked image, to that same server page as a multipart POST. onCreate builds the page
 * URL from ConfigStore and DeviceInfo values, wires the buttons, the WebView clients and the
 * script bridge, then loads the list. Picking an image goes through startActivityForResult with
 * request code 1, and onActivityResult keeps the file path, its EXIF rotation and a scaled
 * thumbnail. Sending asks for confirmation, then starts an UploadThread that reads filePath,
 * content and orientation and posts its result code to the handler as message 15. The uploading
 * and cancelled flags are shared between that thread cycle and the UI thread.
 */
package com.melbetro.saferi;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.PorterDuff;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import app.device.DeviceInfo;
import app.device.ViewCloser;
import dialog.CustomDialog;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class CustomerActivity extends Activity implements View.OnClickListener{
	
	/**
	 * Read in onCreate for the page query and again by UploadThread for the IMEI, MIN and LOGINID
	 * form fields; loadConfig must succeed before any of these values are used.
	 */
	public ConfigStore		config			= new ConfigStore(this); 
	/**
	 * Supplies the language code, version name, build flag and version code; loadAppInfo runs in
	 * onCreate before any of them are read.
	 */
	public DeviceInfo		packetManager	= new DeviceInfo(this); 
	WebView					webView			= null;
	
	/**
	 * The page address; the handler reloads baseUrl plus queryString after a successful send, and
	 * isServerUrl compares link hosts against it.
	 */
	String					baseUrl			= "";
	String					queryString		= "";
	
	/**
	 * Shown when a page starts loading, cancelled when it finishes, and dismissed in onDestroy if
	 * still visible.
	 */
	Dialog					loadingDialog	= null;

	public Context			activityContext	= this;
	/**
	 * Created in onCreate on the main thread, so its callback runs there; it only reacts to
	 * message 15 from UploadThread.
	 */
	public Handler			handler			= null;
	
	/**
	 * filePath and fileName are set by onActivityResult and cleared by the delete button and after
	 * a successful upload; upload skips the file part when the name derived from the path is
	 * empty.
	 */
	private String			filePath		= "";
	private String			fileName		= "";
	/**
	 * EXIF rotation in degrees (0, 90, 180 or 270) of the last picked image, sent as the
	 * ORIENTATION form field.
	 */
	private int				orientation		= 0;
	
	/**
	 * Copied from the edit field when send is tapped, so the worker thread reads that snapshot
	 * rather than the live view.
	 */
	private String			content			= "";
	private Thread			uploadThread	= null;							// 업로드작업 쓰레드
	/**
	 * Set true by the confirm button and cleared only when message 15 arrives, so a second send is
	 * refused until the running thread reports back.
	 */
	private boolean			uploading		= false;						// 업로드작업 쓰레드 사용중?
	private boolean			cancelled		= false;						// 업로드작업 쓰레드 취소되었나?
	
	/**
	 * Built on the first send and reused; cancelling it with the back key interrupts the running
	 * upload.
	 */
	private ProgressDialog	progressDialog	= null;
	public CustomDialog		confirmDialog	= null;
	
	/* 로그 기록 */
	public void log(String logString) {
		// Entries are tagged with a prefix so this screen's lines can be told apart in the
		// application log.
		SaferiApplication app = (SaferiApplication)activityContext.getApplicationContext();
		app.writeLog("[CUST]"+logString);
	}
	
	/* js용 인터페이스 */
	public class JSInterface implements ViewCloser{
		
		/**
		 * Exposed to page script under the name registered in onCreate; closing from script ends
		 * this screen.
		 */
		@Override
		@JavascriptInterface
		public void CloseView()
		{
			finish();
		}
		@JavascriptInterface
		public void ReloadView()
		{
			// js 호출은 백그라운드 쓰레드 - 웹뷰는 UI 쓰레드에서 처리
			runOnUiThread(() -> {
				// Reload runs before clearing the cache, so with LOAD_NO_CACHE set the reloaded
				// page is fetched fresh anyway.
				webView.reload();
				webView.clearCache(true);
			});
		}
		@JavascriptInterface
		public void OpenActivity(String actionName)
		{
			// The action string comes from the page and no extras are added; startActivity throws
			// ActivityNotFoundException if nothing handles it. Passing 0, 0 turns off the
			// transition animation.
			Intent intent = new Intent(actionName);
			startActivity(intent);
			overridePendingTransition(0, 0);
		}
	}
	
	/* 액티비티 생성 */
	@Override
    protected void onCreate(Bundle savedInstanceState) { 
		AppUtils.init();
		super.onCreate(savedInstanceState); 

		// Installs the application's crash handler for every thread, including UploadThread.
		Thread.setDefaultUncaughtExceptionHandler(((SaferiApplication)getApplicationContext()).crashHandler);
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
        
		setContentView(R.layout.activity_customer); 
		
		// On a config load failure the method returns right after the toast, so no listeners,
		// WebView setup or handler exist for this screen.
		if (config.loadConfig() < 0) { 
			Toast.makeText(this, getString(R.string.comm_err_config_load), Toast.LENGTH_SHORT).show(); 
			return; 
		}
		// The negative code is appended to the toast, e.g. -2 shows as "ERR-2".
		int errCode = packetManager.loadAppInfo();
		if (errCode < 0) { 
			Toast.makeText(this, getString(R.string.comm_err_packetman_load)+" ERR"+errCode, Toast.LENGTH_SHORT).show(); 
			return; 
		}
		
		String initText = "";
		
		// 서비스용 BASE URL + 쿼리스트링 설정
		baseUrl = AppUtils.getWebBaseUrl(config.serverIp, packetManager.languageCode);
		// Example: with version name 1.2 and build flag D the request becomes baseUrl +
		// "/activity/CustomerActivity.html?MODE=LIST&IMEI=..&MIN=..&VER=v1.2D", with LOGINID added
		// only when a login id is set.
		baseUrl += "/activity/CustomerActivity.html";
		queryString = "";		
		queryString += "?MODE=LIST";
		queryString += "&IMEI="+config.imei;
		queryString += "&MIN="+config.minNo;
		queryString += "&VER=v"+packetManager.appVersionName+packetManager.buildTypeFlag;
		if ((config.loginId != null) && (!config.loginId.equals(""))) {
			queryString += "&LOGINID="+config.loginId;
		}
		
		try { 
			// Optional INITTEXT extra pre-fills the message field; any failure here is ignored and
			// a missing value becomes an empty string below, so the later equals call never sees
			// null.
			Intent intent = getIntent(); 
			if (intent != null) { 
				Bundle bundle = intent.getExtras(); 
				if (bundle != null) { 
					initText = bundle.getString("INITTEXT");
				} 
			} 
		} catch (Exception e) {};
		
		if (initText == null) { initText = ""; }
		
		// 핸들러
		handler = new Handler(new Handler.Callback(){
			@Override
			public boolean handleMessage(Message message)
			{	
				// Message 15 carries the upload result in arg1: 0 hides the thumbnail, clears the
				// file and text and reloads the list; any other value shows the cancel toast if
				// the user cancelled, otherwise the failure toast with the code, e.g. "[ERR:-3]".
				if (message.what == 15) {
					if ((progressDialog != null) && (progressDialog.isShowing())) {
						// The dialog may already be gone when the user cancelled it, hence the
						// isShowing check.
						try { progressDialog.dismiss(); } catch (Exception e) {};
					}
					if (message.arg1 == 0) {
						findViewById(R.id.customer_linear_thumnail).setVisibility(View.GONE);
						fileName = "";
						filePath = "";
						EditText edit = (EditText)findViewById(R.id.edit_content);
						edit.setText("");
						edit.clearFocus();
						webView.loadUrl(CustomerActivity.this.baseUrl + CustomerActivity.this.queryString);
					} else {
						Toast t;
						if (cancelled) {
							t = Toast.makeText(CustomerActivity.this, getString(R.string.customer_alert_cancel), Toast.LENGTH_SHORT);
						} else {
							t = Toast.makeText(CustomerActivity.this, getString(R.string.customer_alert_fail)+"[ERR:"+message.arg1+"]", Toast.LENGTH_SHORT);
						}
						t.show();
					}
					// Both flags reset on every outcome so the next send is accepted.
					uploading = false;
					cancelled = false;
				}
				return true;
			}
		});
		
		// 사용자 입력 필드 초기화
		if (!initText.equals("")) { ((EditText)findViewById(R.id.edit_content)).setText(initText); }
		
		// 이벤트 처리용 리스너 정의
		findViewById(R.id.ico_back).setOnClickListener(this);
		// All buttons share onClick, which tells them apart by view identity.
		findViewById(R.id.customer_btn_file).setOnClickListener(this);
		findViewById(R.id.customer_btn_send).setOnClickListener(this);
		findViewById(R.id.customer_btn_del).setOnClickListener(this);
		
		// 전환용 로딩상자 초기화
		ProgressBar progressBar = new ProgressBar(this, null, android.R.attr.progressBarStyle); 
		// MULTIPLY tints the default spinner drawable with the given color.
		progressBar.getIndeterminateDrawable().setColorFilter(Color.parseColor("#FFCC99"), PorterDuff.Mode.MULTIPLY);
		loadingDialog = new Dialog(this, R.style.NewDialog);
		loadingDialog.addContentView(progressBar, new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT, 
                LinearLayout.LayoutParams.WRAP_CONTENT
        ));
		
		// 화면출력용 웹브라우져 초기화
		webView = (WebView)findViewById(R.id.webview_customer);
		webView.setBackgroundColor(Color.TRANSPARENT);
		// No caching, plus clearCache after each load, so the inquiry list is always fetched from
		// the server.
		webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
		webView.getSettings().setJavaScriptEnabled(true);
		// Every page loaded in this WebView can call CloseView, ReloadView and OpenActivity
		// through window.JSInterface.
		webView.addJavascriptInterface(new JSInterface(), "JSInterface");
		webView.getSettings().setDefaultTextEncodingName("UTF-8");
		webView.getSettings().setSupportZoom(false);
		
		webView.setWebViewClient(new WebViewClient(){
			public boolean shouldOverrideUrlLoading(android.webkit.WebView view, String url)
			{
				// Any URL containing "close" ends the screen; CustomerActivity pages on the same
				// host as baseUrl and non-http(s) schemes load inside the WebView; every other
				// link goes to AppUtils.openUrl. For example a CustomerActivity link on another
				// host opens outside, because isServerUrl fails.
				view.stopLoading();
				if (url.contains("close")) {
					finish();
				} else if ((url.contains("CustomerActivity") && isServerUrl(url)) || (!url.startsWith("http:") && !url.startsWith("https:"))) {
					view.loadUrl(url);
					return true;
				} else {
					AppUtils.openUrl(activityContext, url);
					return true;
				}
				return false;
			}
			public void onPageStarted(WebView view, String url, Bitmap favicon)
			{
				super.onPageStarted(view, url, favicon);
				// The isFinishing guards skip dialog work once finish has been called, since the
				// window is going away.
				if (!isFinishing() && (loadingDialog != null) ) {
					loadingDialog.show();
				}
			}
			public void onPageFinished(WebView view, String url)
			{
				super.onPageFinished(view, url);
				if (!isFinishing() && (loadingDialog != null) && loadingDialog.isShowing()) {
					try { loadingDialog.cancel(); } catch (Exception e) {};
				}
				// Scrolls to the top after each load so a reloaded list starts at its first entry.
				webView.pageUp(true);
			}
		});
		webView.setWebChromeClient(new WebChromeClient(){
			@Override
			public boolean onJsAlert(WebView view, String url, String message, final JsResult result)
			{
				if (!isFinishing()) {
					// Script alerts become native dialogs; returning true tells the WebView this
					// code handles them, and script stays blocked until result.confirm is called.
					AlertDialog dialog = new AlertDialog.Builder(activityContext)
						.setMessage(message)
						.setPositiveButton(android.R.string.ok,
							new AlertDialog.OnClickListener(){
								public void onClick(DialogInterface dialog, int which)
								{
									result.confirm();
								}
							})
						.setCancelable(false)
						.create();
					dialog.show();
				}
				return true;
			}
			@Override 
			public boolean onJsConfirm(WebView view, String url, String message, final JsResult result)
			{
				
				if (!isFinishing()) {
					// Script confirm boxes map OK to result.confirm and Cancel to result.cancel;
					// not cancelable, so one of the two must be pressed.
					AlertDialog dialog = new AlertDialog.Builder(activityContext)
							.setTitle( getString(R.string.customer_txt_title))
							.setMessage(message)
							.setPositiveButton(android.R.string.ok, 
								new AlertDialog.OnClickListener(){
									public void onClick(DialogInterface dialog, int which)
									{
										result.confirm();
									}
								})
							.setNegativeButton(android.R.string.cancel, 
								new AlertDialog.OnClickListener(){
									public void onClick(DialogInterface dialog, int which)
									{
										result.cancel();
									}
								})
							.setCancelable(false)
							.create();
					dialog.show();
				}
				return true;
			};
		});
		
		webView.setOnLongClickListener(new View.OnLongClickListener(){
			public boolean onLongClick(View v)
			{
				// Consuming long clicks suppresses the WebView's text selection and context menu.
				return true;
			}
		});
		webView.loadUrl(baseUrl + queryString);
		webView.clearCache(true);
	}
	
	/* 서비스 서버 주소인지 확인 */
	private boolean isServerUrl(String url) {
		// Hosts are compared case-insensitively and scheme and port are ignored; a URL without a
		// host, such as a relative link, returns false.
		String host = Uri.parse(url).getHost();
		String serverHost = Uri.parse(baseUrl).getHost();
		return (host != null) && host.equalsIgnoreCase(serverHost);
	}
	
	/* 액티비티 종료 */
	@Override
    public void onDestroy() {
		if ((loadingDialog != null) && loadingDialog.isShowing()) { loadingDialog.dismiss(); }
		super.onDestroy();
		
	}
	
	/* 파일경로로 회전값 계산 */
    public int getExifRotation(Uri uri) {
    	int orientation = 0;
    	// Resolves the content URI to a file path and reads its orientation tag; only the three
    	// pure rotation values map to degrees, so mirrored tags, missing tags or an IOException
    	// all give 0.
    	String filePath = AppUtils.getRealPath(this, uri);
		try {
			ExifInterface ei = new ExifInterface(filePath);
			int orientationValue = ei.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
			if (orientationValue == ExifInterface.ORIENTATION_ROTATE_90) {
				orientation = 90;
			} else if (orientationValue == ExifInterface.ORIENTATION_ROTATE_180) {
				orientation = 180;
			} else if (orientationValue == ExifInterface.ORIENTATION_ROTATE_270) {
				orientation = 270; 
			}
		} catch (IOException e) { }
		return orientation;
    }
    
    /* 회전값에 따라 회전시켜 받아오기 */
    public static Bitmap rotateBitmap(Bitmap original, int degrees) {
		// Rotating by 90 or 270 swaps the sides, e.g. 4000x3000 becomes 3000x4000; filtering is on
		// for smoother scaling.
		int width = original.getWidth();
		int height = original.getHeight();
		
		Matrix matrix = new Matrix();
		matrix.postRotate(degrees);

		Bitmap rotatedBitmap = Bitmap.createBitmap(original, 0, 0, width, height, matrix, true);
		// The input bitmap is recycled, so callers must use only the returned one afterwards.
		original.recycle();
		return rotatedBitmap;
	}
    
    /* 활동결과 수신 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request code 1 matches the image picker started in onClick.
		if (requestCode == 1) {
	        if (resultCode == RESULT_OK) {
	        	if(data != null) {
	        		Uri curUri = data.getData();
	        		if(null != curUri) {
	        			// Path and name are set before decoding, so even if the thumbnail fails
	        			// the file stays selected and its name is shown.
	        			filePath = AppUtils.getRealPath(this, curUri);
	        			fileName = AppUtils.getFileName(filePath);
	        			Bitmap bmp;
						try { 
							ImageView alertMark = (ImageView)findViewById(R.id.alert_mark); 
							bmp = MediaStore.Images.Media.getBitmap(this.getContentResolver(), curUri); 
							// The rotation is kept for the upload and also applied here so the
							// thumbnail appears upright.
							orientation = getExifRotation(curUri); 
							if (orientation > 0) { 
								bmp = rotateBitmap(bmp, orientation); 
							} 

							DisplayMetrics displaymetrics = new DisplayMetrics(); 
				            WindowManager wm = (WindowManager) getApplicationContext().getSystemService(Context.WINDOW_SERVICE); 
							wm.getDefaultDisplay().getMetrics(displaymetrics); 
							LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)alertMark.getLayoutParams();
							
							// Landscape or square images fill the screen width minus 108 pixels;
							// portrait images take a third of the screen height, keeping the
							// aspect ratio. Example: on a 1080-pixel-wide screen a 4000x3000 image
							// gets width 972 and height 3000*972/4000 = 729.
							if (bmp.getWidth() >= bmp.getHeight()) {
								params.width = displaymetrics.widthPixels - 108;
								params.height = (int)((float)bmp.getHeight() * ((float)params.width / (float)bmp.getWidth()));
							} else {
								params.height = displaymetrics.heightPixels / 3;
								params.width = (int)((float)bmp.getWidth() * ((float)params.height / (float)bmp.getHeight()));
							}
							alertMark.setLayoutParams(params); 
							alertMark.setImageBitmap(bmp); 
							
						} catch (Exception e) { } 
						
	        			((TextView)findViewById(R.id.txt_img_file)).setText(fileName);
	        			findViewById(R.id.customer_linear_thumnail).setVisibility(View.VISIBLE);
	        		}
	        	}
	        }
		}
		// All results, including other request codes, still reach the superclass.
		super.onActivityResult(requestCode,resultCode,data);
	}
	
	/* 화면 회전 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		
	}

	/* 사용자 선택 감지 */
	@Override
	public void onClick(View v) {
		// Views are compared by identity with the result of findViewById.
		if (v == findViewById(R.id.ico_back)) {
			finish();
		} else if (v == findViewById(R.id.customer_btn_file)) {
			// Opens the system image picker on external media; the choice arrives in
			// onActivityResult with request code 1.
			Intent photoIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
			startActivityForResult(photoIntent, 1);
		} else if (v == findViewById(R.id.customer_btn_send)) {
			content = ((EditText)findViewById(R.id.edit_content)).getText().toString();
			
			// An empty message is refused even when an image is selected.
			if ((content == null) || (content.equals(""))) { 
				Toast.makeText(this, getString(R.string.customer_alert_input), Toast.LENGTH_SHORT).show(); 
				return; 
			}
			// Checked before showing the confirm dialog, so a second tap during an upload only
			// shows a toast.
			if (uploading) { 
				Toast.makeText(this, getString(R.string.customer_alert_wait), Toast.LENGTH_SHORT).show(); 
				return; 
			}

			if (progressDialog == null) {
				progressDialog = new ProgressDialog(this);
				progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				progressDialog.setMessage(getString(R.string.customer_alert_upload));
				progressDialog.setCancelable(true);
				progressDialog.setCanceledOnTouchOutside(false);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener(){
					public void onCancel(DialogInterface dialog) {
						cancelled = true;		// uploading 은 쓰레드가 끝나면(what 15) 해제
						// UploadThread overrides interrupt to also disconnect its connection,
						// which makes the blocking network call fail.
						if (uploadThread != null) { uploadThread.interrupt(); }
					}
				});
			}
			// Built once and reused; its buttons close over the activity's fields, not over the
			// state at creation time.
			if (confirmDialog == null) {
				confirmDialog = new CustomDialog(this);
				confirmDialog.setTitle( getString(R.string.customer_diag_title) );
				confirmDialog.setMessage( getString(R.string.customer_diag_content) );
				confirmDialog.setNegativeButton( getString(R.string.customer_diag_cancel), new View.OnClickListener(){
					public void onClick(View v)
					{
						confirmDialog.dismiss();
					}
				});
				confirmDialog.setPositiveButton( getString(R.string.customer_diag_submit), new View.OnClickListener(){
					public void onClick(View v)
					{
						confirmDialog.dismiss();
						
						// Flags are set before the thread starts so any tap arriving meanwhile
						// already sees uploading as true.
						uploading = true;
						cancelled = false;
						progressDialog.show();
						// A new thread is made per upload because a Thread object can only be
						// started once.
						uploadThread = new UploadThread();
						uploadThread.start();
					}
				});
			}
			confirmDialog.show();
		} else if (v == findViewById(R.id.customer_btn_del)) {
			// Clears the selected image; the stored orientation is left unchanged.
			fileName = "";
			filePath = "";
			findViewById(R.id.customer_linear_thumnail).setVisibility(View.GONE);
		}
	}

	/* 이미지 업로드 작업 쓰레드 */
	public class UploadThread extends Thread {
		
		/**
		 * Volatile because upload assigns it on the worker thread while interrupt reads it on the
		 * UI thread.
		 */
		private volatile HttpURLConnection con = null;
		
		/* 취소 - 블로킹 HTTP 는 interrupt 로 멈추지 않으므로 연결을 끊음 */
		@Override
		public void interrupt() {
			super.interrupt();
			if (con != null) { con.disconnect(); }
		}
		
		/**
		 * Writes the multipart body by hand: an optional upfile part, then ACT=REG, IMEI, MIN,
		 * APPVER, LOGINID, REG_CONTENT and ORIENTATION, then the closing boundary. Returns 0 on
		 * success, -1 for a non-200 status whose body is still readable, -9 when the body lacks
		 * "REG OK", -2 for a malformed URL and -3 for any other exception, including a disconnect
		 * from cancellation.
		 */
		public int upload(String serverUrl, String regContent, String uploadFile, int orientation) {
			String lineEnd = "\r\n"; 
            String twoHyphens = "--";
            String boundary =  "*****";
            FileInputStream fis = null;
            String imageName = AppUtils.getFileName(uploadFile);
            File file = new File(uploadFile);
            int result = 0;
            URL url = null;
            DataOutputStream dos = null;
            BufferedInputStream bis = null;
            BufferedReader br = null;
            
			try { 
				int bytesRead, bytesAvailable, bufferSize; 
	            byte[] buffer; 
	            // Caps each read chunk at 10 MiB.
	            final int maxBufferSize = 10 * 1024 * 1024; // 10M
	            
	    		url = new URL( serverUrl );
	    		con = (HttpURLConnection)url.openConnection();
	    		con.setDoInput(true);
	    		con.setDoOutput(true);
	    		con.setUseCaches(false);
	    		con.setRequestMethod("POST");
	    		con.setRequestProperty("Connection", "Keep-Alive");
	    		con.setRequestProperty("ENCTYPE", "multipart/form-data");
	    		con.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + boundary);
	    		con.setRequestProperty("uploaded_file", imageName);
	    		dos = new DataOutputStream(con.getOutputStream());
	    		
	    		// The file part is written only when a name can be derived from the path.
	    		if (!imageName.equals("")) {
		            dos.writeBytes(twoHyphens + boundary + lineEnd); 
		            dos.writeBytes("Content-Disposition: form-data; name=\"upfile\";filename=\"" + imageName +"\"" + lineEnd); 
		            dos.writeBytes(lineEnd);

		            fis = new FileInputStream(file); 
		            // Chunk sizes follow fis.available(): for a 3 MB file the first read takes all
		            // 3 MB, then available() is 0, the read returns 0 and the loop stops.
		            bytesAvailable = Math.min(fis.available(), maxBufferSize); 
		            bufferSize = bytesAvailable; 
		            buffer = new byte[bufferSize];
		            bytesRead = fis.read(buffer, 0, bufferSize); 
		            while (bytesRead > 0) { 
			        	dos.write(buffer, 0, bufferSize); 
			        	bytesAvailable = Math.min(fis.available(), maxBufferSize); 
			            bufferSize = bytesAvailable; 
			            bytesRead = fis.read(buffer, 0, bufferSize); 
		            } 
		            dos.writeBytes(lineEnd);
		            
	    		}
	            
	    		dos.writeBytes(twoHyphens + boundary + lineEnd);
	    		dos.writeBytes("Content-Disposition: form-data; name=\"ACT\""+lineEnd);
	    		dos.writeBytes(lineEnd);
	            dos.writeBytes("REG"+lineEnd);
	    		
	    		dos.writeBytes(twoHyphens + boundary + lineEnd);
	    		dos.writeBytes("Content-Disposition: form-data; name=\"IMEI\""+lineEnd);
	    		dos.writeBytes(lineEnd);
	            dos.writeBytes(config.imei+lineEnd);
	    		
	    		dos.writeBytes(twoHyphens + boundary + lineEnd);
	    		dos.writeBytes("Content-Disposition: form-data; name=\"MIN\""+lineEnd);
	    		dos.writeBytes(lineEnd);
	            dos.writeBytes(Long.toString(config.minNo)+lineEnd);

	    		dos.writeBytes(twoHyphens + boundary + lineEnd);
	    		dos.writeBytes("Content-Disposition: form-data; name=\"APPVER\""+lineEnd);
	    		dos.writeBytes(lineEnd);
	            // Sent as the numeric version code, unlike the VER query value, which uses the
	            // version name.
	            dos.writeBytes(Short.toString(packetManager.appVersionCode)+lineEnd);
	    		
	    		dos.writeBytes(twoHyphens + boundary + lineEnd);
	    		dos.writeBytes("Content-Disposition: form-data; name=\"LOGINID\""+lineEnd);
	    		dos.writeBytes(lineEnd);
	            dos.writeBytes(config.loginId+lineEnd);
	    		
	    		dos.writeBytes(twoHyphens + boundary + lineEnd);
	    		dos.writeBytes("Content-Disposition: form-data; name=\"REG_CONTENT\""+lineEnd);
	    		dos.writeBytes(lineEnd);
	            // Written with String.getBytes because writeBytes keeps only the low byte of each
	            // char, which would break non-ASCII text.
	            dos.write(regContent.getBytes());
	            dos.writeBytes(lineEnd);
	    		
	    		dos.writeBytes(twoHyphens + boundary + lineEnd);
	    		dos.writeBytes("Content-Disposition: form-data; name=\"ORIENTATION\""+lineEnd);
	    		dos.writeBytes(lineEnd);
	            dos.writeBytes(orientation+lineEnd);
	            
	    		// The closing boundary carries two trailing hyphens to end the body.
	    		dos.writeBytes(twoHyphens + boundary + twoHyphens + lineEnd);
	    		
	    		result = 0; 

	            // getResponseCode sends the request and blocks until the status line is read.
	            int responseCode = con.getResponseCode(); 
	            String responseMessage = con.getResponseMessage();
	            if (responseCode != HttpURLConnection.HTTP_OK) { 
	            	result = -1;
	            }
	            
	            bis = new BufferedInputStream(con.getInputStream());
	            br = new BufferedReader(new InputStreamReader(bis));
	            StringBuilder response = new StringBuilder();
	            String responseLine = null;
	            while ((responseLine = br.readLine()) != null) {
	            	response.append(responseLine);
	            	response.append("\n");
	            }
	            br.close();
	            String responseValue = response.toString();
	            // Success needs "REG OK" somewhere in the body; otherwise the full response goes
	            // to the log and the result becomes -9.
	            if (responseValue.indexOf("REG OK") == -1) { log(responseValue); result = -9; }
			} catch (MalformedURLException e) { 
				result = -2;  
			} catch (Exception e) {
				result = -3; 
			} finally { 
				// Close errors are ignored, and disconnect runs on every path.
				try { 
					if (fis != null) { fis.close(); }
					if (dos != null) { dos.flush(); dos.close(); }
					if (br != null) { br.close(); }
				} catch (Exception e) { }
				if (con != null) { con.disconnect(); }
			}
			return result;
		}
		
		@Override
		public void run() { 			
			// Posts to the same page that shows the list, without the query string.
			String url = AppUtils.getWebBaseUrl(config.serverIp, packetManager.languageCode);
			url += "/activity/CustomerActivity.html";
			// Stays -9 if upload throws something it does not catch itself.
			int res = -9;
			try { res = upload( url, content, filePath, orientation ); } catch (Exception e1) {} 
			
			// The result is posted to the handler so the dialog, flags and views are updated on
			// the main thread.
			Message msg = handler.obtainMessage(); 
			msg.what = 15; 
			msg.arg1 = res; 
			msg.arg2 = 0; 
			msg.obj = ""; 
			handler.sendMessage(msg); 
		}
	}

}
