/*
 * Runs the plugin modules end to end inside a Robolectric test. Two loopback servers stand in for
 * the collaboration and CA services, and an activity plays the host. Each module is called in the
 * order a host would call it. The face plugin runs twice against the package manager before its
 * result arrives. The licence module opens a web page whose bridge message is forwarded back to
 * the host. The CAplug steps form a chain in which each uses what the previous one left in the
 * container. Answers are only printed; nothing is asserted.
 */
package example;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;

import com.alibaba.fastjson.JSONObject;
import com.example.uni_plugin.FaceCodePlugin;
import com.example.uni_plugin.PluginModule;
import com.melvinix.securecore.bean.HttpCode;
import com.ph.businessmodule.R;
import com.taobao.weex.WXSDKInstance;

import io.dcloud.PandoraEntryActivity;
import io.dcloud.feature.uniapp.AbsSDKInstance;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;

import java.util.Map;

import melvinix.com.github.lzyzsd.jsbridge.BridgeWebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import ph.a.CAplug;
import ph.a.webActivity;
import server.CaServer;
import server.CollaborationServer;

/**
 * The start: plays the uni-app host under Robolectric. It starts the server replacements on loopback,
 * points the code's settings at them, hands the modules the host's instance, calls their JS methods and
 * lifecycle as the host would, and calls CAplug as a host app does, printing what comes back.
 */
@RunWith(RobolectricTestRunner.class)
public class HostExample {

    @Test
    public void run() throws Exception {
        // Both servers must be up before any module call, because their URL and port are passed
        // into the CAplug calls below.
        CollaborationServer collab = CollaborationServer.start();
        CaServer ca = CaServer.start();
        new HttpCode().setHttp("http://");
        PandoraEntryActivity host = Robolectric.buildActivity(PandoraEntryActivity.class).setup().get();

        FaceCodePlugin face = new FaceCodePlugin();
        // The plugin reaches the host activity through this instance, so it must be set before
        // startExternalApp.
        face.mUniSDKInstance = new AbsSDKInstance(host);
        JSONObject options = new JSONObject();
        options.put("bizSeq", "20261215000001");
        UniJSCallback faceAnswer = r -> print("FaceCodePlugin answered", r);
        System.out.println("startExternalApp, identity app absent");
        // No matching package is installed yet, so this call prints the plugin's answer for a
        // missing app.
        face.startExternalApp(options, faceAnswer);
        PackageInfo identityApp = new PackageInfo();
        identityApp.packageName = "cn.cyberIdentity.certification";
        // Signature bytes made from plain text cannot match the expected signer, so the package
        // looks installed under a different key.
        identityApp.signatures = new Signature[] {new Signature("another signer".getBytes())};
        shadowOf(host.getPackageManager()).installPackage(identityApp);
        // Registering the activity lets an intent aimed at that component resolve.
        shadowOf(host.getPackageManager()).addActivityIfNotPresent(new ComponentName(
                "cn.cyberIdentity.certification", "cn.wh.project.view.v.authorization.WAuthActivity"));
        System.out.println("startExternalApp, identity app signed with another key");
        face.startExternalApp(options, faceAnswer);
        System.out.println("onActivityResult with the identity app's answer");
        Intent answer = new Intent().putExtra("resultCode", "0").putExtra("resultDesc", "认证成功")
                .putExtra("idCardAuthData", "ID-AUTH-DATA").putExtra("certPwdData", "CERT-PWD").putExtra("verifyData", "VERIFY");
        // -1 is Activity.RESULT_OK, and the extras carry the fields the plugin reads from the
        // identity app's answer.
        face.onActivityResult(1, -1, answer);

        PluginModule licence = new PluginModule();
        licence.mWXSDKInstance = new WXSDKInstance(host);
        JSONObject licenceOptions = new JSONObject();
        licenceOptions.put("businesstype", "1");
        licenceOptions.put("QRcode", "QR-123456");
        licence.beginLicence(licenceOptions, r -> print("beginLicence callback", r));
        // beginLicence starts the page through the host, so the shadow returns that intent, which
        // then builds the page itself.
        Intent opened = shadowOf(host).getNextStartedActivity();
        webActivity page = Robolectric.buildActivity(webActivity.class, opened).setup().get();
        BridgeWebView webView = page.findViewById(R.id.webView);
        System.out.println("webActivity loaded: " + webView.getUrl());
        // The bridge expects data as a string, so the inner JSON is encoded again by toJSONString
        // and arrives quoted inside the outer message.
        webView.handleMessageFromPage("{\"handlerName\":\"fromWeb\",\"callbackId\":\"cb1\",\"data\":"
                + JSONObject.toJSONString("{\"businesstype\":\"301\",\"errorCode\":\"0\",\"licence\":\"L-0001\"}") + "}");
        Intent forwarded = shadowOf(page).getNextStartedActivity();
        System.out.println("forwarded to " + forwarded.getComponent().getClassName());
        // The forwarded intent becomes the host's current intent before the resume callback runs,
        // as if the host had been relaunched with it.
        host.setIntent(forwarded);
        licence.onActivityResume();

        CAplug caPlug = new CAplug();
        String ip = "127.0.0.1";
        int port = collab.port();
        Map<String, String> p10 = caPlug.getP10(host, ca.url(), ip, port, "ExampleApp", "12345678", "container1",
                "张三", "CN", "Beijing", "Beijing", "zhangsan@example.com", "1", "10");
        print("getP10", p10);
        // The CA signs the request from getP10, and importCertSign stores the issued certificate
        // in container1. Signing, export and delete all depend on that order.
        String cert = ca.issueCert(p10.get("certP10"));
        print("importCertSign", caPlug.importCertSign(host, cert, ip, port, "ExampleApp", "container1"));
        print("getSignValueP7", caPlug.getSignValueP7(host, ca.url(), ip, port, "ExampleApp", "12345678", "container1",
                "1", "hello"));
        print("exportCert", caPlug.exportCert(host, ip, port, "ExampleApp", "container1", "123456"));
        print("deleteCert", caPlug.deleteCert(host, "ExampleApp", "container1"));
        ca.stop();
        collab.stop();
    }

    private static void print(String step, Object result) {
        System.out.println(step + ": " + result);
    }
}
