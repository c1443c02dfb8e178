/*
 * Keeps one Activity and one BridgeWebView in static fields that every instance shares, and sends
 * strings to the page's "fromNative" JavaScript handler on the UI thread. initData must run before
 * callWeb or callSafe because it sets the Activity they post to. setWebView must have run before a
 * posted task executes. Subclasses implement received.
 */
package ph.solvefen;

import android.app.Activity;

import melvinix.com.github.lzyzsd.jsbridge.BridgeWebView;
import melvinix.com.github.lzyzsd.jsbridge.CallBackFunction;

public abstract class SafeCoreListen {
    public static Activity context;
    private static BridgeWebView webView;

    /**
     * Static twin of callSafe; both ignore the page's reply.
     */
    public static void callWeb(final String data) {
        context.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                webView.callHandler("fromNative", data, new CallBackFunction() {
                    @Override
                    public void onCallBack(String s) {

                    }
                });
            }
        });
    }

    public void callSafe(final String data) {
        context.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                webView.callHandler("fromNative", data, new CallBackFunction() {
                    @Override
                    public void onCallBack(String s) {

                    }
                });
            }
        });
    }


    public boolean initData(String str, Activity activity) {
        try {
            // Set before the write, so the Activity is stored even if the write then fails.
            context = activity;
            FileStore fileStore = new FileStore();
            // Overwrites buffer.txt. FileStore rethrows checked I/O failures without declaring
            // them, and this catch of Exception still catches them and returns false.
            fileStore.writeFile(activity, "buffer.txt", str);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    public void setWebView(BridgeWebView webView) {
        // Assigns the static field through this, so the last call from any instance wins.
        this.webView = webView;
    }

    public abstract void received(String receivedJson);
}
