/*
 * Gives the SM2 code short hex names, delegating both directions to HextoString.
 */
package com.melvinix.securecore.utils;

/**
 * SM2 代码使用的十六进制转换（大写输出，每字节两个字符）
 */
public class Util {

	public static String byteToHex(byte[] b) {
		return HextoString.bytes2string(b);
	}

	public static byte[] hexToByte(String hex) {
		return HextoString.string2bytes(hex);
	}
}
