/*
 * Hosts a licence page inside a BridgeWebView that the caller supplies. loadPage stores the
 * caller's activity, web view, listener, URL and app data, then runs beginLicence. beginLicence
 * initialises a loadPage helper with type "1" and, only if that succeeded, loads the licence URL
 * with the app data appended. backActivity uses the stored activity and web view, with the same
 * rank rule as webActivity, to choose between closing the activity and stepping back in web
 * history.
 */
package ph.a;

import android.app.Activity;
import android.os.Build;
import android.text.TextUtils;
import android.widget.Toast;

import melvinix.com.github.lzyzsd.jsbridge.BridgeWebView;

import com.tencent.smtt.sdk.WebChromeClient;
import com.tencent.smtt.sdk.WebView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;

import ph.solvefen.SafeCoreListen;

public class BLActivityManage {
    private final int REQUEST_CODE_CONTACT = 101;
    private int permissionNum = 0;
    Activity webviewActivity;
    BridgeWebView webView;
    SafeCoreListen       safeCoreListen;
    String               appData;
    /**
     * One helper per manager. Its init must run before loadUrlOfLicence, because that method reads
     * the web view and listener that init stores.
     */
    loadPage loadPages = new loadPage();
    String url;

    public BLActivityManage() {

    }



    public static String loginout(Activity activity, String appKey, String appSecret) {
        return null;
    }

    public static String getTicket(Activity activity, String appKey, String appSecret) {
        JSONObject jsonObject = new JSONObject();
        return null;
    }

    private void beginLicence() {
        String packageName = webviewActivity.getApplication().getPackageName();
        webView.getSettings().setTextZoom(100);
        boolean initState = loadPages.init(webviewActivity, new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                super.onProgressChanged(view, newProgress);
            }

            @Override
            public void onReceivedTitle(WebView view, String title) {
                // A title containing "error" in any case, or the Chinese cannot-open text, is
                // shown lowercased in a long toast. Any other title is ignored.
                if (!TextUtils.isEmpty(title) && (title.toLowerCase().contains("error") || title.toLowerCase().contains("无法打开"))) {
                    Toast.makeText(webviewActivity, title.toLowerCase(), Toast.LENGTH_LONG).show();
                }
            }
        },"1",safeCoreListen,webView);
        // init returns false when any setup step threw, and in that case no URL is loaded and an
        // initialisation-failure toast is shown instead.
        if(initState) {
            loadPages.loadUrlOfLicence(url, appData);
        }else{
            Toast.makeText(webviewActivity, "初始化失败", Toast.LENGTH_SHORT).show();
        }

    }

    /**
     * 检测敏感权限
     */
    private void requestPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            String[] permissions = {};
            List<String> mPermissionList = new ArrayList<>(Arrays.asList(permissions));
            permissions = mPermissionList.toArray(new String[mPermissionList.size()]);
            // On API 23 and later the licence flow starts only when permissionNum is positive.
            // Below API 23 it starts unconditionally. In both branches an exception is printed
            // rather than thrown.
            if (permissionNum > 0) {
                try {
                    beginLicence();
                } catch (Exception e) {
                    e.printStackTrace();
                }

            } else {
                Toast.makeText(webviewActivity, "请同意开启相关权限", Toast.LENGTH_LONG).show();
            }
        } else {
            try {
                beginLicence();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }


    }

    public void backActivity(String rank) {

        // A null rank or "1" closes the activity at once. Any other rank walks back through web
        // history first and closes the activity only when there is no history left.
        if (rank == null || rank.equals("1")) {
            webviewActivity.finish();
        } else if (webView.canGoBack()) {
            webView.goBack();
        } else {
            webviewActivity.finish();
        }
    }

    /**
     * Must run before backActivity, which reads the activity and web view stored here. A failure
     * in beginLicence is rethrown unchecked here, whereas requestPermission only prints it.
     */
    public void loadPage(Activity activity, BridgeWebView bridgeWebView, SafeCoreListen listen, String url, String appData){
        this.webviewActivity=activity;
        this.webView=bridgeWebView;
        this.safeCoreListen=listen;
        this.url=url;
        this.appData=appData;
        try {
            beginLicence();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
