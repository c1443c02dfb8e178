/*
 * Opens a licence H5 page through loadPage with a JSON payload built from the JS options. When the
 * host activity resumes, it reads an "acceptData" extra from the activity's intent and passes it
 * to the callback stored by beginLicence. beginLicence must run first, because acceptAction
 * returns early while no callback is stored.
 */
package com.example.uni_plugin;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.alibaba.fastjson.JSONObject;
import com.taobao.weex.annotation.JSMethod;
import com.taobao.weex.bridge.JSCallback;
import com.taobao.weex.common.WXModule;

import org.json.JSONException;

import ph.a.loadPage;

public class PluginModule extends WXModule {
    /**
     * Set by beginLicence and never cleared, so every later resume calls acceptAction with it
     * again.
     */
    private JSCallback callback;

    @JSMethod(uiThread = true)
    public void acceptAction() {
        // No callback has been registered yet (e.g. resume before beginLicence)
        if (callback == null) {
            return;
        }
        Intent data = ((Activity)mWXSDKInstance.getContext()).getIntent();
        Bundle bundle = data.getExtras();
        String acceptData = null;
        if (bundle != null) {
            acceptData = bundle.getString("acceptData");
        }
        // An absent or empty extra is reported as errorCode -1 instead of being parsed.
        if (acceptData == null || acceptData.equals("")) {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("errorCode", -1);
            callback.invoke(jsonObject);
        } else {
            // fastjson returns an Object of whatever JSON type the text holds; malformed text
            // throws a runtime exception out of this method.
            Object jsonObject = JSONObject.parse(acceptData);
            callback.invoke(jsonObject);
        }
    }

    @Override
    public void onActivityResume() {
        super.onActivityResume();
        // The resume after returning to this activity is what delivers the licence result to JS.
        acceptAction();
    }

    loadPage loadPages = new loadPage();

    @JSMethod(uiThread = true)
    public void beginLicence(com.alibaba.fastjson.JSONObject options, JSCallback callback) {
        this.callback = callback;
        // getString returns null for a missing key, and org.json put with a null value removes the
        // key, so the payload then omits businesstype or QRcode.
        String businesstype = options.getString("businesstype");
        String QRcode = options.getString("QRcode");
        org.json.JSONObject json = new org.json.JSONObject();
        // put declares a checked JSONException; it is only printed, and the payload keeps whatever
        // keys were added before it.
        try {
            json.put("syscode", "GJSY_LICENCE_100000");
            json.put("authcode", "YOUR_AUTH_CODE");
            json.put("App_id", "YOUR_APP_ID");
            json.put("version", "1.0");
            json.put("uniscid", "");
            json.put("isBar", "1");
            json.put("QRcode", QRcode);
            json.put("businesstype", businesstype);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String str = json.toString();

        String url = "https://zzapp.gjsy.gov.cn/H5/index.html#/others/licenceRouters" + "?authcode=" + "YOUR_AUTH_CODE" + "&syscode=" + "GJSY_LICENCE_100000" + "@sign=" + "";

        loadPages.loadUrlLicenceNative((Activity)mWXSDKInstance.getContext(), str, url, "io.dcloud.PandoraEntryActivity");
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only forwards to super; licence results reach JS through acceptAction on resume, not
        // here.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @JSMethod(uiThread = true)
    public void toLogin(com.alibaba.fastjson.JSONObject options, JSCallback callback){
    }
}
