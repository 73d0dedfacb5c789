/*
 * Hosts the server's web page for confirming an extension of one usage period in a WebView.
 * onCreate reads the target IMEI and number from the launching intent, builds a GET query from the
 * device's own and the target's identifiers, and loads the page with a progress dialog shown
 * during each page load. The WebViewClient keeps http, https and javascript URLs inside the
 * WebView and hands other schemes to external apps, with fallbacks when no app handles them. Page
 * scripts call back through JSInterface to reload, close the screen or open an activity; pageUrl
 * is written on page start and read from those bridge calls.
 */
package com.melbetro.saferi;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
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
import dialog.CustomDialog;

import java.net.URISyntaxException;

public class ManagePeriodPayActivity extends Activity implements View.OnClickListener{
    public Context context = this;
    public ConfigStore config = new ConfigStore(this);
    public DeviceInfo packetManager = new DeviceInfo(this);

    WebView webView = null;                     // 웹
    String baseUrl = "";                        // 베이스 URL
    String query = "";                          // QUERY
    volatile String pageUrl = "";               // 웹뷰에 떠 있는 페이지 (JSInterface 확인용)
    Dialog progressDialog = null;               // 로딩창
    CustomDialog ispDialog = null;              // ISP

    String imei = "";            // 구매한 IMEI
    /**
     * Both stay at their defaults, "" and 0, when the launching intent carries no extras.
     */
    long min = 0;                    // 구매한 MIN

