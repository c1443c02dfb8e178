/*
 * Exercises FaceCodePlugin and PluginModule the way a uni-app host calls them, under Robolectric
 * with a PandoraEntryActivity as host. Every JS callback is replies::add, so replies records the
 * answers in arrival order, and each assertion picks an answer by counting how many replies the
 * earlier calls produced. The face-code tests fake the identity app through the shadow package
 * manager. The licence test follows a request from beginLicence into webActivity, through the page
 * bridge, and back to the host as its new intent read on resume.
 */
package com.example.uni_plugin;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;

import com.alibaba.fastjson.JSONObject;
import com.taobao.weex.WXSDKInstance;

import io.dcloud.PandoraEntryActivity;
import io.dcloud.feature.uniapp.AbsSDKInstance;
import melvinix.com.github.lzyzsd.jsbridge.BridgeWebView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import ph.a.webActivity;

/** Jobs 1-2: the uni-app modules FaceCodePlugin and PluginModule as the host calls them. */
@RunWith(RobolectricTestRunner.class)
public class HostModulesTest {
    /**
     * Package under which installIdApp registers the fake identity app.
     */
    private static final String IDAPP = "cn.cyberIdentity.certification";

    /**
     * JUnit makes a new test instance per method, so each test gets its own set-up host activity
     * and empty reply list.
     */
    private final Activity host = Robolectric.buildActivity(PandoraEntryActivity.class).setup().get();
    /**
     * Answers collected from the modules' JS callbacks, in arrival order.
     */
    private final List<Object> replies = new ArrayList<>();

    /**
     * The plugin reaches the host activity through mUniSDKInstance, so it must be set before any
     * call.
     */
    private FaceCodePlugin facePlugin() {
        FaceCodePlugin f = new FaceCodePlugin();
        f.mUniSDKInstance = new AbsSDKInstance(host);
        return f;
    }

    /**
     * Reads the arguments as key, value pairs. For example, opts("bizSeq", "B1") gives
     * {"bizSeq":"B1"}, and an odd count throws ArrayIndexOutOfBoundsException.
     */
    private static JSONObject opts(String... kv) {
        JSONObject o = new JSONObject();
        for (int i = 0; i < kv.length; i += 2) o.put(kv[i], kv[i + 1]);
        return o;
    }

    /**
     * Registers a package with one activity and a single signature built from cert, so the plugin
     * finds the app but checks its signature against these bytes.
     */
    private void installIdApp(byte[] cert) {
        PackageInfo p = new PackageInfo();
        p.packageName = IDAPP;
        p.applicationInfo = new ApplicationInfo();
        p.applicationInfo.packageName = IDAPP;
        ActivityInfo a = new ActivityInfo();
        a.packageName = IDAPP;
        a.name = "cn.wh.project.view.v.authorization.WAuthActivity";
        a.applicationInfo = p.applicationInfo;
        p.activities = new ActivityInfo[] {a};
        // Any cert bytes other than those the plugin accepts make the signature check fail, as the
        // bytes 1, 2, 3, 4 do below.
        p.signatures = new Signature[] {new Signature(cert)};
        shadowOf(host.getPackageManager()).installPackage(p);
    }

    private String desc(int i) {
        return ((JSONObject) replies.get(i)).getString("resultDesc");
    }

    @Test
    public void faceCodeLaunchIsRefusedWhenAppMissingOrSignedByOthers() {
        FaceCodePlugin f = facePlugin();
        f.startExternalApp(opts("bizSeq", "B1"), replies::add);
        // With nothing installed, the plugin replies at once with a description rather than
        // starting anything.
        assertEquals("未安装国家网络身份认证APP，请先安装", desc(0));
        installIdApp(new byte[] {1, 2, 3, 4});
        f.startExternalApp(opts("bizSeq", "B2"), replies::add);
        assertEquals("-1", ((JSONObject) replies.get(1)).getString("resultCode"));
        assertTrue(desc(1).startsWith("签名验证失败"));
        // A refused launch, whether the app is missing or wrongly signed, must not start any
        // activity.
        assertNull(shadowOf(host).getNextStartedActivity());
    }

