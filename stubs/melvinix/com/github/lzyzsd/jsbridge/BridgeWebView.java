// Stand-in for the JS bridge library (melvinix.com.github.lzyzsd.jsbridge, not served here): a small
// working bridge on the X5 WebView.
//
// Messages are JSON text: {"handlerName", "data", "callbackId"} for a call and {"responseId",
// "responseData"} for a reply (no handlerName: the receiver's default handler).
// - Page -> native: the view installs the JS interface "BridgeNative" whose postMessage(json) hands the
//   message to handleMessageFromPage (public, so a test can play the page). The message goes to the
//   handler registered under its name, else to the default handler; the handler's reply is sent back
//   to the page under the message's callbackId.
// - Native -> page: send / callHandler run WebViewJavascriptBridge._handleMessageFromNative(json) in
//   the page with evaluateJavascript (under Robolectric, the system web view's
//   getLastEvaluatedJavascript shows it); a reply from the page comes back as a message with
//   responseId and reaches the CallBackFunction.
// - When a page has loaded, the view runs BRIDGE_JS, which defines window.WebViewJavascriptBridge
//   (init, registerHandler, callHandler, send) unless the page defined its own.
package melvinix.com.github.lzyzsd.jsbridge;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.Log;
import android.webkit.JavascriptInterface;

import com.tencent.smtt.sdk.ValueCallback;
import com.tencent.smtt.sdk.WebView;
import com.tencent.smtt.sdk.WebViewClient;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class BridgeWebView extends WebView {
    private static final String TAG = "BridgeWebView";
    private static final String JS_INTERFACE = "BridgeNative";
    private static final String BRIDGE_JS = "(function(){"
            + "if(window.WebViewJavascriptBridge){return;}"
            + "var handlers={},callbacks={},seq=0,defaultHandler=null;"
            + "function post(m){window." + JS_INTERFACE + ".postMessage(JSON.stringify(m));}"
            + "function doSend(n,d,cb){var m={data:d};if(n){m.handlerName=n;}"
            + "if(cb){var id='js_cb_'+(++seq);callbacks[id]=cb;m.callbackId=id;}post(m);}"
            + "window.WebViewJavascriptBridge={"
            + "init:function(h){defaultHandler=h;},"
            + "registerHandler:function(n,h){handlers[n]=h;},"
            + "callHandler:function(n,d,cb){doSend(n,d,cb);},"
            + "send:function(d,cb){doSend(null,d,cb);},"
            + "_handleMessageFromNative:function(json){var m=JSON.parse(json);"
            + "if(m.responseId){var cb=callbacks[m.responseId];delete callbacks[m.responseId];"
            + "if(cb){cb(m.responseData);}return;}"
            + "var h=(m.handlerName&&handlers[m.handlerName])||defaultHandler;"
            + "var id=m.callbackId;"
            + "if(h){h(m.data,function(r){if(id){post({responseId:id,responseData:r});}});}}};"
            + "var e=document.createEvent('Events');e.initEvent('WebViewJavascriptBridgeReady');"
            + "e.bridge=window.WebViewJavascriptBridge;document.dispatchEvent(e);"
            + "})();";

    private final Map<String, a_2> handlers = new HashMap<>();
    private final Map<String, CallBackFunction> callbacks = new HashMap<>();
    private a_2 defaultHandler;
    private long lastCallbackId;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public BridgeWebView(Context context) {
        super(context);
        init();
    }

    public BridgeWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        // The lzyzsd JsBridge library carries page messages through URL loads in its own scheme,
        // which its web view client intercepts, and injects its bridge script from assets. This
        // stub uses a JavaScript interface and an inline script instead.
        addJavascriptInterface(new PageEntry(), JS_INTERFACE);
        setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                runScript(BRIDGE_JS);
            }
        });
    }

    public void registerHandler(String handlerName, a_2 handler) {
        handlers.put(handlerName, handler);
    }

    public void setDefaultHandler(a_2 handler) {
        this.defaultHandler = handler;
    }

    /** Sends data to the page's default handler. */
    public void send(String data, CallBackFunction responseCallback) {
        callHandler(null, data, responseCallback);
    }

    /** Sends data to the page's handler registered under handlerName. */
    public void callHandler(final String handlerName, final String data, final CallBackFunction responseCallback) {
        // The message is sent at once here. The lzyzsd library holds messages sent before the
        // first page finishes loading and delivers them only afterwards.
        onMainThread(new Runnable() {
            @Override
            public void run() {
                JSONObject message = new JSONObject();
                try {
                    message.put("handlerName", handlerName);
                    message.put("data", data);
                    if (responseCallback != null) {
                        String callbackId = "native_cb_" + (++lastCallbackId);
                        callbacks.put(callbackId, responseCallback);
                        message.put("callbackId", callbackId);
                    }
                } catch (JSONException e) {
                    throw new IllegalStateException(e);
                }
                dispatchToPage(message);
            }
        });
    }

    /**
     * A message from the page (what the page's bridge posts through the installed JS interface).
     * Handled on the main thread: at once when called there, else posted to it.
     */
    public void handleMessageFromPage(final String messageJson) {
        onMainThread(new Runnable() {
            @Override
            public void run() {
                JSONObject message;
                try {
                    message = new JSONObject(messageJson);
                } catch (JSONException e) {
                    Log.e(TAG, "bad message from page: " + messageJson, e);
                    return;
                }
                String responseId = text(message, "responseId");
                if (responseId != null) {
                    CallBackFunction callback = callbacks.remove(responseId);
                    if (callback != null) {
                        callback.onCallBack(text(message, "responseData"));
                    }
                    return;
                }
                final String callbackId = text(message, "callbackId");
                String handlerName = text(message, "handlerName");
                a_2 handler = handlerName == null ? null : handlers.get(handlerName);
                if (handler == null) {
                    handler = defaultHandler;
                }
                if (handler == null) {
                    Log.w(TAG, "no handler for message from page: " + messageJson);
                    return;
                }
                handler.a(text(message, "data"), new CallBackFunction() {
                    @Override
                    public void onCallBack(String responseData) {
                        if (callbackId == null) {
                            return;
                        }
                        JSONObject response = new JSONObject();
                        try {
                            response.put("responseId", callbackId);
                            response.put("responseData", responseData);
                        } catch (JSONException e) {
                            throw new IllegalStateException(e);
                        }
                        dispatchToPage(response);
                    }
                });
            }
        });
    }

    private void dispatchToPage(JSONObject message) {
        runScript("window.WebViewJavascriptBridge&&WebViewJavascriptBridge._handleMessageFromNative("
                + JSONObject.quote(message.toString()) + ");");
    }

    private void runScript(final String script) {
        onMainThread(new Runnable() {
            @Override
            public void run() {
                evaluateJavascript(script, new ValueCallback<String>() {
                    @Override
                    public void onReceiveValue(String value) {
                    }
                });
            }
        });
    }

    /**
     * Calls from other threads are posted to the main thread here. The lzyzsd library's dispatch
     * runs its script only when already on the main thread and otherwise does nothing.
     */
    private void onMainThread(Runnable task) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            task.run();
        } else {
            mainHandler.post(task);
        }
    }

    /** The string value of key, or null when it is missing or JSON null. */
    private static String text(JSONObject message, String key) {
        return message.isNull(key) ? null : message.optString(key);
    }

    /** The object installed in the page as window.BridgeNative. */
    public class PageEntry {
        @JavascriptInterface
        public void postMessage(String messageJson) {
            handleMessageFromPage(messageJson);
        }
    }
}
