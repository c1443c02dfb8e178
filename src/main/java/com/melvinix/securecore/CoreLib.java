/*
 * Adapts the SM2 key, collaborative signing and SM3 hash code to fixed-layout byte buffers.
 * Results are written into the caller's PKI_DATA objects. Each method returns 0, a code passed
 * through from the SM2 layer, or -1 when that layer throws. A collaborative signature takes two
 * calls: PartOne_1 yields Q1 and k, and after the server answers, PartOne_2 combines k, the key
 * share d1 and the server's r, s2, s3. The server verification key is a static field shared by
 * every instance, so setServerPub must run before SDF_GetServerPub.
 */
package com.melvinix.securecore;

import org.bouncycastle.crypto.AsymmetricCipherKeyPair;
import org.bouncycastle.crypto.params.ECPrivateKeyParameters;
import org.bouncycastle.crypto.params.ECPublicKeyParameters;
import org.bouncycastle.math.ec.ECPoint;
import org.bouncycastle.util.BigIntegers;
import com.melvinix.securecore.bean.PKI_DATA;
import com.melvinix.securecore.interfaces.OriginInterfaces.SM2;
import com.melvinix.securecore.utils.HextoString;

import java.math.BigInteger;
import java.util.Arrays;

/**
 * SDF 风格的密码运算接口，在 SM2 / SM3 代码之上以 Java 实现。
 * 数据格式（与调用方的切片一致）：
 * 公钥：4字节位长(00010000) + X(64字节，值在后32字节) + Y(64字节，值在后32字节)，共132字节，X 在偏移36，Y 在偏移100；
 * 私钥：4字节位长 + K(64字节，值在后32字节)，共68字节，K 在偏移36；
 * 签名：r(64字节，值在后32字节) + s(64字节，值在后32字节)，r 在偏移32，s 在偏移96。
 * 输入的私钥、数值按同样格式给出，取偏移4之后的全部字节作为数值。
 * 返回 0 表示成功。
 */
public class CoreLib {

	/**
	 * This four-byte header starts every public and private key buffer, and value() skips exactly
	 * these four bytes when reading a number back.
	 */
	private static final byte[] BITS = {0x00, 0x01, 0x00, 0x00};

	/**
	 * 协同服务器签名验证公钥 X||Y 的十六进制字符串（128 字符），由协同服务器的配置给出
	 */
	private static String serverPub;

	/**
	 * 设置协同服务器签名验证公钥
	 *
	 * @param pubKey 十六进制 X||Y，或带 04 前缀的 04||X||Y
	 */
	public static void setServerPub(String pubKey) {
		// Only a 130-character value starting with 04 is trimmed, to the 128 hex characters of
		// X||Y. Any other value, including null, is stored as given.
		if (pubKey != null && pubKey.length() == 130 && pubKey.startsWith("04")) {
			pubKey = pubKey.substring(2);
		}
		serverPub = pubKey;
	}


	/**
	 * 生成 SM2 密钥对
	 */
	public int SDF_GenerateKeyPair_ECC(long hSessionHandle, int uiAlgID, int uiKeyBits, PKI_DATA pucPublicKey, PKI_DATA pucPrivateKey) {
		SM2 sm2 = SM2.Instance();
		AsymmetricCipherKeyPair keyPair = sm2.ecc_key_pair_generator.generateKeyPair();
		setPublicKey(pucPublicKey, ((ECPublicKeyParameters) keyPair.getPublic()).getQ());
		setPrivateKey(pucPrivateKey, ((ECPrivateKeyParameters) keyPair.getPrivate()).getD());
		return 0;
	}

	/**
	 * 生成协同密钥的终端部分：私钥分量 d1，公钥 P1 = d1^-1·G（交给协同服务器生成完整公钥）
	 */
	public int SDF_GenerateKeyPair_ECC_PartOne(long hSessionHandle, int uiAlgID, int uiKeyBits, PKI_DATA pucPublicKey, PKI_DATA pucPrivateKey) {
		SM2 sm2 = SM2.Instance();
		AsymmetricCipherKeyPair keyPair = sm2.ecc_key_pair_generator.generateKeyPair_PartOne();
		setPublicKey(pucPublicKey, ((ECPublicKeyParameters) keyPair.getPublic()).getQ());
		setPrivateKey(pucPrivateKey, ((ECPrivateKeyParameters) keyPair.getPrivate()).getD());
		return 0;
	}

	/**
	 * 协同签名终端第一步：随机数 k，Q1 = kG
	 *
	 * @param pucPublicKey Q1，公钥格式（发给协同服务器）
	 * @param pucRandom    k，私钥格式，原样交给 SDF_ExternalSign_ECC_PartOne_2
	 */
	public int SDF_ExternalSign_ECC_PartOne_1(long hSessionHandle, int uiAlgID, PKI_DATA pucPublicKey, PKI_DATA pucRandom) {
		SM2 sm2 = SM2.Instance();
		PKI_DATA Q1 = new PKI_DATA();
		PKI_DATA k = new PKI_DATA();
		int ret;
		try {
			// Q1 and k are local, so the caller's buffers are written only after the step has
			// succeeded.
			ret = sm2.sm2Sign.SignData_PartOne_1(Q1, k);
		} catch (Exception e) {
			return -1;
		}
		if (ret != 0) {
			return ret;
		}
		// Q1 comes back as an encoded point and is decoded so that setPublicKey can lay out its
		// affine X and Y.
		setPublicKey(pucPublicKey, sm2.ecc_curve.decodePoint(Q1.getValue()));
		setPrivateKey(pucRandom, new BigInteger(1, k.getValue()));
		return 0;
	}

