/*
 * Holds three byte arrays for an RSA public key: mCoordinate, eCoordinate and publicX509. Each is
 * set and returned by reference, with no conversion between them.
 */
package com.melvinix.securecore.bean;

/**
 * RSA公钥结构体
 */
public class RSAPublicKeyBlob {
    byte[] mCoordinate;
    byte[] eCoordinate;
    byte[] publicX509;

    public byte[] getPublicX509() {
        return publicX509;
    }

    public void setPublicX509(byte[] publicX509) {
        this.publicX509 = publicX509;
    }

    public byte[] getmCoordinate() {
        return mCoordinate;
    }

    public void setmCoordinate(byte[] mCoordinate) {
        this.mCoordinate = mCoordinate;
    }

    public byte[] geteCoordinate() {
        return eCoordinate;
    }

    public void seteCoordinate(byte[] eCoordinate) {
        this.eCoordinate = eCoordinate;
    }
}
