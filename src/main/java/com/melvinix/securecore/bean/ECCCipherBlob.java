/*
 * Holds an SM2 ciphertext split into point coordinates, cipher body and hash, and converts between
 * that split form and one flat byte array. setByteArray and toByteArray form a round trip. A split
 * array is rebuilt byte for byte. An array that does not match the split format is kept whole and
 * comes back unchanged.
 */
package com.melvinix.securecore.bean;

/**
 * ECC密文结构体
 * 密文字节格式：04 || X(32) || Y(32) || C(密文) || HASH(32)，即 C1 || C2 || C3。
 */
public class ECCCipherBlob {
    byte[] mXCoordinate;
    byte[] mYCoordinate;
    byte[] mHash;
    byte[] mCipher;

    public void setXCoordinate(byte[] xCoordinate) {
        mXCoordinate = xCoordinate;
    }

    public void setYCoordinate(byte[] yCoordinate) {
        mYCoordinate = yCoordinate;
    }

    public void setHash(byte[] hash) {
        mHash = hash;
    }

    public void setCipher(byte[] cipher) {
        mCipher = cipher;
    }

    public byte[] getXCoordinate() {
        return mXCoordinate;
    }

    public byte[] getYCoordinate() {
        return mYCoordinate;
    }

    public byte[] getHash() {
        return mHash;
    }

    public byte[] getCipher() {
        return mCipher;
    }

    /*
     * 功能：按 04 || X || Y || C || HASH 输出密文
     * 只设置了密文（X、Y、HASH都未设置）时，密文本身已是完整的 04XYCH 密文
     * （KeyFormatUtils.parseEncObject 的用法），原样返回。
     * @return 密文字节
     */
    public byte[] toByteArray() {
        if (mXCoordinate == null && mYCoordinate == null && mHash == null) {
            return mCipher;
        }
        // Missing parts count as empty. If only some of X, Y and hash are set, the output is 04
        // followed by the parts present, not a fixed-width layout.
        byte[] x = mXCoordinate == null ? new byte[0] : mXCoordinate;
        byte[] y = mYCoordinate == null ? new byte[0] : mYCoordinate;
        byte[] c = mCipher == null ? new byte[0] : mCipher;
        byte[] h = mHash == null ? new byte[0] : mHash;
        byte[] out = new byte[1 + x.length + y.length + c.length + h.length];
        int pos = 0;
        out[pos++] = 0x04;
        System.arraycopy(x, 0, out, pos, x.length);
        pos += x.length;
        System.arraycopy(y, 0, out, pos, y.length);
        pos += y.length;
        System.arraycopy(c, 0, out, pos, c.length);
        pos += c.length;
        System.arraycopy(h, 0, out, pos, h.length);
        return out;
    }

    /*
     * 功能：读取 04 || X || Y || C || HASH 格式的密文
     * 不是该格式（不以04开头或短于97字节）时整体作为密文保存，toByteArray 原样返回。
     */
    public void setByteArray(byte[] data) {
        // 97 is the 04 byte plus 32 bytes each for X, Y and hash. A 113-byte input therefore gives
        // a 16-byte cipher at offsets 65 to 80 and the hash at 81 to 112. Exactly 97 bytes gives
        // an empty cipher.
        if (data != null && data.length >= 97 && data[0] == 0x04) {
            int cipherLen = data.length - 97;
            mXCoordinate = new byte[32];
            mYCoordinate = new byte[32];
            mCipher = new byte[cipherLen];
            mHash = new byte[32];
            System.arraycopy(data, 1, mXCoordinate, 0, 32);
            System.arraycopy(data, 33, mYCoordinate, 0, 32);
            System.arraycopy(data, 65, mCipher, 0, cipherLen);
            System.arraycopy(data, 65 + cipherLen, mHash, 0, 32);
        } else {
            mXCoordinate = null;
            mYCoordinate = null;
            mHash = null;
            // Clearing the other fields sends toByteArray down its unchanged path for this data.
            mCipher = data;
        }
    }
}
