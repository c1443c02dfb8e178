/*
 * Plain string holder for the parameters of a remote-authentication request. It covers several
 * PINs, a PIN id and type, a certificate id, hash and asymmetric algorithm names, a phone code,
 * input data, and Q1 and P1. No value is checked or derived, and every field starts as null. The
 * fields are package-private, so code in this package can read them without the accessors.
 */
package com.melvinix.securecore.bean;

/**
 * 第三方远程认证报文体内容
 */
public class Message_Content {

    String AdminPIN;    // 安全管理员PIN码
    /**
     * PIN is separate from UserPIN and AdminPIN: getPIN and getUserPIN return different fields.
     */
    String PIN;

    public String getPIN_ID() {
        return PIN_ID;
    }

    public void setPIN_ID(String PIN_ID) {
        this.PIN_ID = PIN_ID;
    }

    /**
     * This field is declared after its accessors, which Java allows. Its value is whatever
     * setPIN_ID stored.
     */
    String PIN_ID;
    String PinType;    // 当前PIN码类型


    public String getPinType() {
        return PinType;
    }

    public void setPinType(String PinType) {
        this.PinType = PinType;
    }

    public String getAdminPIN() {
        return AdminPIN;
    }

    public void setAdminPIN(String adminPIN) {
        AdminPIN = adminPIN;
    }

    public String getUserPIN() {
        return UserPIN;
    }

    public void setUserPIN(String userPIN) {
        UserPIN = userPIN;
    }

    public String getNewPIN() {
        return NewPIN;
    }

    public void setNewPIN(String newPIN) {
        NewPIN = newPIN;
    }

    public String getOldPIN() {
        return OldPIN;
    }

    public void setOldPIN(String oldPIN) {
        OldPIN = oldPIN;
    }

    String UserPIN;   // 用户卡PIN码
    /**
     * NewPIN and OldPIN travel together as the pair for a password change.
     */
    String NewPIN;//修改登录密码参数
    String OldPIN;//修改登录密码参数
    String ID;    //证书id
    String HashAlgo;//HASH 算法
    String AsyAlgo;//加密算法
    String Q1;
    String PhoneCode;//手机码
    /**
     * Holds the data to sign or encrypt as a string, in whatever form the caller supplies.
     */
    String IndataData;//签名(加密)数据
    String P1;

    public String getP1() {
        return P1;
    }

    public void setP1(String p1) {
        P1 = p1;
    }

    public String getQ1() {
        return Q1;
    }

    public void setQ1(String q1) {
        Q1 = q1;
    }

    public String getHashAlgo() {
        return HashAlgo;
    }

    public void setHashAlgo(String hashAlgo) {
        HashAlgo = hashAlgo;
    }

    public String getAsyAlgo() {
        return AsyAlgo;
    }

    public void setAsyAlgo(String asyAlgo) {
        AsyAlgo = asyAlgo;
    }

    public String getID() {
        return ID;
    }

    public void setID(String ID) {
        this.ID = ID;
    }

    public String getPIN() {
        return PIN;
    }

    public void setPIN(String PIN) {
        this.PIN = PIN;
    }

    public String getPhoneCode() {
        return PhoneCode;
    }

    public void setPhoneCode(String phoneCode) {
        this.PhoneCode = phoneCode;
    }

    public String getIndataData() {
        return IndataData;
    }

    public void setIndataData(String indataData) {
        IndataData = indataData;
    }
}
