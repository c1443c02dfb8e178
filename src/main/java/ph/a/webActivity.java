/*
 * Activity that shows a licence page. onCreate reads appData, url, acceptActivity and an optional
 * title from the starting intent. Only when the first three are non-empty does it initialise a
 * loadPage with a JsResultListener and load the licence URL. Page messages reach
 * JsResultListener.received: type 201 updates the rank and title, a few types are dropped, and any
 * other type is forwarded to the activity named by acceptActivity. Picked images return through
 * onActivityResult and go back to the page as a type 203 result. The back key and the back button
 * both go through navigateBack.
 */
package ph.a;

import app.util.ImageBase64Helper;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import melvinix.com.github.lzyzsd.jsbridge.BridgeWebView;

import com.ph.businessmodule.R;
import com.tencent.smtt.sdk.WebChromeClient;
import com.tencent.smtt.sdk.WebView;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

import ph.solvefen.SafeCoreListen;

public class webActivity extends Activity {
    private final int REQUEST_CODE_PERMISSION = 101;
    /**
     * Counts granted permissions across every result callback. It is never reset, so grants add up
     * between requests.
     */
    private int permissionGranted = 0;
    String url;
    String appData;
    String acceptActivity;
    BridgeWebView bridgeWebView;
    loadPage pageLoader = new loadPage();
    String title = null;
    /**
     * Set only by type 201 page messages. While it is null, going back closes the activity.
     */
    String rank = null;
    TextView titleView;

