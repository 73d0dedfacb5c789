package app.device;

import android.webkit.JavascriptInterface;

/**
 * Reachable from page script once added to a WebView.
 */
public interface ViewCloser {
    @JavascriptInterface
    public void CloseView();
}
