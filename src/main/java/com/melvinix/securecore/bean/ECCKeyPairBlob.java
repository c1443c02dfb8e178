/*
 * Pairs a public key object that always exists with a private key array that starts null and is
 * stored as given.
 */
package com.melvinix.securecore.bean;

/**
 * ECC密钥对结构体
 */
public class ECCKeyPairBlob {
    /**
     * 公钥结构体在新对象上即存在，调用方直接设置其X、Y分量
     */
    ECCPublicKeyBlob mPublicKey = new ECCPublicKeyBlob();
    /**
     * 私钥 d
     */
    byte[] mPrivateKey;

    public ECCPublicKeyBlob getPublicKey() {
        return mPublicKey;
    }

    public void setPrivateKey(byte[] privateKey) {
        mPrivateKey = privateKey;
    }
}
