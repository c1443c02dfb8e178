/*
 * Keeps process-wide settings for a third-party service: version, business id, auth code, app id,
 * a request path and scheme prefixes. Every value lives in a static field. The getters are static,
 * but the setters are instance methods that write those same static fields, so a set through any
 * instance changes what every caller reads.
 */
package com.melvinix.securecore.bean;

/**
 * 第三方业务接入服务号码与通讯地址
 */
public class HttpCode {

    private static  String version = "1";
    private static String Buss_id = "";
    private static String Auth_Code = "YOUR_AUTH_CODE";
    private static String App_id = "YOUR_APP_ID";
    private static String HttpURL = "/UnionKeyService/appLicApply/Android/getAllMobileLic.do";
    private static String Http = "https://";
    private static String Https = "https://";

    public static String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        HttpCode.version = version;
    }

    public static String getBuss_id() {
        return Buss_id;
    }

    public void setBuss_id(String buss_id) {
        Buss_id = buss_id;
    }

    public static String getAuth_Code() {
        return Auth_Code;
    }

    public void setAuth_Code(String auth_Code) {
        Auth_Code = auth_Code;
    }

    public static String getApp_id() {
        return App_id;
    }

    public void setApp_id(String app_id) {
        App_id = app_id;
    }

    public static String getHttpURL() {
        return HttpURL;
    }

    public void setHttpURL(String httpURL) {
        HttpURL = httpURL;
    }

    public static String getHttp() {
        return Http;
    }

    public void setHttp(String http) {
        Http = http;
    }
}
