/*
 * Holds the private scalar d as raw bytes and prints it as hex. The setter keeps the caller's
 * array itself, so later changes to that array show through.
 */
package com.melvinix.securecore.bean;

import com.melvinix.securecore.utils.HextoString;

/**
 * ECC私钥结构体
 */
public class ECCPrivateKeyBlob {
    /**
     * 私钥 d（32字节）；未设置时为空数组，toString 为空串
     */
    byte[] mDCoordinate = new byte[0];

    public byte[] getDCoordinate() {
        return mDCoordinate;
    }

    public void setDCoordinate(byte[] dCoordinate) {
        mDCoordinate = dCoordinate;
    }

    /*
     * 功能：获取ECC私钥的16进制字符串
     * @return 16进制字符串
     */
    @Override
    public String toString() {
        return HextoString.bytes2string(mDCoordinate);
    }
}
