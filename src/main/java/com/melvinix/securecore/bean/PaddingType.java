/*
 * Maps the two padding modes to int codes and back, sending unknown codes to NoPadding. Implements
 * padding and unpadding to 16-byte blocks, where each pad byte holds the pad count.
 */
package com.melvinix.securecore.bean;

import java.util.Arrays;

public enum PaddingType {
    /**
     * 无填充
     */
    NoPadding(0),
    /**
     * PKCS5填充
     */
    PKCS5Padding(1);
    private int mType = 0;

    PaddingType(int type) {
        this.mType = type;
    }

    public final int value() {
        return mType;
    }

    @Override
    public final String toString() {
        // Returns the numeric code, for example "1" for PKCS5Padding.
        return mType + "";
    }

    public static PaddingType get(int value) {
        switch (value) {
            case 0:
                return NoPadding;
            case 1:
                return PKCS5Padding;
            default:
                return NoPadding;
        }
    }

    public static byte[] PKCS5Pad(byte[] in) {
        if (null == in)
            return null;
        // Always adds 1 to 16 bytes. A length of 20 becomes 32 with twelve bytes of 12. A length
        // of 16 becomes 32 with sixteen bytes of 16. An empty input becomes sixteen bytes of 16.
        int newSize = (in.length / 16 + 1) * 16;
        byte[] tmp = new byte[newSize];
        if (in.length > 0)
            System.arraycopy(in, 0, tmp, 0, in.length);
        byte num = (byte) (newSize - in.length);
        Arrays.fill(tmp, in.length, newSize, num);
        return tmp;
    }

    public static byte[] PKCS5Unpad(byte[] in) {
        byte[] dest = null;
        // Null, empty input and lengths that are not a multiple of 16 return null.
        if (null != in && !(in.length == 0) && ((in.length % 16) == 0)) {
            // The last byte is taken as the pad count, and a count outside 1..16 gives null. The
            // other pad bytes are not compared.
            byte limit = in[in.length - 1];
            if ((limit > 0) && (limit <= 16)) {
                dest = Arrays.copyOfRange(in, 0, (in.length - limit));
            }
        }
        return dest;
    }
}
