/*
 * Holds one signature as raw bytes, exposed only through toString. The basic java.util.Base64
 * encoder used there never adds line breaks, unlike the MIME encoder in BASE64Encoder.
 */
package com.melvinix.securecore.bean;

import java.util.Base64;

/**
 * RSA签名结构体
 */
public class RSASignatureBlob {
    /**
     * 签名值（Signature.sign() 的原始输出）
     */
    byte[] mSign;

    public void setSign(byte[] sign) {
        mSign = sign;
    }

    /*
     * 功能：获取签名值的Base64字符串（无换行），作为 signValue 交给CA服务
     * @return Base64字符串，未签名时为空串
     */
    @Override
    public String toString() {
        if (mSign == null) {
            return "";
        }
        return Base64.getEncoder().encodeToString(mSign);
    }
}