	/**
	 * 协同签名终端第二步：由私钥分量 d1、第一步的 k 和协同服务器返回的 r、s2、s3 得到签名 (r, s)
	 *
	 * @param pucPrivateKey 私钥分量 d1
	 * @param pucRandom     SDF_ExternalSign_ECC_PartOne_1 输出的 k
	 * @param pucR          服务器返回的 r
	 * @param pucS2         服务器返回的 s2
	 * @param pucS3         服务器返回的 s3
	 * @param pucSignature  签名格式的 r、s
	 */
	public int SDF_ExternalSign_ECC_PartOne_2(long hSessionHandle, int uiAlgID, PKI_DATA pucPrivateKey, PKI_DATA pucRandom,
											  PKI_DATA pucR, PKI_DATA pucS2, PKI_DATA pucS3, PKI_DATA pucSignature) {
		SM2 sm2 = SM2.Instance();
		PKI_DATA signData = new PKI_DATA();
		int ret;
		try {
			// value() reduces each input to a 32-byte number, so header and zero padding never
			// reach the SM2 code. If a value() call throws, the catch below returns -1.
			ret = sm2.sm2Sign.SignData_PartOne_2(value(pucRandom), value(pucPrivateKey),
					value(pucR), value(pucS2), value(pucS3), signData);
		} catch (Exception e) {
			return -1;
		}
		if (ret != 0) {
			return ret;
		}
		byte[] rs = signData.getValue();
		byte[] out = new byte[128];
		// The SM2 result is r||s in 64 bytes. r goes to offset 32 and s to offset 96 of a zeroed
		// 128-byte buffer, each filling the last 32 bytes of its 64-byte slot.
		System.arraycopy(rs, 0, out, 32, 32);
		System.arraycopy(rs, 32, out, 96, 32);
		pucSignature.setValue(out);
		pucSignature.setSize(out.length);
		return 0;
	}

	/**
	 * SM3 杂凑：有公钥时为 SM3(Z || 数据)
	 *
	 * @param pucPublicKey 公钥格式
	 * @param pucID        用户标识
	 * @param pucData      数据
	 * @param pucHash      32字节杂凑值
	 */
	public int SDF_Hash(long hSessionHandle, int uiAlgID, PKI_DATA pucPublicKey, PKI_DATA pucID, PKI_DATA pucData, PKI_DATA pucHash) {
		SM2 sm2 = SM2.Instance();
		PKI_DATA pubKey = new PKI_DATA();
		if (pucPublicKey != null && pucPublicKey.getSize() != 0) {
			// A 65-byte 04||X||Y is rebuilt from offsets 36 and 100 of the 132-byte key buffer.
			// getZ reads only its last 64 bytes.
			byte[] pub = new byte[65];
			pub[0] = 0x04;
			System.arraycopy(pucPublicKey.getValue(), 36, pub, 1, 32);
			System.arraycopy(pucPublicKey.getValue(), 100, pub, 33, 32);
			pubKey = new PKI_DATA(pub);
		}
		// SM32hash computes Z only when the key it receives is non-null with a non-zero size;
		// otherwise it hashes the data alone.
		return sm2.sm3Digest.SM32hash(pucData, pubKey, pucID, pucHash);
	}

	/**
	 * 取协同服务器签名验证公钥 X||Y（64字节，无 04 前缀），见 setServerPub
	 *
	 * @return 0成功，-1未设置
	 */
	public int SDF_GetServerPub(long hSessionHandle, PKI_DATA pucPublicKey) {
		if (serverPub == null) {
			return -1;
		}
		// The result is the raw 64 bytes, not the 132-byte public key layout used by the rest of
		// this class.
		byte[] pub = HextoString.string2bytes(serverPub);
		pucPublicKey.setValue(pub);
		pucPublicKey.setSize(pub.length);
		return 0;
	}

	//公钥格式：位长 + 32字节0 + X + 32字节0 + Y
	private static void setPublicKey(PKI_DATA out, ECPoint Q) {
		// normalize yields affine coordinates, which the BouncyCastle affine getters below
		// require.
		Q = Q.normalize();
		byte[] data = new byte[132];
		System.arraycopy(BITS, 0, data, 0, 4);
		// asUnsignedByteArray(32, ...) left-pads with zeros, so a coordinate with a zero top byte
		// still fills exactly 32 bytes.
		System.arraycopy(BigIntegers.asUnsignedByteArray(32, Q.getAffineXCoord().toBigInteger()), 0, data, 36, 32);
		System.arraycopy(BigIntegers.asUnsignedByteArray(32, Q.getAffineYCoord().toBigInteger()), 0, data, 100, 32);
		out.setValue(data);
		out.setSize(data.length);
	}

	//私钥格式：位长 + 32字节0 + K
	private static void setPrivateKey(PKI_DATA out, BigInteger d) {
		byte[] data = new byte[68];
		System.arraycopy(BITS, 0, data, 0, 4);
		System.arraycopy(BigIntegers.asUnsignedByteArray(32, d), 0, data, 36, 32);
		out.setValue(data);
		out.setSize(data.length);
	}

	//位长之后的字节作为数值，输出32字节
	private static PKI_DATA value(PKI_DATA in) {
		// Everything after the header is read as one unsigned number and re-padded to 32 bytes.
		// For a 68-byte private key, bytes 4 to 67 are 32 zeros followed by K, so K comes back. A
		// value longer than 32 bytes makes asUnsignedByteArray throw.
		byte[] v = Arrays.copyOfRange(in.getValue(), 4, in.getSize());
		return new PKI_DATA(BigIntegers.asUnsignedByteArray(32, new BigInteger(1, v)));
	}
}
