/*
 * Configures a BridgeWebView and loads pages into it. init must run first: it stores the activity,
 * web view, listener and type that the loaders read, enables JavaScript, storage and caching,
 * installs a default bridge handler and registers the view with WebBridge. loadUrlOfLicence
 * rewrites the URL with a timestamp and Base64-encoded app data before loading it. loadUrlOfCert
 * defers a POST until VersionChecker answers through CertCallback. The native variants open
 * webActivity, which repeats the init-and-load sequence in its own web view.
 */
package ph.a;

import app.util.Base64Util;
import app.util.Logger;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.StrictMode;

import melvinix.com.github.lzyzsd.jsbridge.BridgeWebView;
import melvinix.com.github.lzyzsd.jsbridge.CallBackFunction;
import melvinix.com.github.lzyzsd.jsbridge.a_2;

import com.tencent.smtt.sdk.WebChromeClient;
import com.tencent.smtt.sdk.WebSettings;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Date;

import ph.solvefen.SafeCoreListen;
import ph.solvefen.VersionChecker;

public class loadPage {
    private WebSettings settings;
    private String type;
    public BridgeWebView webView;
    /**
     * Static, so every loadPage instance shares the listener passed to the most recent init.
     */
    public  static SafeCoreListen safeCoreListen;
    private WebChromeClient webChromeClient;
    private final static String APP_CACAHE_DIRNAME = "/data/data/package_name/cache/webviewCache";
    /**
     * Package-private so that CertCallback can reach it and post work to the UI thread.
     */
    Activity activity;

    public loadPage() {

    }

    /**
     * 初始化WebView
     */

    public boolean init(Activity activityNew, WebChromeClient chromeClient, String typeNew, SafeCoreListen listen, BridgeWebView bridgeWebViewNew){
        // Permits every operation, network access included, on the calling thread. A failure here
        // is ignored so that setup still proceeds.
        try {
            StrictMode.ThreadPolicy policy=new StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(policy);
        } catch (Exception e) {
        }
        try {
            this.activity=activityNew;
            this.webView=bridgeWebViewNew;
            this.webChromeClient=chromeClient;
            this.safeCoreListen=listen;
            this.type=typeNew;
            Logger.logInfo("赋过值得tyoe:"+typeNew);
            Logger.logInfo("赋过值得tyoes:"+type);
            settings = bridgeWebViewNew.getSettings();
            settings.setJavaScriptEnabled(true);
            // Exposes the passed activity to page scripts under the name "android".
            bridgeWebViewNew.addJavascriptInterface(activityNew,"android");
            bridgeWebViewNew.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
            bridgeWebViewNew.getSettings().setDatabasePath(APP_CACAHE_DIRNAME);
            bridgeWebViewNew.getSettings().setAppCachePath(APP_CACAHE_DIRNAME);
            bridgeWebViewNew.getSettings().setDomStorageEnabled(true);
            bridgeWebViewNew.getSettings().setDatabaseEnabled(true);
            bridgeWebViewNew.getSettings().setAppCacheEnabled(true);
            bridgeWebViewNew.getSettings().setTextZoom(100);
            bridgeWebViewNew.getSettings().setSupportZoom(true);
            bridgeWebViewNew.getSettings().setUseWideViewPort(true);
            bridgeWebViewNew.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
            bridgeWebViewNew.getSettings().setLoadWithOverviewMode(true);
            // 1024*1024*8 = 8,388,608 bytes, which gives an 8 MiB app cache limit.
            bridgeWebViewNew.getSettings().setAppCacheMaxSize(1024*1024*8);
            bridgeWebViewNew.setWebChromeClient(chromeClient);
            // Any bridge message without a dedicated handler is answered with an empty string.
            bridgeWebViewNew.setDefaultHandler(new a_2() {
                @Override
                public void a(String data, CallBackFunction function) {
                    function.onCallBack("");
                }
            });
            bridgeWebViewNew.send("",  new CallBackFunction() {
                @Override
                public void onCallBack(String s) {

                }
            });

            WebBridge.register(activityNew,bridgeWebViewNew,listen);
            return true;
        }catch (Exception e){
            e.printStackTrace();
            return false;
        }

    }

    /**
     * 在默认的webView中打开Url
     * @param url
     * @param appData
     */
    public void loadUrlDefault(String url, String appData){
        // appData is not used here; the URL is loaded exactly as given.
        webView.loadUrl(url);
    }



    /**
     * 在原生的一个WEBVIEW中打开URL
     * @param activity
     * @param appData
     * @param url
     * @param baseActivity
     */
    public void loadUrlLicenceNative(Activity activity, String appData, String url, String baseActivity){
        Intent intent = new Intent();
        Bundle bundle=new Bundle();
        bundle.putString("appData",appData);
        bundle.putString("acceptActivity",baseActivity);
        bundle.putString("url",url);
        intent.putExtras(bundle);
        // The extra keys appData, acceptActivity and url must match the keys that
        // webActivity.onCreate reads.
        intent.setClass(activity, webActivity.class);
        activity.startActivity(intent);

    }

    public void loadUrlOfCert(String url, String appData){
        VersionChecker versionChecker=new VersionChecker();
        // Passes on the type stored by init. The CertCallback posts appData to url once
        // VersionChecker reports, whatever result code it gives.
        versionChecker.start2(activity,type,new CertCallback(this, url, appData));
    }




    /**
     * 加载URL
     * @param url
     */
    public void loadUrlOfLicence(String url,String appData){
        // The same millisecond timestamp is used twice: once inserted before the fragment and once
        // appended at the end.
        String datas=new Date().getTime()+"";
        // A query already before the '#' is joined with '&'; appData joins the query of the part after the last '#'.
        String sep=url.indexOf("?") !=-1 && url.indexOf("?") < url.indexOf("#") ? "&" : "?";
        // replace rewrites every occurrence of "/#", not only the first. A URL with no '#' skips
        // both rewrites.
        if (url.indexOf("/#") != -1) {
            url=url.replace("/#",sep+"dates="+datas+"/#");
        }else if(url.indexOf("#") !=-1){
            url=url.replace("#",sep+"dates="+datas+"#");
        }
        if(url.substring(url.lastIndexOf("#") + 1).indexOf("?") !=-1){
            try {
                url=url+"&appData="+URLEncoder.encode(Base64Util.encodeToString(appData.getBytes()),"UTF-8")+"&dates="+datas;
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }else {
            try {
                url=url+"?appData="+URLEncoder.encode(Base64Util.encodeToString(appData.getBytes()),"UTF-8")+"&dates="+datas;
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
        // A failure in initData is swallowed so that the page still loads.
        try {
            safeCoreListen.initData(appData,activity);
        }catch (Exception e){

        }
        webView.loadUrl(url);
    }


    public void isCacheSetting(boolean enabled) {
    }


    /**
     * Same as the four-argument variant, but also passes a title, which webActivity shows in its
     * title bar.
     */
    public void loadUrlLicenceNative(Activity activity, String appData, String url,String baseActivity,String title) {
        Intent intent = new Intent();
        Bundle bundle=new Bundle();
        bundle.putString("appData",appData);
        bundle.putString("acceptActivity",baseActivity);
        bundle.putString("url",url);
        bundle.putString("title",title);
        intent.putExtras(bundle);
        intent.setClass(activity, webActivity.class);
        activity.startActivity(intent);
    }
}
