/*
 * Holds a response header's business id, version, error code and error info as strings, with no
 * validation. The error code stays a String here, and nothing in this class parses it or links it
 * to ResultCode.
 */
package com.melvinix.securecore.bean;

public class ReturnHeader {
    String Buss_id;
    String Version;
    String ErrorCode;
    String ErrorInfo;

    public String getBuss_id() {
        return Buss_id;
    }

    public void setBuss_id(String buss_id) {
        Buss_id = buss_id;
    }

    public String getVersion() {
        return Version;
    }

    public void setVersion(String version) {
        Version = version;
    }

    public String getErrorCode() {
        return ErrorCode;
    }

    public void setErrorCode(String errorCode) {
        ErrorCode = errorCode;
    }

    public String getErrorInfo() {
        return ErrorInfo;
    }

    public void setErrorInfo(String errorInfo) {
        ErrorInfo = errorInfo;
    }

    @Override
    public String toString() {
        // Prints labelled pairs without quotes, unlike ReturnContent's toString. Null fields show
        // as null.
        return "Buss_id:"+this.Buss_id+" version:"+this.Version+
                " ErrorCode:"+this.ErrorCode+" ErrorInfo:"+this.ErrorInfo;
    }
}
