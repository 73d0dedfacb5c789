/*
 * Shows a notice page from the app's web server in a WebView and lets the page drive the activity
 * through a JavaScript bridge. onCreate loads the stored config and app info, reads the notice id
 * from the launching intent, and loads the page with that id as the nid query. Links inside the
 * base URL stay in the view, other http(s) links go to AppUtils.openUrl, and any URL containing
 * "close" ends the activity. Through the bridge, the page can mark the notice as seen and return
 * to the last main screen, reload, close, or open another activity by action.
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
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.KeyEvent;
import android.view.Window;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import app.device.DeviceInfo;
import app.device.ViewCloser;

public class NotiActivity extends Activity {

    /**
     * Kept as a field so anonymous clients and JSInterface can build dialogs, toasts and intents
     * with the activity as Context.
     */
    public Context context = this;
    /**
     * Built at construction but empty until loadConfig runs in onCreate; serverIp, countryCode and
     * lastActivity are only meaningful after that.
     */
    public ConfigStore config = new ConfigStore(this);
    public DeviceInfo packetManager = new DeviceInfo(this);

    private Handler handler;
    /**
     * True for two seconds after a first Back press; the handler's message 0 clears it.
     */
    private boolean backPressed = false;
    private Toast toast;

    WebView webView = null;
    String baseUrl = "";
    String query = "";
    Dialog loadingDialog = null;

    /**
     * Stays 0 when the intent carries no NOTICEID, so the page is then requested with nid=0.
     */
    private short noticeId = 0;

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        AppUtils.init();
        super.onCreate(savedInstanceState);

        // Routes uncaught exceptions on every thread of the process to the application's
        // crashHandler; this requires the application object to be a SaferiApplication.
        Thread.setDefaultUncaughtExceptionHandler(((SaferiApplication) this.getApplicationContext()).crashHandler);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.setContentView(R.layout.activity_noti);

        int ret = config.loadConfig();

        // On failure, it returns before the handler and WebView are set up, so the activity shows
        // only the bare layout and a toast.
        if (ret < 0) {
            Toast.makeText(this, this.getString(R.string.comm_err_config_load), Toast.LENGTH_LONG).show();
            return;
        }

        ret = packetManager.loadAppInfo();

        if (ret < 0) {
            Toast.makeText(this, this.getString(R.string.comm_err_packetman_load) + " ERR" + ret, Toast.LENGTH_SHORT).show();
            return;
        }

        try {
            Intent in = getIntent();
            if (in != null) {
                Bundle extras = in.getExtras();

                if (extras != null) {
                    // Bundle.getShort returns 0 when the key is absent; any exception while
                    // reading is swallowed and leaves noticeId at 0.
                    noticeId = extras.getShort("NOTICEID");
                }
            }
        } catch (Exception e) {
        }

        // Runs on the main looper. onKeyDown posts message 0 with a 2000 ms delay, which ends the
        // double-press window.
        handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what == 0) {
                    backPressed = false;
                }
            }
        };

        // set webview url
        baseUrl = AppUtils.getWebBaseUrl(config.serverIp, packetManager.languageCode) + "/activity/NotiActivity.html";
        // Appended to the empty initial query, so a noticeId of 12 gives "?nid=12" after
        // NotiActivity.html.
        query += "?nid=" + noticeId;

        ProgressBar pb = new ProgressBar(this, null, android.R.attr.progressBarStyle);
        pb.getIndeterminateDrawable().setColorFilter(Color.parseColor("#FFCC99"), PorterDuff.Mode.MULTIPLY);
        loadingDialog = new Dialog(this, R.style.NewDialog);
        loadingDialog.addContentView(pb, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        webView = (WebView) findViewById(R.id.webview_noti); // webview reference
        webView.setBackgroundColor(Color.TRANSPARENT);
        webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE); // no cache
        webView.getSettings().setJavaScriptEnabled(true); // javascript
        webView.addJavascriptInterface(new JSInterface(), "JSInterface"); // js bridge
        webView.getSettings().setDefaultTextEncodingName("UTF-8");
        webView.getSettings().setSupportZoom(false);
        webView.setWebViewClient(new WebViewClient() {
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);

                // The dialog is cancelled and set to null after the first page finishes. Because
                // onPageStarted checks for null, the spinner appears only for the first load, not
                // for later navigations or reloads.
                if (!isFinishing() && (loadingDialog != null) && loadingDialog.isShowing()) {
                    try {
                        loadingDialog.cancel();
                        loadingDialog = null;
                    } catch (Exception e) { }
                }

                webView.invalidate();
            }

            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);

                if (!isFinishing() && (loadingDialog != null)) {
                    loadingDialog.show();
                }
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Every intercepted navigation is stopped first; the branches below decide whether
                // to finish, hand the URL off, reload it here, or drop it.
                view.stopLoading();

                // Matches "close" anywhere in the URL, query included. It finishes the activity
                // and falls through to return false.
                if (url.contains("close")) {
                    finish();
                } else if ((url.startsWith("http:") || url.startsWith("https:")) && !url.startsWith(AppUtils.getWebBaseUrl(config.serverIp, packetManager.languageCode))) {
                    AppUtils.openUrl(context, url);
                    return true;
                } else if (url.startsWith(AppUtils.getWebBaseUrl(config.serverIp, packetManager.languageCode))) {
                    // Same-site links are loaded into this WebView explicitly. Any other scheme
                    // reaches the last branch and is swallowed by returning true.
                    view.loadUrl(url);
                    return true;
                } else {
                    return true;
                }

                return false;
            }
        });

        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
                // Replaces the WebView's default alert with a non-cancelable native dialog; the
                // page stays blocked until OK calls result.confirm(). Returning true tells WebView
                // the alert was handled here.
                if (!isFinishing()) {
                    new AlertDialog.Builder(context)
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

        webView.loadUrl(baseUrl + query);
        // Clears the cache right after starting the load; together with LOAD_NO_CACHE, each visit
        // fetches fresh content.
        webView.clearCache(true);
    }

    @Override
    public void onDestroy() {
        // Dismisses a spinner that is still showing so its window is not left attached to a
        // destroyed activity.
        if (loadingDialog != null && loadingDialog.isShowing()) loadingDialog.dismiss();
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // First Back press: it shows a toast, arms the two-second window and returns false
            // without calling super, so the activity stays. A second press inside the window
            // finishes it.
            if (!backPressed) {
                toast = Toast.makeText(this, getString(R.string.comm_msg_press_back_again), Toast.LENGTH_SHORT);
                toast.show();

                backPressed = true;
                handler.sendEmptyMessageDelayed(0, 2000);

                return false;
            } else {
                // toast is never null here, because backPressed only becomes true after toast has
                // been assigned.
                toast.cancel();
                finish();
            }
        }

        return super.onKeyDown(keyCode, event);
    }

    public class JSInterface implements ViewCloser {

        /**
         * With ok equal to 1, it stores the notice id in memory and in the config store. It then
         * opens MonitorActivity when lastActivity is 2, and ReportActivity for any other value,
         * and closes itself.
         */
        @JavascriptInterface
        public void AcceptClose(byte ok)
        {
            Intent intent;

            // save noti-id
            if (ok == 1) {
                config.noticeId = noticeId;
                // Keys and values are parallel arrays, so NOTICEID gets the decimal string of the
                // id, for example "12". A result of 0 or less is treated as a failed save, but
                // navigation continues anyway.
                long ret = config.upsertConfig(new String[] {"NOTICEID" }, new String[] {Integer.toString(config.noticeId) });

                if (ret <= 0L) {
                    Toast.makeText(context, getString(R.string.comm_err_config_save), Toast.LENGTH_SHORT).show();
                }
            }

            if (config.lastActivity == 1) {
                intent = new Intent(NotiActivity.this, ReportActivity.class);
            } else if (config.lastActivity == 2) {
                intent = new Intent(NotiActivity.this, MonitorActivity.class);
            } else {
                intent = new Intent(NotiActivity.this, ReportActivity.class);
            }

            startActivity(intent);
            // Passing 0 for both animations makes the switch to the next screen instant.
            overridePendingTransition(0,0);
            finish();
        }

        @Override
        @JavascriptInterface
        public void CloseView()
        {
            finish();
        }

        @JavascriptInterface
        public void ReloadView()
        {
            // bridge calls come on a background thread; the view is touched on the UI thread
            runOnUiThread(() -> {
                webView.reload();
                webView.clearCache(true);
            });
        }

        @JavascriptInterface
        public void OpenActivity(String action)
        {
            // The page supplies an intent action string. If no installed activity handles it,
            // startActivity throws ActivityNotFoundException.
            Intent intent = new Intent(action);

            startActivity(intent);
            overridePendingTransition(0,0);
        }
    }
}
