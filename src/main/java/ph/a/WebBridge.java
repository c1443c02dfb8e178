/*
 * Connects a BridgeWebView page to a SafeCoreListen. register hands the view to the listener so
 * that native code can call the page, then installs the "fromWeb" handler. That handler either
 * starts a gallery pick or forwards the raw message text to the listener. Every page message is
 * acknowledged with an empty reply whichever branch it takes.
 */
package ph.a;

import android.app.Activity;
import android.content.Intent;
import android.provider.MediaStore;

import melvinix.com.github.lzyzsd.jsbridge.BridgeWebView;
import melvinix.com.github.lzyzsd.jsbridge.CallBackFunction;
import melvinix.com.github.lzyzsd.jsbridge.a_2;

import org.json.JSONException;
import org.json.JSONObject;

import ph.solvefen.SafeCoreListen;

/**
 * Joins a page to the native side. Native -> page goes through the listener (callSafe / callWeb,
 * the page's "fromNative" handler); page -> native comes through the handler "fromWeb" registered
 * here and reaches listen.received, except a picture request (businesstype "203"), which starts an
 * image pick whose result the activity gets under imageRequestCode.
 */
public class WebBridge {
    private static final String HANDLER_FROM_WEB = "fromWeb";
    /**
     * Public and mutable. The activity must compare its result's request code with the current
     * value, so a change here must reach both sides.
     */
    public static int imageRequestCode = 203;

    public static void register(final Activity activity, BridgeWebView webView, final SafeCoreListen listen) {
        // Setting the view first lets the listener send to the page from the moment messages can
        // arrive.
        listen.setWebView(webView);
        webView.registerHandler(HANDLER_FROM_WEB, new a_2() {
            @Override
            public void a(String data, CallBackFunction function) {
                // Only a message whose businesstype is the string "203" starts the pick. Malformed
                // or non-object data yields null and goes to listen.received unchanged.
                if ("203".equals(businessType(data))) {
                    Intent intent = new Intent(Intent.ACTION_PICK);
                    intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
                    activity.startActivityForResult(intent, imageRequestCode);
                } else {
                    listen.received(data);
                }
                // The page's callback always receives an empty string, so the page cannot tell the
                // pick branch from the forwarding branch.
                function.onCallBack("");
            }
        });
    }

    /** The message's businesstype, or null when it is not a JSON object with one. */
    private static String businessType(String data) {
        if (data == null) {
            return null;
        }
        try {
            // optString with a null fallback returns null when the key is absent. Text that is not
            // a JSON object throws and is caught below.
            return new JSONObject(data).optString("businesstype", null);
        } catch (JSONException e) {
            return null;
        }
    }
}
