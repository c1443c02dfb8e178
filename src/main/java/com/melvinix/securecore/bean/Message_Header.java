/*
 * Plain string holder for a message header with version, business id, auth code and app id. These
 * names match HttpCode's static settings, but nothing here copies values from it.
 */
package com.melvinix.securecore.bean;

public class Message_Header {

    String version;
    String buss_id;
    String Auth_Code;
    String App_id;

    public String getBuss_id() {
        return buss_id;
    }

    public void setBuss_id(String buss_id) {
        this.buss_id = buss_id;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getApp_id() {
        return App_id;
    }

    public void setApp_id(String app_id) {
        App_id = app_id;
    }

    public String getAuth_Code() {
        return Auth_Code;
    }

    public void setAuth_Code(String auth_Code) {
        Auth_Code = auth_Code;
    }
}
