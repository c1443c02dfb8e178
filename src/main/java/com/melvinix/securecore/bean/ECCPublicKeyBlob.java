/*
 * Holds an elliptic-curve public key as separate X and Y byte arrays, filled through the setters
 * or by splitting one raw point with readFromByteArray, and printed as the hex of X followed by Y.
 * The arrays are stored and returned by reference, so callers share them with this object.
 */
package com.melvinix.securecore.bean;

import android.os.Parcel;

import com.melvinix.securecore.utils.HextoString;

import java.util.Arrays;

/**
 * ECC公钥结构体
 */
public class ECCPublicKeyBlob {
    byte[] mXCoordinate;
    byte[] mYCoordinate;

    public static boolean isValid(ECCPublicKeyBlob key) {
        return false;
    }

    public void setXCoordinate(byte[] xCoordinate) {
        mXCoordinate = xCoordinate;
    }

    public void setYCoordinate(byte[] yCoordinate) {
        mYCoordinate = yCoordinate;
    }

    /*
     * 功能：获取公钥X分量byte[]
     * @return X分量
     */
    public byte[] getXCoordinate() {
        return mXCoordinate;
    }

    /*
     * 功能：获取公钥Y分量byte[]
     * @return Y分量
     */
    public byte[] getYCoordinate() {
        return mYCoordinate;
    }
    /*
     * 功能：读取X和Y公钥分量
     * @return true or false
     */
    public final boolean readFromByteArray(byte[] key) {
        if (null == key)
            return false;
        // 65字节时首字节须为0x04（未压缩点标志）
        if (key.length == 65 && key[0] != 0x04) {
            return false;
        }
        // An odd length drops the first byte and the rest splits in half. For 65 bytes, start is 1
        // and half is 33, so X is bytes 1–32 and Y is bytes 33–64. For 64 bytes the split is at
        // 32. An empty array gives two empty coordinates and true.
        int start = key.length % 2;
        int half = start + key.length / 2;
        mXCoordinate = Arrays.copyOfRange(key, start, half);
        mYCoordinate = Arrays.copyOfRange(key, half, key.length);
        return true;
    }

    /*
     * 功能：获取ECC公钥的16进制字符串
     * @return 16进制字符串
     */
    @Override
    public String toString() {
        return HextoString.bytes2string(mXCoordinate)
                + HextoString.bytes2string(mYCoordinate);
    }

    public void writeToParcel(Parcel dest, int flags) {
    }

    public void readFromParcel(Parcel in) {
    }
}