    /* 디버깅로그 write */
    public void logPay(String str) {
        ((SaferiApplication) context.getApplicationContext()).writeLog("[PAY]" + str);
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
        setContentView(R.layout.activity_manageperiod_pay);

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

        /* 인텐트 값 받기 */
        try {
            // Any failure while reading extras is swallowed, leaving the defaults in place.
            Intent intent = getIntent();
            if (intent != null) {
                Bundle bundle = intent.getExtras();

                if (bundle != null) {
                    imei = bundle.getString("IMEI");        // 확장할 IMEI
                    min = bundle.getLong("MIN");            // 확장할 MIN
                }
            }
        } catch (Exception e) {}

        /* 예외처리 - null값일 경우 */
        if(imei == null) imei = "";

        /* 클릭 이벤트 리스너 */
        View btnBack = findViewById(R.id.ico_back);
        btnBack.setOnClickListener(this);

        /* 베이스 URL / QUERY STRING 설정 */
        baseUrl = AppUtils.getWebBaseUrl(config.serverIp, packetManager.languageCode) + "/activity/ManagePeriod_confirm.html";

        // own_ values identify this device and tgt_ values the period chosen on the list screen;
        // every value is appended as-is.
        query += "?own_imei=" + config.imei;
        query += "&own_min=" + config.minNo;
        query += "&tgt_imei=" + imei;
        query += "&tgt_min=" + min;
        query += "&VER=" + "v" + packetManager.appVersionName + packetManager.buildTypeFlag;
        query += "&store=" + AppUtils.getStoreType(this);

        // A spinner tinted by colour filter becomes the only content of a dialog shown while pages
        // load.
        ProgressBar pBar = new ProgressBar(this, null, android.R.attr.progressBarStyle);
        pBar.getIndeterminateDrawable().setColorFilter(Color.parseColor("#FFCC99"), PorterDuff.Mode.MULTIPLY);

        /* 창 생성 */
        progressDialog = new Dialog(this, R.style.NewDialog);
        progressDialog.addContentView(pBar, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        /* WebView 설정 */
        webView = (WebView)findViewById(R.id.webview);
        webView.setBackgroundColor(Color.TRANSPARENT); // 원래는 흰색으로 나오는 것을 해제
        // No-cache mode plus clearCache after each load makes every visit fetch the page fresh
        // from the server.
        webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);  // 캐시제거
        webView.getSettings().setJavaScriptEnabled(true);           // 웹 어플리케이션을 위해 자바스크립트 허용
        // Scripts reach JSInterface under this name; only its methods marked @JavascriptInterface
        // are callable.
        webView.addJavascriptInterface(new JSInterface(), "JSInterface");

        /* Encoding & ZoomControl 설정 */
        webView.getSettings().setDefaultTextEncodingName("UTF-8");
        webView.getSettings().setSupportZoom(false); // 줌기능 차단

        /* JavaScript 확인창 사용을 위한 설정 */
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            /* 새로운 창에 Alertdialog 창을 띄울 수 있도록 content */
            public boolean onJsAlert(WebView view, String url, final String message, final JsResult result) {
                // The isFinishing check avoids opening a dialog on an activity that is closing.
                if(!isFinishing()) {
                    new AlertDialog.Builder(context)
                            .setMessage(message)
                            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // confirm releases the page script, which waits until OK is
                                    // pressed; setCancelable(false) ensures this always happens.
                                    result.confirm();
                                }
                            })
                            .setCancelable(false)
                            .create()
                            .show();
                }
                // Returning true tells the WebView the alert has been handled here, so it shows
                // none of its own.
                return true;
            };
        });

        /* 웹뷰 설정 */
        webView.setWebViewClient(new WebViewClient() {
            @Override /* 로딩 종료 */
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                /* 로딩창 종료 */
                if(!isFinishing()) {
                    if(progressDialog != null && progressDialog.isShowing()) {
                        try {
                            // cancel is wrapped because page events may arrive while the dialog
                            // window is going away.
                            progressDialog.cancel();
                        } catch (Exception e) {
                        }
                    }
                }
            }

            @Override /* 로딩 시작 */
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                // Recording the URL at start means OpenActivity checks the host of the page
                // currently loading.
                pageUrl = url;
                /* 로딩창 시작 */
                if(!isFinishing()) {
                    if(progressDialog != null)
                        progressDialog.show();
                }
            }

            @Override /* URL 이동시 처리 */
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Web and javascript URLs are loaded in this same WebView, and true stops the
                // default handling.
                if(url.startsWith("http://") || url.startsWith("https://") || url.startsWith("javascript:")) {
                    view.loadUrl(url);
                    return true;
                }
                else {
                    try {
                        // Other schemes are parsed as intents; the BROWSABLE category and cleared
                        // component and selector limit the launch to activities that accept
                        // browser links.
                        Intent intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
                        intent.addCategory(Intent.CATEGORY_BROWSABLE);
                        intent.setComponent(null);
                        intent.setSelector(null);
                        startActivity(intent);
                    }
                    /* 예외처리 - URI exception */
                    catch (URISyntaxException e) {
                        logPay("URI syntax error : " + e.getMessage());
                        // Returning false lets the WebView try to load the URL itself.
                        return false;
                    }
                    /* 예외처리 - 어플 설치되지 않은 경우 */
                    catch (ActivityNotFoundException e) {
                        // ispmobile links without a handling app open a dialog: yes loads a
                        // download page in the WebView, no closes this screen.
                        if(url.startsWith("ispmobile://")) {
                            ispDialog = new CustomDialog(ManagePeriodPayActivity.this);
                            ispDialog.setTitle(getString(R.string.manageperiodpay_dlg_isp_title));
                            ispDialog.setNegativeButton(getString(R.string.manageperiodpay_dlg_isp_no), new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    ispDialog.dismiss();
                                    finish();
                                }
                            });
                            ispDialog.setPositiveButton(getString(R.string.manageperiodpay_dlg_isp_yes), new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    ispDialog.dismiss();
                                    webView.loadUrl("https://mobile.vpay.co.kr/jsp/MISP/andown.jsp");
                                }
                            });
                            ispDialog.show();
                            return false;
                        }
                        else if(url.startsWith("intent")) {
                            /* chrome intent 처리 */
                            // intent 실행
                            try {
                                // An intent URL that failed is retried as a plain VIEW of its data
                                // URI; if that also fails, the store listing for the intent's
                                // package is opened.
                                Intent intent = new Intent(Intent.ACTION_VIEW);
                                Intent appIntent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
                                intent.setData(Uri.parse(appIntent.getDataString()));
                                startActivity(intent);
                                return true;
                            }
                            /* 예외처리 - 어플 설치되지 않은 경우 */
                            catch (Exception ex) {
                                logPay("Activitry(intent) start failed : " + ex.getMessage());
                                // market 연결
                                try {
                                    Intent intent = new Intent(Intent.ACTION_VIEW);
                                    Intent appIntent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
                                    intent.setData(Uri.parse("market://details?id=" + appIntent.getPackage()));
                                    startActivity(intent);
                                }
                                /* 예외처리 - 어플 설치되지 않은 경우 */
                                catch (Exception ee) {
                                    logPay("Activitry(market) start failed : " + ee.getMessage());
                                }
                                // Reached whether or not the store listing opened.
                                return false;
                            }
                        }
                    }
                }
                // After a successful external launch the WebView does not load the URL.
                return true;
            }
        });

        /* GET 방식의 메소드로 넘김 */
        webView.loadUrl(baseUrl + query);
        // Clearing right after loadUrl keeps the next visit from using a cached copy.
        webView.clearCache(true);
    }

    /* JSInterface */
    public class JSInterface implements ViewCloser {
        /* ReloadView */
        @JavascriptInterface
        public void ReloadView() {
            /* JSInterface 는 백그라운드 쓰레드에서 호출됨 - 웹뷰는 UI 쓰레드에서 */
            runOnUiThread(() -> {
                // The reload also clears the cache, as on the first load.
                webView.reload();
                webView.clearCache(true);
            });
        }

        /* CloseView */
        @Override
        @JavascriptInterface
        public void CloseView() {
            // Finishing also runs onDestroy, which dismisses a still-visible progress dialog.
            finish();
        }

        /* OpenActivity */
        @JavascriptInterface
        public void OpenActivity(String action) {
            /* 앱 서버의 페이지만 화면을 열 수 있음 (결제사 등 외부 페이지 제외) */
            if (!config.serverIp.equalsIgnoreCase(Uri.parse(pageUrl).getHost())) return;
            // With an empty pageUrl the parsed host is null, equalsIgnoreCase returns false, and
            // nothing opens; otherwise the page's action string becomes an implicit intent, and
            // startActivity throws if no activity handles it.
            Intent intent = new Intent(action);
            startActivity(intent);
            // Zero animations make the new screen appear without a transition.
            overridePendingTransition(0, 0);
        }
    }

    /* 추가사항 - onDestroy */
    @Override
    public void onDestroy() {
        // Dismissing before super.onDestroy keeps the dialog from outliving its activity's window.
        if (progressDialog != null && progressDialog.isShowing()) progressDialog.dismiss();
        super.onDestroy();
    }
}
