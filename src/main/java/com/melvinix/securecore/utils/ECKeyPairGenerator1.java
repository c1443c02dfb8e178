/*
 * Generates SM2 key material on the curve passed to init: ordinary key pairs, the two shares of a
 * collaborative key, and the two factors of a KMC-diversified key. Every scalar comes from
 * randomScalar, and every multiple of the base point comes from a new FixedPointCombMultiplier.
 * init must therefore run first, because it sets the domain and the random source that all other
 * methods read. The PKI_DATA methods wrap the same maths for callers that pass byte buffers. They
 * fill the value and size of their output objects and return 0 or -1 rather than throwing, except
 * when a point encoding is malformed and decodePoint throws.
 */
package com.melvinix.securecore.utils;

import org.bouncycastle.crypto.AsymmetricCipherKeyPair;
import org.bouncycastle.crypto.KeyGenerationParameters;
import org.bouncycastle.crypto.params.ECDomainParameters;
import org.bouncycastle.crypto.params.ECKeyGenerationParameters;
import org.bouncycastle.crypto.params.ECPrivateKeyParameters;
import org.bouncycastle.crypto.params.ECPublicKeyParameters;
import org.bouncycastle.math.ec.ECConstants;
import org.bouncycastle.math.ec.ECMultiplier;
import org.bouncycastle.math.ec.ECPoint;
import org.bouncycastle.math.ec.FixedPointCombMultiplier;
import org.bouncycastle.math.ec.WNafUtil;
import org.bouncycastle.util.BigIntegers;
import com.melvinix.securecore.bean.PKI_DATA;

import java.math.BigInteger;
import java.security.SecureRandom;

/**
 * SM2 密钥对生成。
 * 两方协同密钥：终端持 d1，公开 P1 = d1^-1·G；服务器持 d2，完整公钥 P = d2^-1·P1 - G = (d1·d2)^-1·G - G，
 * 即完整私钥 d = (d1·d2)^-1 - 1，签名与解密都由两方分量协同完成，任何一方都不持有 d。
 * KMC 分散密钥：第一部分因子 r1（公开 R1 = r1·G），第二部分因子 r2，完整私钥 d = 2·r1 - r2，
 * 完整公钥 P = 2·R1 - r2·G，与 SM2Utils / SM2Enc 的 ECC_decrypt_ph_byKMC 解密关系一致。
 */
public class ECKeyPairGenerator1 implements ECConstants {

	/**
	 * Null until init runs, so any generator method called before init fails with a
	 * NullPointerException.
	 */
	ECDomainParameters params;
	/**
	 * Source for every scalar. init replaces a null random with a new SecureRandom, so this is
	 * never null after init.
	 */
	SecureRandom random;

	/**
	 * The cast throws ClassCastException when the parameters are not ECKeyGenerationParameters.
	 */
	public void init(KeyGenerationParameters param) {
		ECKeyGenerationParameters ecP = (ECKeyGenerationParameters) param;

		this.random = ecP.getRandom();
		this.params = ecP.getDomainParameters();

		if (this.random == null) {
			this.random = new SecureRandom();
		}
	}

	/**
	 * 生成普通 SM2 密钥对：d ∈ [2, n-1]，Q = dG
	 */
	public AsymmetricCipherKeyPair generateKeyPair() {
		BigInteger d = randomScalar();
		ECPoint Q = createBasePointMultiplier().multiply(params.getG(), d);
		return new AsymmetricCipherKeyPair(
				new ECPublicKeyParameters(Q, params),
				new ECPrivateKeyParameters(d, params));
	}

	/**
	 * 协同密钥第一部分（终端）：私钥分量 d1，公开 P1 = d1^-1·G
	 */
	public AsymmetricCipherKeyPair generateKeyPair_PartOne() {
		BigInteger d1 = randomScalar();
		// The public point uses d1's inverse mod n rather than d1 itself. The inverse exists
		// because d1 lies in [2, n-1] and the curve order n is prime.
		ECPoint P1 = createBasePointMultiplier().multiply(params.getG(), d1.modInverse(params.getN()));
		return new AsymmetricCipherKeyPair(
				new ECPublicKeyParameters(P1, params),
				new ECPrivateKeyParameters(d1, params));
	}

	/**
	 * 协同密钥第二部分（服务器）：私钥分量 d2，返回完整公钥 P = d2^-1·P1 - G
	 */
	public AsymmetricCipherKeyPair generateKeyPair_PartTwo(ECPublicKeyParameters partOnePub) {
		BigInteger d2;
		ECPoint P;
		do {
			d2 = randomScalar();
			// The point is multiplied directly, not through the comb multiplier, because P1 is not
			// the base point. The result is normalised so that getEncoded yields affine
			// coordinates.
			P = partOnePub.getQ().multiply(d2.modInverse(params.getN())).subtract(params.getG()).normalize();
		}
		while (P.isInfinity());
		return new AsymmetricCipherKeyPair(
				new ECPublicKeyParameters(P, params),
				new ECPrivateKeyParameters(d2, params));
	}

	/**
	 * KMC 分散密钥第一部分：随机因子 r1，公开 R1 = r1·G
	 *
	 * @param Userinfo     用户信息
	 * @param pucPublicKey 第一部分公钥 04||X||Y
	 * @param random_out   第一部分因子 r1（32字节）
	 * @return 0成功
	 */
	public int ECC_GenerateKeyPair_PartOne(PKI_DATA Userinfo, PKI_DATA pucPublicKey, PKI_DATA random_out) {
		// Reusing generateKeyPair keeps r1 in [2, n-1] under the same NAF-weight rule as every
		// other scalar.
		AsymmetricCipherKeyPair keyPair = generateKeyPair();
		BigInteger r1 = ((ECPrivateKeyParameters) keyPair.getPrivate()).getD();
		ECPoint R1 = ((ECPublicKeyParameters) keyPair.getPublic()).getQ();

		pucPublicKey.setValue(R1.getEncoded());
		pucPublicKey.setSize(pucPublicKey.getValue().length);
		// Left-pads r1 to 32 bytes so the factor always has a fixed width. BigIntegers throws if a
		// value needs more than 32 bytes.
		random_out.setValue(BigIntegers.asUnsignedByteArray(32, r1));
		random_out.setSize(random_out.getValue().length);
		return 0;
	}

