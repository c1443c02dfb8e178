/*
 * Names the algorithm identifiers used by the session and container code. Each constant carries
 * its numeric identifier, read through value().
 */
package com.melvinix.securecore.bean;

/**
 * 密码算法标识（GM/T 0006 密码应用标识规范）
 * name() is the constant's name: ISessionKeyimp compares it as text ("SGD_SM4_ECB", "SGD_SM4_CBC").
 */
public enum Algorithm {
    /**
     * SM2 椭圆曲线签名算法
     */
    SGD_SM2_1(0x00020200),
    /**
     * SM3 杂凑算法
     */
    SGD_SM3(0x00000001),
    /**
     * SM4 ECB 加密模式
     */
    SGD_SM4_ECB(0x00000401),
    /**
     * SM4 CBC 加密模式
     */
    SGD_SM4_CBC(0x00000402);

    /**
     * Set only by the constructor, so each constant's identifier never changes.
     */
    private int mValue = 0;

    Algorithm(int value) {
        this.mValue = value;
    }

    /**
     * @return 算法标识值
     */
    public final int value() {
        return mValue;
    }
}
