/*
 * Converts between byte arrays and hex text. Both directions work one byte per two characters with
 * no separators, and Util and the alias methods here simply forward to bytes2string and
 * string2bytes.
 */
package com.melvinix.securecore.utils;

/**
 * 十六进制字符串与字节数组互转。
 * 输出为大写十六进制，每字节两个字符，无分隔符；输入大小写均可。
 */
public class HextoString {

	private static final char[] HEX_DIGITS = "0123456789ABCDEF".toCharArray();

	/**
	 * 字节数组转十六进制字符串，null 返回空串
	 */
	public static String bytes2string(byte[] bytes) {
		if (bytes == null) {
			return "";
		}
		StringBuilder sb = new StringBuilder(bytes.length * 2);
		for (int i = 0; i < bytes.length; i++) {
			// The mask undoes sign extension. For (byte) 0xA5, the right shift by 4 gives -6, and
			// masking with 0x0F leaves 0xA, which prints as "A".
			sb.append(HEX_DIGITS[(bytes[i] >> 4) & 0x0F]);
			sb.append(HEX_DIGITS[bytes[i] & 0x0F]);
		}
		return sb.toString();
	}

	/**
	 * 十六进制字符串转字节数组，奇数长度时末尾的半个字节被丢弃
	 */
	public static byte[] string2bytes(String hex) {
		// Null input throws NullPointerException. Example: "0a1B" gives {0x0A, 0x1B}.
		int len = hex.length() / 2;
		byte[] bytes = new byte[len];
		for (int i = 0; i < len; i++) {
			int high = Character.digit(hex.charAt(2 * i), 16);
			int low = Character.digit(hex.charAt(2 * i + 1), 16);
			bytes[i] = (byte) ((high << 4) | low);
		}
		return bytes;
	}

	public static String Bytes2HexString(byte[] bytes) {
		return bytes2string(bytes);
	}

	public static byte[] HexString2Bytes(String hex) {
		return string2bytes(hex);
	}

	/**
	 * 单字节按 nBytes 字节宽度输出：b 在首字节，其后补 nBytes-1 个 0 字节（低字节在前）。
	 * 例如 (0x10, 4) 得到 "10000000"，(0x44, 1) 得到 "44"。
	 */
	public static String byte2string(byte b, int nBytes) {
		// nBytes of 0 throws ArrayIndexOutOfBoundsException at the store below, and a negative
		// value throws NegativeArraySizeException.
		byte[] bytes = new byte[nBytes];
		bytes[0] = b;
		return bytes2string(bytes);
	}
}