	/**
	 * KMC 分散密钥第二部分：随机因子 r2，完整公钥 P = 2·R1 - r2·G
	 *
	 * @param Userinfo           用户信息
	 * @param SM2PublicKey_partOne 第一部分公钥 04||X||Y
	 * @param pucDiversifiedFactor_PartTwo 第二部分因子 r2（32字节）
	 * @param SM2PublicKey_complete 完整公钥 04||X||Y
	 * @return 0成功，-1参数无效
	 */
	public int ECC_GenerateKeyPair_PartTwo(PKI_DATA Userinfo, PKI_DATA SM2PublicKey_partOne,
										   PKI_DATA pucDiversifiedFactor_PartTwo, PKI_DATA SM2PublicKey_complete) {
		// Only absence and zero size are checked here. A wrong-length or off-curve encoding makes
		// decodePoint throw IllegalArgumentException instead of returning -1.
		if (SM2PublicKey_partOne == null || SM2PublicKey_partOne.getSize() == 0) {
			return -1;
		}
		ECPoint R1 = params.getCurve().decodePoint(SM2PublicKey_partOne.getValue());
		BigInteger r2;
		ECPoint P;
		do {
			r2 = randomScalar();
			// Infinity occurs when r2·G = 2·R1, that is r2 ≡ 2·r1 mod n. That would make the full
			// key d = 2·r1 - r2 zero, so r2 is redrawn.
			P = R1.twice().subtract(createBasePointMultiplier().multiply(params.getG(), r2)).normalize();
		}
		while (P.isInfinity());

		pucDiversifiedFactor_PartTwo.setValue(BigIntegers.asUnsignedByteArray(32, r2));
		pucDiversifiedFactor_PartTwo.setSize(pucDiversifiedFactor_PartTwo.getValue().length);
		SM2PublicKey_complete.setValue(P.getEncoded());
		SM2PublicKey_complete.setSize(SM2PublicKey_complete.getValue().length);
		return 0;
	}

	/**
	 * 由两部分因子分散出完整密钥对：d = 2·r1 - r2 mod n，P = dG
	 *
	 * @param pucDiversifiedFactors_PartTwo 第二部分因子 r2
	 * @param Userinfo      用户信息
	 * @param SM2PrivateKey 第一部分因子 r1
	 * @param pucPublicKey  完整公钥 04||X||Y
	 * @param pucPrivateKey 完整私钥（32字节）
	 * @return 0成功，-1参数无效
	 */
	public int Disperse_KeyPair_ECC_byKMC(PKI_DATA pucDiversifiedFactors_PartTwo, PKI_DATA Userinfo,
										  PKI_DATA SM2PrivateKey, PKI_DATA pucPublicKey, PKI_DATA pucPrivateKey) {
		if (pucDiversifiedFactors_PartTwo == null || pucDiversifiedFactors_PartTwo.getSize() == 0
				|| SM2PrivateKey == null || SM2PrivateKey.getSize() == 0) {
			return -1;
		}
		BigInteger n = params.getN();
		// The byte arrays are read as unsigned big-endian, so a leading 0x80 byte does not make a
		// factor negative.
		BigInteger r1 = new BigInteger(1, SM2PrivateKey.getValue());
		BigInteger r2 = new BigInteger(1, pucDiversifiedFactors_PartTwo.getValue());
		// mod gives a value in [0, n-1] even when r2 > 2·r1. For example, r1 = 1 and r2 = 3 give
		// -1, which becomes n-1, while r1 = 5 and r2 = 3 give 7.
		BigInteger d = r1.add(r1).subtract(r2).mod(n);
		// A zero key has no public point, so the call refuses it. This happens when r2 ≡ 2·r1 mod
		// n, the same case that PartTwo avoids by redrawing r2.
		if (d.signum() == 0) {
			return -1;
		}
		ECPoint P = createBasePointMultiplier().multiply(params.getG(), d);

		pucPublicKey.setValue(P.getEncoded());
		pucPublicKey.setSize(pucPublicKey.getValue().length);
		pucPrivateKey.setValue(BigIntegers.asUnsignedByteArray(32, d));
		pucPrivateKey.setSize(pucPrivateKey.getValue().length);
		return 0;
	}

	//随机数 k ∈ [2, n-1]，NAF 权重不低于阶位数的 1/4
	private BigInteger randomScalar() {
		BigInteger n = params.getN();
		int nBitLength = n.bitLength();
		// Minimum NAF weight is a quarter of the order's bit length. For a 256-bit n this is 64.
		int minWeight = nBitLength >>> 2;
		BigInteger d;
		do {
			// Draws uniformly from [0, 2^bitLength). The loop rejects values below 2, values at or
			// above n, and values whose NAF weight falls short.
			d = new BigInteger(nBitLength, random);
		}
		while (d.compareTo(TWO) < 0 || d.compareTo(n) >= 0 || WNafUtil.getNafWeight(d) < minWeight);
		return d;
	}

	/**
	 * Protected so a subclass can supply another multiplier. A new comb multiplier is made on
	 * every call.
	 */
	protected ECMultiplier createBasePointMultiplier() {
		return new FixedPointCombMultiplier();
	}
}