    private void initWebView(){
        bridgeWebView = (BridgeWebView) findViewById(R.id.webView);
        bridgeWebView.getSettings().setTextZoom(100);
        // Same setup as BLActivityManage.beginLicence, but with a fresh JsResultListener, which
        // init stores as loadPage's static listener.
        boolean init=pageLoader.init(this, new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView webView, int i) {
                super.onProgressChanged(webView, i);
            }
            @Override
            public void onReceivedTitle(WebView webView, String s) {
                if (!TextUtils.isEmpty(s) && (s.toLowerCase().contains("error") || s.toLowerCase().contains("无法打开"))) {
                    Toast.makeText(webActivity.this,s.toLowerCase(), Toast.LENGTH_LONG).show();
                }
            }
        },"1",new JsResultListener(),bridgeWebView);
        if(init) {
            pageLoader.loadUrlOfLicence(url, appData);
        }else{
            Toast.makeText(this, "初始化失败", Toast.LENGTH_SHORT).show();
        }
    }


    public void navigateBack(){
        // A null rank or "1" closes the activity. Otherwise it steps back through web history and
        // closes only when no history is left.
        if (rank == null || rank.equals("1")) {
            this.finish();
        } else if (bridgeWebView.canGoBack()) {
            bridgeWebView.goBack();
        } else {
            this.finish();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only results for WebBridge.imageRequestCode are handled; other request codes just reach
        // the superclass.
        if(requestCode == WebBridge.imageRequestCode){
            String s=ImageBase64Helper.getInstance().getImageBase64(this,data);
            // A cancelled pick (not RESULT_OK, or no image) is told to the page as a failure.
            boolean picked = resultCode == RESULT_OK && !TextUtils.isEmpty(s);
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("businesstype", "203");
                jsonObject.put("errorCode", picked ? "0" : "-1");
                jsonObject.put("errorInfo", picked ? "获取图片成功" : "获取图片失败");
                // imgBase64 is included even on failure and carries whatever the helper returned.
                jsonObject.put("imgBase64", s);
                jsonObject.toString();
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // A new listener is created for the reply, and its callSafe defers to SafeCoreListen.
            new JsResultListener().callSafe(jsonObject.toString());
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web);
        getWindow().setStatusBarColor(getResources().getColor(R.color.BarsColor));
        ImageView btn = (ImageView) findViewById(R.id.btn_left);
        titleView = (TextView) findViewById(R.id.textView_title);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                navigateBack();
            }
        });
        // getExtras returns null when the intent has no extras. The resulting exception is caught
        // and leaves every field null, so the appData check below reports the problem.
        Bundle bundle=getIntent().getExtras();
        try {
            appData = bundle.getString("appData");
            url = bundle.getString("url");
            acceptActivity = bundle.getString("acceptActivity");
            try {
                title = bundle.getString("title");
            } catch (Exception ignored) {
            }
        }catch (Exception e){
            e.printStackTrace();
        }
        titleView.setText(title);
        // Checks run in the order appData, url, acceptActivity, and only the first empty one is
        // reported. The page loads only when all three are present.
        if(appData==null||appData.equals("")){
            Toast.makeText(this, "APP数据为空", Toast.LENGTH_SHORT).show();
        }else if(url==null||url.equals("")){
            Toast.makeText(this, "URL为空", Toast.LENGTH_SHORT).show();
        }else if(acceptActivity==null||acceptActivity.equals("")){
            Toast.makeText(this, "回调页面为空", Toast.LENGTH_SHORT).show();
        }else{
                try {
                    initWebView();
                }catch (Exception e){
                    // An initialisation failure here crashes the activity instead of showing a
                    // toast.
                    throw new RuntimeException(e);
                }
        }

        }

        @Override
        public boolean onKeyDown(int keyCode, KeyEvent event) {
            // Returning true consumes the back key, so the system does not close the activity
            // before navigateBack decides.
            if (keyCode != KeyEvent.KEYCODE_BACK) {
                return super.onKeyDown(keyCode, event);
            }
            navigateBack();
            return true;
        }

        /**
         * 检测敏感权限
         */
        @Override
        public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
            if (requestCode == REQUEST_CODE_PERMISSION) {
                for (int i = 0; i < permissions.length; i++) {
                    if (grantResults.length > 0 && grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                        permissionGranted = permissionGranted + 1;
                    } else {
                        Toast.makeText(this, "请打开相关权限" + requestCode, Toast.LENGTH_SHORT).show();
                    }
                }
                // At least two grants in total are needed before the web view is initialised.
                // Fewer shows a toast naming the request code.
                if (permissionGranted < 2) {
                    Toast.makeText(this, "请打开相关权限" + requestCode, Toast.LENGTH_SHORT).show();
                } else {
                    try {
                        initWebView();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }

    /**
     * Receives JSON message text and dispatches on its businesstype string.
     */
    class JsResultListener extends SafeCoreListen {

        @Override
        public void callSafe(String s) {
            super.callSafe(s);
        }

        @Override
        public void received(String s) {
            JSONTokener jsonTokener = new JSONTokener(s);
            try {
                // Text that is not valid JSON, or that lacks businesstype (or, for type 201, rank
                // or title), raises JSONException and shows a parameter-error toast.
                JSONObject jsonObject = (JSONObject) jsonTokener.nextValue();
                String businesstype = jsonObject.getString("businesstype");
                // Type 201 must carry both rank and title. Types 1121, 1124 and 101 are accepted
                // and dropped.
                if (businesstype.equals("201")) {
                    rank = jsonObject.getString("rank");
                    title = jsonObject.getString("title");
                    titleView.setText(title);
                } else if (businesstype.equals("1121")) {

                }else if (businesstype.equals("1124")) {

                }else if (businesstype.equals("101")) {

                } else {
                    // Forwards the raw message text under the key acceptData to the activity class
                    // named by acceptActivity, which setClassName resolves in this app's package.
                    Intent intent = new Intent();
                    Bundle bundle = new Bundle();
                    bundle.putString("acceptData", s);
                    intent.putExtras(bundle);
                    intent.setClassName(webActivity.this, acceptActivity);
                    webActivity.this.startActivity(intent);
                }
            } catch (JSONException e) {
                e.printStackTrace();
                Toast.makeText(webActivity.this, "参数错误", Toast.LENGTH_SHORT).show();
            }
        }
    }

}
