/*
 * Starts an external authorization activity when the JS side calls startExternalApp and reports
 * the outcome through the stored JS callback. startExternalApp saves the callback and builds an
 * explicit intent with getIntent. It checks that the target resolves and that checkSignature
 * accepts the installed package's signing certificates, then starts it for a result.
 * onActivityResult copies the returned extras into JSON, invokes the callback and clears it. Each
 * failure path instead invokes the callback at once with resultCode "-1".
 */
package com.example.uni_plugin;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;

import com.alibaba.fastjson.JSONObject;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

import java.security.MessageDigest;

public class FaceCodePlugin extends UniModule {

    private static final int REQUEST_CODE_EXTERNAL_APP = 1;
    /**
     * Shared by startExternalApp and onActivityResult; only the most recent caller is kept, so a
     * second start before a result replaces the first callback.
     */
    private UniJSCallback jsCallback;

    @UniJSMethod(uiThread = true)
    public void startExternalApp(JSONObject options, UniJSCallback callback) {
        jsCallback = callback;
        String bizSeq = options.getString("bizSeq");
        Activity activity = (Activity) mUniSDKInstance.getContext();
        Intent intent = getIntent(bizSeq, activity);
        // A null resolve means no installed activity matches the explicit component, so the
        // not-installed error is sent without attempting a launch.
        if (activity.getPackageManager().resolveActivity(intent, 0) != null) {
            // The signature is checked before launching, so the extras built in getIntent go out
            // only when the package's certificate digest matches.
            boolean isValid = checkSignature(activity);
            if (!isValid) {
                JSONObject result = new JSONObject();
                result.put("resultCode", "-1");
                result.put("resultDesc", "签名验证失败，请检查安装的国家网络身份认证APP是否从合法渠道安装");
                jsCallback.invoke(result);
                return;
            }
            try {
                activity.startActivityForResult(intent, REQUEST_CODE_EXTERNAL_APP);
            } catch (Exception e) {
                JSONObject result = new JSONObject();
                result.put("resultCode", "-1");
                result.put("resultDesc", "未安装国家网络身份认证APP，请先安装");
                jsCallback.invoke(result);
            }
        } else {
            JSONObject result = new JSONObject();
            result.put("resultCode", "-1");
            result.put("resultDesc", "未安装国家网络身份认证APP，请先安装");
            jsCallback.invoke(result);
        }
    }

    /**
     * The explicit component means only that package's activity receives these extras; bizSeq
     * passes through unchanged and packageName carries the calling app's own package.
     */
    private static Intent getIntent(String bizSeq, Activity activity) {
        Intent intent = new Intent();
        ComponentName componentName = new ComponentName(
                "cn.cyberIdentity.certification",
                "cn.wh.project.view.v.authorization.WAuthActivity");
        intent.setComponent(componentName);

        intent.putExtra("orgID", "YOUR_ORG_ID");
        intent.putExtra("appID", "YOUR_APP_ID");
        intent.putExtra("bizSeq", bizSeq);
        intent.putExtra("type", "1");
        intent.putExtra("packageName", activity.getPackageName());
        return intent;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results for other request codes are ignored, and a null jsCallback means no call is
        // waiting.
        if (requestCode == REQUEST_CODE_EXTERNAL_APP && jsCallback != null) {
            JSONObject result = new JSONObject();
            // When the target returns no intent, a fixed error is reported instead; any missing
            // extra on a returned intent becomes a null value.
            if (data != null) {
                result.put("resultCode", data.getStringExtra("resultCode"));
                result.put("resultDesc", data.getStringExtra("resultDesc"));
                result.put("idCardAuthData", data.getStringExtra("idCardAuthData"));
                result.put("certPwdData", data.getStringExtra("certPwdData"));
                result.put("verifyData", data.getStringExtra("verifyData"));
            } else {
                result.put("resultCode", "-1");
                result.put("resultDesc", "未获取到身份信息");
            }
            jsCallback.invoke(result);
            // Cleared so that a later result cannot invoke a callback that was already used.
            jsCallback = null;
        }
    }

    /**
     * Feeds every signing certificate, in array order, into one SHA-1 digest ("SHA" selects SHA-1)
     * and compares its lowercase hex with a fixed fingerprint. Any exception, such as
     * NameNotFoundException when the package is absent, yields false.
     */
    private static boolean checkSignature(Activity activity) {
        try {
            PackageInfo packageInfo = activity.getPackageManager().getPackageInfo("cn.cyberIdentity.certification", PackageManager.GET_SIGNATURES);
            //SHA1 签名指纹
            MessageDigest sha = MessageDigest.getInstance("SHA");
            Signature[] signatures = packageInfo.signatures;
            for (Signature sig : signatures) {
                sha.update(sig.toByteArray());
            }
            String sha1String = toHex(sha.digest());
            return "76db302749c810ef6c1788295259a43da8ecaac6".equals(sha1String);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Writes each byte as two lowercase hex digits; "%02x" prints a negative byte unsigned, so
     * (byte)-1 gives "ff" and a 20-byte SHA-1 digest gives 40 characters.
     */
    private static String toHex(byte[] bytes) {
        StringBuilder ret = new StringBuilder();
        for (byte b : bytes) {
            ret.append(String.format("%02x", b));
        }
        return ret.toString();
    }
}