    @Test
    public void faceCodeResultGoesToCallbackOnce() {
        FaceCodePlugin f = facePlugin();
        f.startExternalApp(opts("bizSeq", "B1"), replies::add);
        // No app is installed here, so the start call already replied once. A size still at 1
        // shows that request code 2 added nothing.
        f.onActivityResult(2, Activity.RESULT_OK, new Intent());
        assertEquals(1, replies.size());

        Intent data = new Intent().putExtra("resultCode", "0").putExtra("resultDesc", "ok")
                .putExtra("idCardAuthData", "ID").putExtra("certPwdData", "PW").putExtra("verifyData", "V");
        f.onActivityResult(1, Activity.RESULT_OK, data);
        JSONObject r = (JSONObject) replies.get(1);
        assertEquals("0", r.getString("resultCode"));
        assertEquals("ok", r.getString("resultDesc"));
        assertEquals("ID", r.getString("idCardAuthData"));
        assertEquals("PW", r.getString("certPwdData"));
        assertEquals("V", r.getString("verifyData"));
        // A second result with the same data adds no reply, so the stored callback fires only once
        // per start.
        f.onActivityResult(1, Activity.RESULT_OK, data);
        assertEquals(2, replies.size());

        f.startExternalApp(opts("bizSeq", "B2"), replies::add);
        // A cancelled result with null data still answers, with a description instead of identity
        // fields. It lands at index 3 because the second start added index 2.
        f.onActivityResult(1, Activity.RESULT_CANCELED, null);
        assertEquals("未获取到身份信息", desc(3));
        assertEquals(4, replies.size());
    }

    @Test
    public void licenceAnswerFromPageReachesJsCallback() {
        PluginModule m = new PluginModule();
        m.mWXSDKInstance = new WXSDKInstance(host);
        // beginLicence should open webActivity with the page URL and an appData JSON that carries
        // the caller's fields plus a fixed syscode.
        m.beginLicence(opts("businesstype", "B", "QRcode", "Q"), replies::add);
        Intent open = shadowOf(host).getNextStartedActivity();
        assertEquals(webActivity.class.getName(), open.getComponent().getClassName());
        assertTrue(open.getStringExtra("url").startsWith("https://zzapp.gjsy.gov.cn/H5/index.html#/others/licenceRouters?"));
        JSONObject app = JSONObject.parseObject(open.getStringExtra("appData"));
        assertEquals("Q", app.getString("QRcode"));
        assertEquals("B", app.getString("businesstype"));
        assertEquals("GJSY_LICENCE_100000", app.getString("syscode"));

        webActivity page = Robolectric.buildActivity(webActivity.class, open).setup().get();
        BridgeWebView v = page.findViewById(com.ph.businessmodule.R.id.webView);
        // Feeds the bridge a raw page message for handler "fromWeb" whose data is an escaped JSON
        // string. businesstype "300" is not "203", so WebBridge forwards it to the listener.
        v.handleMessageFromPage("{\"handlerName\":\"fromWeb\",\"data\":\"{\\\"businesstype\\\":\\\"300\\\",\\\"n\\\":7}\"}");
        // Runs the posted bridge work so that the handler and the listener have acted before the
        // started activity is checked.
        ShadowLooper.idleMainLooper();
        Intent answer = shadowOf(page).getNextStartedActivity();
        assertEquals(PandoraEntryActivity.class.getName(), answer.getComponent().getClassName());

        // The answer intent becomes the host's intent, and onActivityResume reads it and passes
        // its payload, here n = 7, to the stored callback.
        host.setIntent(answer);
        m.onActivityResume();
        assertEquals(7, ((JSONObject) replies.get(0)).getIntValue("n"));
        // Resuming with an intent that carries no answer gives the callback an errorCode of -1
        // instead.
        host.setIntent(new Intent());
        m.onActivityResume();
        assertEquals(-1, ((JSONObject) replies.get(1)).getIntValue("errorCode"));
    }

    @Test
    public void acceptActionBeforeBeginLicenceIsSilent() {
        PluginModule m = new PluginModule();
        m.mWXSDKInstance = new WXSDKInstance(host);
        // With no beginLicence before it there is no stored callback, so acceptAction must reply
        // to nobody.
        m.acceptAction();
        assertTrue(replies.isEmpty());
    }
}
