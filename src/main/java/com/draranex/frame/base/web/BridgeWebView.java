/*
 * WebView with JavaScript turned on and one object exposed to the page under AndroidBridge. The
 * page's calls and answers come in on a JavaScript thread and are moved to the main thread, where
 * the handler and callback maps live. Outgoing calls store their callback under a "native_N" id
 * until the page answers with that id. After destroy, nothing more is sent to the page.
 */
package com.draranex.frame.base.web;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

import bridge.BridgeCallback;

/**
 * WebView with a small JavaScript bridge between the page and native handlers.
 * <p>
 * Page to native: the page calls {@code AndroidBridge.invoke(name, data, callbackId)}; the handler
 * registered under name runs on the main thread, and its answer comes back to the page through
 * {@code window.JsBridge.onResult(callbackId, data)}.
 * <p>
 * Native to page: {@link #callHandler} runs {@code window.JsBridge.handle(name, data, callbackId)};
 * the page answers with {@code AndroidBridge.onResult(callbackId, data)}.
 */
public class BridgeWebView extends WebView {
    public static final String JS_INTERFACE_NAME = "AndroidBridge";
    private static final String JS_PAGE_OBJECT = "window.JsBridge";

    /**
     * A native handler; data is what the page sent, callback answers the page.
     */
    public interface BridgeHandler {
        void handle(String data, BridgeCallback callback);
    }

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    // Touched only on the main thread.
    private final Map<String, BridgeHandler> handlers = new HashMap<>();
    /**
     * Pending outgoing callbacks keyed by their id. Each is removed when answered, so it fires at
     * most once.
     */
    private final Map<String, BridgeCallback> callbacks = new HashMap<>();
    /**
     * Counts outgoing calls that carry a callback. The first one gets the id "native_1".
     */
    private int nextCallbackId;
    private boolean destroyed;

    public BridgeWebView(Context context) {
        super(context);
        init();
    }

    public BridgeWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    @SuppressLint({"SetJavaScriptEnabled", "JavascriptInterface", "AddJavascriptInterface"})
    private void init() {
        getSettings().setJavaScriptEnabled(true);
        addJavascriptInterface(new JsInterface(), JS_INTERFACE_NAME);
    }

    public void registerHandler(String name, BridgeHandler handler) {
        runOnMain(() -> handlers.put(name, handler));
    }

    /**
     * Calls the page's handler name with data; the page's answer goes to callback, if given.
     */
    public void callHandler(final String name, final String data, final BridgeCallback callback) {
        runOnMain(() -> {
            String callbackId = "";
            if (callback != null) {
                // Calls without a callback send the empty id, and no entry is kept for them.
                callbackId = "native_" + (++nextCallbackId);
                callbacks.put(callbackId, callback);
            }
            // The guard makes the call a no-op when the page has not defined JsBridge yet.
            evaluate(JS_PAGE_OBJECT + " && " + JS_PAGE_OBJECT + ".handle("
                    + quote(name) + ", " + quote(data) + ", " + quote(callbackId) + ")");
        });
    }

    @Override
    public void destroy() {
        // Set before clearing, so answers still on their way are not evaluated into a destroyed
        // view.
        destroyed = true;
        handlers.clear();
        callbacks.clear();
        // Drops runnables already posted but not yet run.
        mainHandler.removeCallbacksAndMessages(null);
        super.destroy();
    }

    // The page's call of a native handler; an unknown name is ignored.
    private void dispatch(String name, String data, final String callbackId) {
        BridgeHandler handler = handlers.get(name);
        if (handler == null) {
            return;
        }
        handler.handle(data, new BridgeCallback() {
            @Override
            public void onResult(final String result) {
                // Handlers may answer from any thread.
                runOnMain(() -> evaluate(JS_PAGE_OBJECT + " && " + JS_PAGE_OBJECT + ".onResult("
                        + quote(callbackId) + ", " + quote(result) + ")"));
            }
        });
    }

    private void evaluate(String script) {
        if (!destroyed) {
            evaluateJavascript(script, null);
        }
    }

    private void runOnMain(Runnable runnable) {
        // Runs at once on the main thread, which keeps the order of calls made there.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            mainHandler.post(runnable);
        }
    }

    // A JavaScript string literal; null becomes the empty string.
    private static String quote(String s) {
        // JSONObject.quote produces a double-quoted JSON string literal that is valid JavaScript.
        // For example, a"b becomes "a\"b".
        return JSONObject.quote(s == null ? "" : s);
    }

    // Called by the page on the WebView's JavaScript thread, so the work moves to the main thread.
    private final class JsInterface {

        @JavascriptInterface
        public void invoke(final String handlerName, final String data, final String callbackId) {
            runOnMain(() -> dispatch(handlerName, data, callbackId));
        }

        @JavascriptInterface
        public void onResult(final String callbackId, final String data) {
            runOnMain(() -> {
                // Unknown or already answered ids find nothing and are ignored.
                BridgeCallback callback = callbacks.remove(callbackId);
                if (callback != null) {
                    callback.onResult(data);
                }
            });
        }
    }
}
