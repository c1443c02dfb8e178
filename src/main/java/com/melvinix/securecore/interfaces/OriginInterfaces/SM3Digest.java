/*
 * Extends the library SM3 digest with the SM2 Z value in two ways. hashinit primes this object
 * itself for streaming update and doFinal calls. SM32hash hashes a whole buffer in a separate
 * digest and leaves this object's state untouched. Both build Z from the curve in params, so init
 * must run first.
 */
package com.melvinix.securecore.interfaces.OriginInterfaces;

import org.bouncycastle.crypto.KeyGenerationParameters;
import org.bouncycastle.crypto.params.ECDomainParameters;
import org.bouncycastle.crypto.params.ECKeyGenerationParameters;
import org.bouncycastle.util.BigIntegers;
import com.melvinix.securecore.bean.PKI_DATA;
import com.melvinix.securecore.utils.HextoString;

/**
 * SM3 杂凑（GM/T 0004），摘要运算本身由 BouncyCastle 的 SM3Digest 完成。
 * 带公钥时先计算 SM2 用户标识杂凑 Z（GM/T 0003）：
 * Z = SM3(ENTL || ID || a || b || xG || yG || xA || yA)，结果为 SM3(Z || M)。
 */
public class SM3Digest extends org.bouncycastle.crypto.digests.SM3Digest {

	ECDomainParameters params;

	public void init(KeyGenerationParameters param) {
		// The cast makes any other KeyGenerationParameters type fail here with ClassCastException.
		ECKeyGenerationParameters ecParams = (ECKeyGenerationParameters) param;
		params = ecParams.getDomainParameters();
	}

	/**
	 * 初始化一次分步杂凑：有公钥时先放入 Z，之后 update/doFinal 得到 SM3(Z || M)
	 *
	 * @param pubKey 公钥十六进制 04||X||Y
	 * @param id     用户标识，按字符串字节参与运算
	 */
	public void hashinit(String pubKey, String id) {
		// reset drops any earlier partial input, so one object can be reused for several hashes.
		reset();
		byte[] pub = HextoString.string2bytes(pubKey);
		// A decoded key shorter than 64 bytes skips Z, leaving plain SM3 of whatever is fed in
		// afterwards.
		if (pub.length >= 64) {
			byte[] z = getZ(pub, id.getBytes());
			update(z, 0, z.length);
		}
	}

	/**
	 * SM3 杂凑
	 *
	 * @param data   原文
	 * @param pubKey 公钥 04||X||Y，为空时不计算 Z，直接 SM3(原文)
	 * @param userId 用户标识
	 * @param out    32 字节杂凑值
	 * @return 0成功，-1参数无效
	 */
	public int SM32hash(PKI_DATA data, PKI_DATA pubKey, PKI_DATA userId, PKI_DATA out) {
		if (data == null) {
			return -1;
		}
		org.bouncycastle.crypto.digests.SM3Digest sm3 = new org.bouncycastle.crypto.digests.SM3Digest();
		if (pubKey != null && pubKey.getSize() != 0) {
			byte[] pub = new byte[pubKey.getSize()];
			System.arraycopy(pubKey.getValue(), 0, pub, 0, pub.length);
			// userId is read only on this path, so it may be null when no key is given.
			byte[] id = new byte[userId.getSize()];
			System.arraycopy(userId.getValue(), 0, id, 0, id.length);
			byte[] z = getZ(pub, id);
			sm3.update(z, 0, z.length);
		}
		sm3.update(data.getValue(), 0, data.getSize());
		byte[] hash = new byte[sm3.getDigestSize()];
		sm3.doFinal(hash, 0);
		out.setValue(hash);
		out.setSize(hash.length);
		return 0;
	}

	/**
	 * Z = SM3(ENTL || ID || a || b || xG || yG || xA || yA)，公钥取末尾 64 字节为 X||Y
	 */
	private byte[] getZ(byte[] pub, byte[] id) {
		org.bouncycastle.crypto.digests.SM3Digest sm3 = new org.bouncycastle.crypto.digests.SM3Digest();
		// ENTL is the ID length in bits as two big-endian bytes: a 16-byte ID gives 128, written
		// as 0x00 0x80.
		int entl = id.length * 8;
		sm3.update((byte) ((entl >> 8) & 0xFF));
		sm3.update((byte) (entl & 0xFF));
		sm3.update(id, 0, id.length);

		byte[][] curveData = {
				BigIntegers.asUnsignedByteArray(32, params.getCurve().getA().toBigInteger()),
				BigIntegers.asUnsignedByteArray(32, params.getCurve().getB().toBigInteger()),
				BigIntegers.asUnsignedByteArray(32, params.getG().normalize().getAffineXCoord().toBigInteger()),
				BigIntegers.asUnsignedByteArray(32, params.getG().normalize().getAffineYCoord().toBigInteger())};
		for (int i = 0; i < curveData.length; i++) {
			sm3.update(curveData[i], 0, curveData[i].length);
		}
		// Only the last 64 bytes of the key count, so a 65-byte 04||X||Y and a bare 64-byte X||Y
		// give the same Z.
		sm3.update(pub, pub.length - 64, 64);

		byte[] z = new byte[sm3.getDigestSize()];
		sm3.doFinal(z, 0);
		return z;
	}
}
