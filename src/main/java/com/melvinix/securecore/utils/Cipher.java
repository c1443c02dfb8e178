/*
 * Holds the running state of one SM2 encryption or decryption. An Init call fixes the shared point
 * p2. Encrypt or Decrypt can then be called repeatedly on successive chunks, and Dofinal completes
 * C3. Keystream position and both digests live in fields, so one instance must not serve two
 * messages at once.
 */
package com.melvinix.securecore.utils;

import org.bouncycastle.crypto.AsymmetricCipherKeyPair;
import org.bouncycastle.crypto.digests.SM3Digest;
import org.bouncycastle.crypto.params.ECPrivateKeyParameters;
import org.bouncycastle.crypto.params.ECPublicKeyParameters;
import org.bouncycastle.math.ec.ECPoint;
import org.bouncycastle.util.BigIntegers;
import com.melvinix.securecore.interfaces.OriginInterfaces.SM2;

import java.math.BigInteger;

/**
 * SM2 公钥加密（GM/T 0003）的运算过程，密文为 C1 || C2 || C3：
 * C1 = kG；共享点 (x2, y2) = k·PB（解密时为 dB·C1）；
 * C2 = M xor KDF(x2 || y2)，KDF 为 SM3(x2 || y2 || ct) 逐块串接，ct 从 1 起；
 * C3 = SM3(x2 || M || y2)。
 * Encrypt / Decrypt 原地处理数据，Dofinal 输出 C3。
 */
public class Cipher {

	private int ct;
	private ECPoint p2;
	private SM3Digest sm3keybase;
	private SM3Digest sm3c3;
	private byte[] key = new byte[32];
	private int keyOff;

	public Cipher() {
	}

	/**
	 * Sets up two digests. sm3keybase holds x2||y2 as the fixed KDF prefix. sm3c3 starts with x2
	 * so that the message follows it. The first 32-byte key block is also produced here.
	 */
	private void Reset() {
		sm3keybase = new SM3Digest();
		sm3c3 = new SM3Digest();

		byte[] p = BigIntegers.asUnsignedByteArray(32, p2.getAffineXCoord().toBigInteger());
		sm3keybase.update(p, 0, p.length);
		sm3c3.update(p, 0, p.length);

		p = BigIntegers.asUnsignedByteArray(32, p2.getAffineYCoord().toBigInteger());
		sm3keybase.update(p, 0, p.length);

		ct = 1;
		NextKey();
	}

	private void NextKey() {
		// Copying the base digest reuses the hashed x2||y2 prefix for each counter value instead
		// of hashing it again.
		SM3Digest sm3keycur = new SM3Digest(sm3keybase);
		sm3keycur.update((byte) (ct >> 24 & 0xff));
		sm3keycur.update((byte) (ct >> 16 & 0xff));
		sm3keycur.update((byte) (ct >> 8 & 0xff));
		sm3keycur.update((byte) (ct & 0xff));
		sm3keycur.doFinal(key, 0);
		keyOff = 0;
		ct++;
	}

	/**
	 * 加密初始化：取随机数 k，返回 C1 = kG，共享点为 k·userKey
	 */
	public ECPoint Init_enc(SM2 sm2, ECPoint userKey) {
		AsymmetricCipherKeyPair keyPair = sm2.ecc_key_pair_generator.generateKeyPair();
		ECPrivateKeyParameters ecpriv = (ECPrivateKeyParameters) keyPair.getPrivate();
		ECPublicKeyParameters ecpub = (ECPublicKeyParameters) keyPair.getPublic();
		BigInteger k = ecpriv.getD();
		ECPoint c1 = ecpub.getQ();
		p2 = userKey.multiply(k).normalize();
		Reset();
		return c1;
	}

	/**
	 * 解密初始化：共享点为 userD·c1
	 */
	public void Init_dec(BigInteger userD, ECPoint c1) {
		p2 = c1.multiply(userD).normalize();
		Reset();
	}

	/**
	 * 解密初始化：调用方已算出共享点 (x2, y2)
	 */
	public void Init_dec(ECPoint p) {
		p2 = p.normalize();
		Reset();
	}

	public void Encrypt(byte[] data) {
		// C3 must cover the plaintext, so Encrypt hashes before the XOR, while Decrypt hashes
		// after it.
		sm3c3.update(data, 0, data.length);
		for (int i = 0; i < data.length; i++) {
			// Key blocks are refilled lazily. A 40-byte message uses all 32 bytes of block 1 and
			// the first 8 of block 2, and a following call continues from the ninth byte.
			if (keyOff == key.length) {
				NextKey();
			}
			data[i] ^= key[keyOff++];
		}
	}

	public void Decrypt(byte[] data) {
		for (int i = 0; i < data.length; i++) {
			if (keyOff == key.length) {
				NextKey();
			}
			data[i] ^= key[keyOff++];
		}
		sm3c3.update(data, 0, data.length);
	}

	/**
	 * 输出 C3 = SM3(x2 || M || y2)，写入调用方的 32 字节数组
	 */
	public void Dofinal(byte[] c3) {
		byte[] p = BigIntegers.asUnsignedByteArray(32, p2.getAffineYCoord().toBigInteger());
		sm3c3.update(p, 0, p.length);
		sm3c3.doFinal(c3, 0);
		// Resetting returns the object to its state right after Init for the same p2, with the
		// counter back at 1 and fresh digests.
		Reset();
	}
}
