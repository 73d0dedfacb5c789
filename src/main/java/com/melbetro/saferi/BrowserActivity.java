/*
 * Shows one web page in a full-screen WebView, taken from the URL extra, with a spinner dialog
 * while pages load. The page's script can call the JSInterface bridge to close the screen, reload,
 * or open another screen by intent action. Navigation inside the view is handled by hand: a link
 * whose address contains close ends the activity, and every other link loads in the same view.
 * pageUrl is set on each page start and lets the bridge check which page is calling.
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
import android.net.Uri;
import android.os.Bundle;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import app.device.ViewCloser;

// application : browser activity
public class BrowserActivity extends Activity{

	public Context context = this;
	WebView webView = null;
	String url = "";
	/**
	 * Written on the UI thread in onPageStarted and read from bridge calls; volatile makes each
	 * write visible to the bridge thread.
	 */
	volatile String pageUrl = "";	// the page in the view, for the script bridge
	/**
	 * Spinner dialog that is shown on page start and cancelled on page finish. onDestroy dismisses
	 * it if it is still showing.
	 */
	Dialog dialog = null;

	// when device orientation changed
	public void onConfigurationChanged(Configuration conf) {
		super.onConfigurationChanged(conf);
	}


	// initialization
	protected void onCreate (Bundle savedInstanceState) {
		AppUtils.init();
		super.onCreate(savedInstanceState);
		Thread.setDefaultUncaughtExceptionHandler( ( (SaferiApplication)getApplicationContext() ).crashHandler);
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		// application setting
		setContentView(R.layout.activity_browser);

		// intent parameter process
		try {
			Intent intent = getIntent();
			if (intent != null) {
				Bundle extras = intent.getExtras();
				if (extras != null) {
					url = extras.getString("URL");
				}
			}
		} catch (Exception e) { }
		// A missing extra leaves url null, so it falls back to an empty string before loading.
		if (url == null)	url = "";

		// process
		ProgressBar pro = new ProgressBar(this, null, android.R.attr.progressBarStyle);
		// The spinner is tinted and placed alone in a dialog of the NewDialog style.
		pro.getIndeterminateDrawable().setColorFilter(Color.parseColor("#FFCC99"), PorterDuff.Mode.MULTIPLY);
		dialog = new Dialog(this, R.style.NewDialog);
		dialog.addContentView(pro, new LinearLayout.LayoutParams( ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

		webView = (WebView)findViewById(R.id.webview_browser);
		webView.setBackgroundColor(Color.TRANSPARENT);
		webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
		// Script must be enabled for the page to reach the bridge added next under the name
		// JSInterface.
		webView.getSettings().setJavaScriptEnabled(true);

		webView.addJavascriptInterface(new JSInterface(), "JSInterface");
		webView.getSettings().setDefaultTextEncodingName("UTF-8");
		webView.getSettings().setUseWideViewPort(true);
		// With a wide viewport, a scale of 1 makes the page open zoomed out to fit. Pinch zoom
		// works, but the zoom buttons are hidden.
		webView.setInitialScale(1);
		webView.getSettings().setSupportZoom(true);
		webView.getSettings().setBuiltInZoomControls(true);
		webView.getSettings().setDisplayZoomControls(false);
		webView.setWebViewClient(new WebViewClient() {
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				// Dialog calls are skipped while the activity is finishing.
				if( !(BrowserActivity.this).isFinishing() ) {
					if(dialog!=null && dialog.isShowing()) {
						try{dialog.cancel();}catch(Exception e){}
					}
				}
			}

			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				super.onPageStarted(view, url, favicon);
				pageUrl = url;
				if( !(BrowserActivity.this).isFinishing() ) {
					if(dialog!=null) {
						dialog.show();
					}
				}
			}

		    @Override
		    public boolean shouldOverrideUrlLoading(WebView view, String url) {
		    	// The pending load is stopped first. An address containing close then ends the
		    	// activity and returns false; any other address is loaded in this view and true is
		    	// returned.
		    	view.stopLoading();
		    	if(url.contains("close")){
		    		finish();
		    	}else{
		        view.loadUrl(url);
		        return true;
		    	}
		        return false;

		    }
		} );
		webView.setWebChromeClient(new WebChromeClient() {
		    @Override
		    public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
		    	// A page alert becomes a native dialog that can only be closed with OK, which
		    	// confirms the alert. Returning true tells the WebView the alert is handled here.
		    	if( !(BrowserActivity.this).isFinishing() ) {
			        new AlertDialog.Builder(BrowserActivity.this.context)
			        .setMessage(message)
			        .setPositiveButton(android.R.string.ok,
			                new DialogInterface.OnClickListener() {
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

		// load url
		webView.loadUrl(url);
		// With LOAD_NO_CACHE set above and the cache cleared, pages are fetched from the network.
		webView.clearCache(true);



	}


	public class JSInterface implements ViewCloser{
		@Override
		@JavascriptInterface
		public void CloseView() {
			finish();
		}

		@JavascriptInterface
		public void OpenActivity(String name) {
			// only a page of the app's own server may open a screen
			if (!AppUtils.getServerAddress(0).equalsIgnoreCase(Uri.parse(pageUrl).getHost())) return;
			// When pageUrl is empty or has no host, getHost gives null and the check above
			// returns. Otherwise name is used as an intent action.
			Intent intent = new Intent(name);
			startActivity(intent);
			overridePendingTransition(0, 0);
		}

		@JavascriptInterface
		public void ReloadView() {
			// bridge calls come on a background thread; the view is touched on the UI thread
			runOnUiThread(() -> {
				webView.reload();
				// 캐시 삭제
				webView.clearCache(true);
			});
		}
	}

	// on destroy
	public void onDestroy() {
		// Dismissing a dialog that is still showing before the activity goes avoids leaking its
		// window.
		if (dialog != null && dialog.isShowing()) dialog.dismiss();
		super.onDestroy();
	}
}
