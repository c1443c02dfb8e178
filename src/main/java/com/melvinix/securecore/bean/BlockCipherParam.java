/*
 * Carries the IV for block cipher calls, and setIV stores the caller's array itself.
 */
package com.melvinix.securecore.bean;

/**
 * 分组密码参数
 */
public class BlockCipherParam {
    /**
     * 初始向量，CBC 模式使用；ECB 模式不使用
     */
    byte[] mIV;

    public byte[] getIV() {
        return mIV;
    }

    public void setIV(byte[] iv) {
        mIV = iv;
    }
}
