/*
 * Holds six string fields of a response body: ID, pubKey, R, S2, S3 and PIN_ID. They are set and
 * read through matching getters and setters with no validation or conversion, so a field that is
 * never set stays null.
 */
package com.melvinix.securecore.bean;

public class ReturnContent {

    String ID;
    String pubKey;
    String R;
    String S2;
    String S3;
    String PIN_ID;

    public String getPIN_ID() {
        return PIN_ID;
    }

    public void setPIN_ID(String PIN_ID) {
        this.PIN_ID = PIN_ID;
    }

    public String getID() {
        return ID;
    }

    public void setID(String ID) {
        this.ID = ID;
    }

    public String getPubKey() {
        return pubKey;
    }

    public void setPubKey(String pubKey) {
        this.pubKey = pubKey;
    }

    public String getR() {
        return R;
    }

    public void setR(String r) {
        R = r;
    }

    public String getS2() {
        return S2;
    }

    public void setS2(String s2) {
        S2 = s2;
    }

    public String getS3() {
        return S3;
    }

    public void setS3(String s3) {
        S3 = s3;
    }

    @Override
    public String toString() {
        // Wraps each field in single quotes. An unset field prints as the word null, because
        // string concatenation renders a null reference that way.
        return "ReturnContent{" +
                "ID='" + ID + '\'' +
                ", pubKey='" + pubKey + '\'' +
                ", R='" + R + '\'' +
                ", S2='" + S2 + '\'' +
                ", S3='" + S3 + '\'' +
                ", PIN_ID='" + PIN_ID + '\'' +
                '}';
    }
}
