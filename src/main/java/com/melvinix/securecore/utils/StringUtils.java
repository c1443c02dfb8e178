/*
 * Static helpers that convert between byte arrays and hex text, plus a random hex string
 * generator. The two encoders differ: bytesToHexString outputs lowercase and turns null into "",
 * while bytes2HexString outputs uppercase and returns null for null. hexStringToBytes accepts
 * either case.
 */
package com.melvinix.securecore.utils;

import java.util.Locale;

public final class StringUtils {

    private static final String TAG = "StringUtils";

    /**
     * 将byte数组中从index到show之间的部分转换成16进制字符串
     */
    public static String bytesToHexString(byte[] src,int index,int show) {
        StringBuilder stringBuilder = new StringBuilder("");
        if (src == null) {
            return "";
        }
        // show is an exclusive end index clamped to src.length, not a count. With index 2 and show
        // 5 on a 10-byte array, bytes 2–4 give 6 chars; an index at or past the end gives "".
        int length = Math.min(show, src.length);
        for (int i = index; i < length; i++) {
            int v = src[i] & 0xFF;
            String hv = Integer.toHexString(v);
            if (hv.length() < 2) {
                stringBuilder.append(0);
            }
            stringBuilder.append(hv.toLowerCase());
        }
        return stringBuilder.toString();
    }


    /**
     * 将byte数组转换成一个字符串
     */
    public static String bytesToHexString(byte[] src) {
        if (src == null) {
            return "";
        }
        return bytesToHexString(src,0,src.length);
    }

    /**
     * 把16进制字符串转换为byte数组
     */
    public static byte[] hexStringToBytes(String hexString) {

        // Null or odd-length input returns null instead of throwing.
        if (hexString == null || hexString.length() % 2 != 0) {
            return null;
        }
        hexString = hexString.toUpperCase();
        int length = hexString.length() / 2;
        byte[] result = new byte[length];
        char[] hexChars = hexString.toCharArray();

        for (int i = 0; i < length; i++) {
            int pos = i * 2;
            result[i] = (byte) (charToByte(hexChars[pos]) << 4 | charToByte(hexChars[pos + 1]));
        }
        return result;
    }

    /**
     * 将16进制字符转换为对应的数值
     */
    private static byte charToByte(char c) {
        // A character outside 0–9/A–F gives -1 from indexOf and is not rejected. Its bits leak
        // into the result, so "G0" becomes 0xF0.
        return (byte) "0123456789ABCDEF".indexOf(c);
    }

    /**
     * 字节转换为16进制字符串
     */
    public static String bytes2HexString(byte[] src) {
        int temp;
        if (src == null) {
            return null;
        }
        StringBuffer stringBuffer = new StringBuffer("");
        for (int i = 0; i < src.length; i++) {
            temp = src[i] & 0xFF;
            // Pads single-digit values so that every byte takes two chars, for example 0x0A gives
            // "0A".
            if (temp <= 0x0F) {//<=15
                stringBuffer.append("0");
            }
            stringBuffer.append(Integer.toHexString(temp));
        }
        return stringBuffer.toString().toUpperCase(Locale.ENGLISH);
    }


    /**
     * Joins 100 fragments, each the hex of a value 0–99 with multiples of 3 forced to 0, giving
     * 100–200 chars. If the text exceeds 128 chars, its first length chars are returned; otherwise
     * it recurses and tries again. A length up to 129 always fits, while a larger one may throw
     * StringIndexOutOfBoundsException.
     */
    public static String GenerateRandom(int length) {
        String randomString = "";
        for (int i = 0; i < 100; i++) {
            int randomValue = (int) (Math.random() * 100);
            if (randomValue % 3 == 0) {
                randomValue = 0;
            }
            randomString += Integer.toHexString(randomValue);
        }
        if (randomString.length() > 128) {
            randomString = randomString.substring(0, length);
        } else {
            randomString = GenerateRandom(length);
        }
        return randomString;
    }
}
