/*
 * Shows a full-screen web page in a WebView. The page URL is built from the configured server
 * address and language code, plus POSX/POSY coordinates taken from the launching intent. onCreate
 * loads the config and app info first, and stops with a toast if either fails, so the page is
 * never loaded. While a page loads, a spinner dialog is shown. Navigation is routed three ways:
 * URLs containing "close" finish the activity, http/https links go to AppUtils.openExternalUrl,
 * and anything else loads in place. Page scripts can also close or reload the view through the
 * JSInterface bridge, and JavaScript alerts appear as native dialogs.
 */
package com.melbetro.saferi;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import app.device.DeviceInfo;
import app.device.ViewCloser;

public class DaumRoadActivity extends Activity implements View.OnClickListener 
{
    /**
     * Kept as a field so the anonymous clients below can reach the activity, since inside them
     * this refers to the client object.
     */
    public Context    context = this;
	public ConfigStore     config = new ConfigStore(this);                    // 환경설정 파일 처리
	public DeviceInfo  packetManager = new DeviceInfo(this);

	WebView        webView = null;
	String         url = "";
	String         query = "";
	Dialog         loadingDialog = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
        AppUtils.init();
        super.onCreate(savedInstanceState);
        Thread.setDefaultUncaughtExceptionHandler(((SaferiApplication)getApplicationContext()).crashHandler);      // 예외발생시 처리를 담당하는 핸들러 지정
		
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED, WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);  // 하드웨어 가속 설정
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);   // 전체 화면으로 설정
		// Window features must be requested before setContentView adds content, so this line has
		// to stay ahead of it.
		requestWindowFeature(Window.FEATURE_NO_TITLE);                // 부모액티비티의 타이틀바 제거
        setContentView(R.layout.activity_daum_roadview);
  
        // 환경설정 로드
        int result = config.loadConfig();
        // Returning here happens before the back button listener and the WebView are set up, so
        // the screen stays empty and inert.
        if(result<0)
		{
			Toast.makeText(this, getString(R.string.comm_err_config_load), Toast.LENGTH_SHORT).show(); 
			return;
		}
		
		// 메시지 처리부 설정
        result = packetManager.loadAppInfo();
        if(result<0)
		{
			Toast.makeText(this, getString(R.string.comm_err_packetman_load)+" ERR"+result, Toast.LENGTH_SHORT).show(); 
			return;
		}
		
		// Defaults keep both parameters in the query even when no extras arrive; Bundle.getDouble
		// also yields 0.0 for a missing key.
		Double PARAM_POSX=0.0;
		Double PARAM_POSY=0.0;
		// Any failure while reading the extras is swallowed, leaving the 0.0 defaults.
		try 
		{
			Intent intent=getIntent();
			if(intent!=null)
			{
				Bundle bundle=intent.getExtras();
				if(bundle!=null)
				{
					PARAM_POSX=bundle.getDouble("POSX");
					PARAM_POSY=bundle.getDouble("POSY");
				}
			}
		} catch (Exception e) {}

	    
        findViewById(R.id.top_btn_back).setOnClickListener(this);					// 뒤로가기 버튼 이벤트 설정
        url = AppUtils.getWebBaseUrl(config.serverIp, packetManager.languageCode) +"/activity/DaumRoadActivity.html";						// 접속 URL 생성
		// Doubles are appended through their string form, so POSX 127.1 and POSY 37.5 give
		// ?POSX=127.1&POSY=37.5, and missing values give ?POSX=0.0&POSY=0.0.
		query += "?POSX="+PARAM_POSX;						// 파라미터 설정-POSX
		query += "&POSY="+PARAM_POSY;						// 파라미터 설정-POSY
 
		
		// The spinner's drawable is tinted by multiplying with the color, and the dialog holds
		// nothing but this spinner.
		ProgressBar progressBar = new ProgressBar(this, null, android.R.attr.progressBarStyle);
		progressBar.getIndeterminateDrawable().setColorFilter(Color.parseColor("#FFCC99"), PorterDuff.Mode.MULTIPLY);
		loadingDialog = new Dialog(this, R.style.NewDialog);
		loadingDialog.addContentView(progressBar, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        
        webView = (WebView) findViewById(R.id.webview_roadview);
        webView.setBackgroundColor(Color.TRANSPARENT);
        webView.getSettings().setJavaScriptEnabled(true);                        // 자바스크립의 사용 허가
        // Page scripts reach the JSInterface methods under this name; only methods marked
        // @JavascriptInterface are exposed to them.
        webView.addJavascriptInterface(new JSInterface(), "JSInterface");        // 자바스크립트의 실행을 위한 class 설정
        webView.getSettings().setDefaultTextEncodingName("UTF-8");                    // 인코딩 설정
        webView.getSettings().setSupportZoom(false);                                     // 줌기능 막기
        webView.setVerticalScrollBarEnabled(false);                                     // 스크롤 막기 세로
        webView.setHorizontalScrollBarEnabled(false);                                // 스크롤 막기 가로
        webView.setWebViewClient(new WebViewClient()
        {
			@Override
			public void onPageFinished(WebView view, String url) 
			{
				super.onPageFinished(view, url);
				// The dialog is not touched once the activity is finishing, and any exception from
				// cancel is ignored.
				if(!DaumRoadActivity.this.isFinishing()) {
					if(loadingDialog != null && loadingDialog.isShowing()) {
						try {
							loadingDialog.cancel();
							// Once nulled, later page starts find no dialog, so only the first
							// load shows the spinner.
							loadingDialog = null;
						} catch(Exception e) {
						}
					}
				}
				webView.invalidate();
			}
			
			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) 
			{
				super.onPageStarted(view, url, favicon);
				if(!DaumRoadActivity.this.isFinishing()) {
					if(loadingDialog != null) {
						loadingDialog.show();
					}
				}
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) 
			{
				// The current load is stopped before the URL is routed; both non-close branches
				// return true, so the WebView does not load the URL itself.
				view.stopLoading();        			
				// A substring test, so "close" anywhere in the URL, including a query parameter,
				// finishes the activity.
				if(url.contains("close"))
				{
					finish();
				}
				else
				{
					// Web links leave this view via AppUtils; other schemes are loaded back into
					// the same WebView.
					if(url.startsWith("http:") || url.startsWith("https:")) {
						AppUtils.openExternalUrl(context, url);
						return true;
					}
					view.loadUrl(url);
					return true;
				}											
				// Reached only for URLs containing "close", after finish() has been requested.
				return false;
            }        
        });
        
        webView.setWebChromeClient(new WebChromeClient() {           
            @Override
            public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
			    // No dialog is built while finishing; returning true tells the WebView the alert
			    // is handled, and the non-cancelable dialog confirms the result only when OK is
			    // tapped.
			    if(!DaumRoadActivity.this.isFinishing()) {
            	new AlertDialog.Builder(context)
		    .setMessage(message)
		    .setPositiveButton(android.R.string.ok,  new DialogInterface.OnClickListener() {
		        @Override
		        public void onClick(DialogInterface dialog, int which) {
		            result.confirm();
		        }
		    })
		    .setCancelable(false)
		    .create()
		    .show();
			    }
             return true;
        }
            
        });     
        
        // The first load, which triggers onPageStarted and so the spinner dialog.
        webView.loadUrl(url+query);

	}

	@Override
	public void onClick(View v) 
	{
		// The clicked view is compared with the one found by id, so only the back button reacts.
		if (v == findViewById(R.id.top_btn_back)) { finish(); }
	}
	
	@Override
	public void onDestroy() 
	{
		// A spinner still showing at destroy time is dismissed so its window is not leaked.
		if(loadingDialog != null && loadingDialog.isShowing()) loadingDialog.dismiss();
		super.onDestroy();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
	    super.onConfigurationChanged(newConfig);
	}

	/**
	 * Bridge object handed to the WebView under the name JSInterface.
	 */
	public class JSInterface implements ViewCloser
	{
		@Override
		@JavascriptInterface
	     public void CloseView()  {            
			// Ends the activity in response to the page script's call.
			finish();
	     }
		@JavascriptInterface
		public void ReloadView() {
			// 브릿지 호출은 백그라운드 쓰레드 - 웹뷰는 UI 쓰레드에서 처리
			runOnUiThread(() -> {
				// Reload is queued first, then the cache is cleared including disk files.
				webView.reload();
				webView.clearCache(true);
			});
		}
	}
}
