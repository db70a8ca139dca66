/*
 * setUp must run before a page loads. release stops, detaches and then destroys the view, in that
 * order.
 */
package helper;

import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebViewClient;

import com.draranex.frame.base.web.BridgeWebView;

/**
 * Sets up a bridge web view for the web screen and releases it when the screen goes away.
 */
public final class WebViewHelper {

    private WebViewHelper() {
    }

    /**
     * Turns on JavaScript and DOM storage; links open inside the view.
     */
    public static void setUp(BridgeWebView webView) {
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        // Pages that use localStorage need DOM storage turned on.
        settings.setDomStorageEnabled(true);
        // A WebViewClient of its own keeps links inside the view.
        webView.setWebViewClient(new WebViewClient());
    }

    public static void release(BridgeWebView webView) {
        // A null view returns at once.
        if (webView == null) {
            return;
        }
        webView.stopLoading();
        // WebView.destroy expects the view to be out of the view hierarchy, so it is removed from
        // its parent first.
        if (webView.getParent() instanceof ViewGroup) {
            ((ViewGroup) webView.getParent()).removeView(webView);
        }
        webView.removeAllViews();
        webView.destroy();
    }
}
