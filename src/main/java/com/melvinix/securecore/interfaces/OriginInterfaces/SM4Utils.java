/*
 * Wraps SM4 in a small object holding the key, the IV and how to read them. Each call builds a
 * fresh cipher from these settings, so one object can serve many calls in either direction, and no
 * chaining state carries over between calls.
 */
package com.melvinix.securecore.interfaces.OriginInterfaces;

import org.bouncycastle.crypto.BlockCipher;
import org.bouncycastle.crypto.engines.SM4Engine;
import org.bouncycastle.crypto.modes.CBCBlockCipher;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.crypto.params.ParametersWithIV;
import com.melvinix.securecore.utils.HextoString;

import java.util.Arrays;

/**
 * SM4 分组密码（GM/T 0002）ECB / CBC 加解密，分组运算由 BouncyCastle 的 SM4Engine 完成。
 * 数据的输入输出均为十六进制字符串。encryptData_ECB / encryptData_CBC 及对应解密不做填充，
 * 数据须为 16 字节的整数倍（调用方用 SysDataPading 自行补位）；encryptData_ECB1 可选 PKCS#7 填充。
 */
public class SM4Utils {

	private static final int BLOCK_SIZE = 16;

	private String secretKey;
	private boolean hexString;
	private String iv;

	/**
	 * @param secretKey 密钥（16字节）
	 * @param hexString true：密钥和 IV 为十六进制字符串；false：按字符串字节取值
	 * @param iv        CBC 的初始向量，ECB 时为空串；超过 16 字节时取前 16 字节
	 */
	public SM4Utils(String secretKey, boolean hexString, String iv) {
		this.secretKey = secretKey;
		this.hexString = hexString;
		this.iv = iv;
	}

	public String encryptData_ECB(String plainText) {
		return HextoString.bytes2string(crypt(true, false, HextoString.string2bytes(plainText)));
	}

	/**
	 * @param isPadding true 时先做 PKCS#7 填充（每个填充字节的值为填充字节数，整组时补 16 个 0x10）
	 */
	public String encryptData_ECB1(String plainText, boolean isPadding) {
		byte[] data = HextoString.string2bytes(plainText);
		if (isPadding) {
			data = padding(data);
		}
		return HextoString.bytes2string(crypt(true, false, data));
	}

	/**
	 * No padding is removed here, so data padded by encryptData_ECB1 decrypts with its pad bytes
	 * still at the end.
	 */
	public String decryptData_ECB(String cipherText) {
		return HextoString.bytes2string(crypt(false, false, HextoString.string2bytes(cipherText)));
	}

	public String encryptData_CBC(String plainText) {
		return HextoString.bytes2string(crypt(true, true, HextoString.string2bytes(plainText)));
	}

	public String decryptData_CBC(String cipherText) {
		return HextoString.bytes2string(crypt(false, true, HextoString.string2bytes(cipherText)));
	}

	private byte[] toBytes(String text) {
		// With hexString false, the text's bytes in the platform default charset are used, so that
		// text must come to the 16 bytes SM4 needs.
		return hexString ? HextoString.string2bytes(text) : text.getBytes();
	}

	private byte[] crypt(boolean forEncryption, boolean cbc, byte[] input) {
		KeyParameter keyParameter = new KeyParameter(toBytes(secretKey));
		BlockCipher cipher;
		if (cbc) {
			cipher = new CBCBlockCipher(new SM4Engine());
			// Arrays.copyOf fits the IV to 16 bytes: a shorter IV is extended with zeros and a
			// longer one is cut.
			cipher.init(forEncryption, new ParametersWithIV(keyParameter, Arrays.copyOf(toBytes(iv), BLOCK_SIZE)));
		} else {
			cipher = new SM4Engine();
			cipher.init(forEncryption, keyParameter);
		}
		// Without padding, the output has the input's length. If that length is not a multiple of
		// 16, the last block is short and the library throws.
		byte[] output = new byte[input.length];
		for (int i = 0; i < input.length; i += BLOCK_SIZE) {
			cipher.processBlock(input, i, output, i);
		}
		return output;
	}

	private byte[] padding(byte[] input) {
		// p is always 1 to 16. A 20-byte input gets p = 12 and comes out as 32 bytes. A 32-byte
		// input gets a whole extra block of sixteen bytes, each valued 16.
		int p = BLOCK_SIZE - input.length % BLOCK_SIZE;
		byte[] ret = Arrays.copyOf(input, input.length + p);
		for (int i = input.length; i < ret.length; i++) {
			ret[i] = (byte) p;
		}
		return ret;
	}
}
