/*
 * Encrypts and decrypts with a curve public-key scheme whose ciphertext is C1||C2||C3: an encoded
 * point, a body as long as the message, and a 32-byte check value. encrypt and decrypt use one
 * whole private key. The ECC_decrypt_ph family rebuilds the decryption point from two key parts,
 * either in one call or in steps whose encoded-point outputs feed the next step. Each method
 * builds a fresh SM2 for the curve and a fresh Cipher for the body and check value. init must run
 * first, because several methods read the order n from params.
 */
package com.melvinix.securecore.interfaces.OriginInterfaces;

import org.bouncycastle.crypto.KeyGenerationParameters;
import org.bouncycastle.crypto.params.ECDomainParameters;
import org.bouncycastle.crypto.params.ECKeyGenerationParameters;
import org.bouncycastle.math.ec.ECMultiplier;
import org.bouncycastle.math.ec.ECPoint;
import org.bouncycastle.math.ec.FixedPointCombMultiplier;
import com.melvinix.securecore.bean.PKI_DATA;
import com.melvinix.securecore.utils.Cipher;
import com.melvinix.securecore.utils.HextoString;
import com.melvinix.securecore.utils.PHlog;
import com.melvinix.securecore.utils.Util;

import java.io.IOException;
import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.Arrays;

/**
 * 椭圆曲线密码发送接口
 *
 */
public class SM2Enc {

	/**
	 * Set only by init. The split decryption methods call params.getN(), so using them before init
	 * throws a NullPointerException.
	 */
	ECDomainParameters params;
	SecureRandom random;



	public void init(KeyGenerationParameters param) {
		ECKeyGenerationParameters ecParams = (ECKeyGenerationParameters) param;

		random = ecParams.getRandom();
		params = ecParams.getDomainParameters();

		// Falls back to a new SecureRandom when the parameters carry none.
		if (random == null)
		{
			random = new SecureRandom();
		}
	}

	/**
	 * encrypt 公钥加密，不分段
	 *
	 * @param pubkey
	 * @param M
	 * @return C1、C2、C3拼接后的十六进制字符串
	 */
	public String encrypt(byte[] pubkey, byte[] M)
	{
		// A null or empty key or message returns null rather than throwing.
		if (pubkey == null || pubkey.length == 0 || M == null || M.length == 0) return null;
		// M is copied because Encrypt works on C2, which is then emitted as the ciphertext body;
		// this leaves the caller's array unchanged.
		byte[] C2 = new byte[M.length];
		System.arraycopy(M, 0, C2, 0, M.length);

		Cipher cipher = new Cipher();
		SM2 sm2 = SM2.Instance();
		ECPoint userKey = sm2.ecc_curve.decodePoint(pubkey);
		// Init_enc returns C1 and prepares the cipher, so it must come before Encrypt and Dofinal,
		// which fill C2 and then the 32-byte C3.
		ECPoint c1 = cipher.Init_enc(sm2, userKey);

		cipher.Encrypt(C2);
		byte[] C3 = new byte[32];
		cipher.Dofinal(C3);

		PHlog.d("C1== "+Util.byteToHex(c1.getEncoded()));
		PHlog.d("C2 =="+Util.byteToHex(C2));
		PHlog.d("C3 =="+Util.byteToHex(C3));

		// Hex of C1, C2 and C3 joined in that order. decrypt reads raw bytes and assumes a 65-byte
		// C1, so a 3-byte message should hex-decode to 65+3+32 = 100 bytes before it is passed
		// back.
		return Util.byteToHex(c1.getEncoded()) + Util.byteToHex(C2) + Util.byteToHex(C3);
	}

	public byte[] decrypt(byte[] privatekey,byte[] cipherText) throws IOException{
		if (privatekey == null || privatekey.length == 0 || cipherText == null || cipherText.length == 0) return null;
		String hm=Util.byteToHex(cipherText);

		// The split works on the hex string. The first 130 hex characters are the 65-byte C1, C2
		// takes the total length minus 97 (65+32) bytes, and the next 32 bytes are C3. For 100
		// input bytes, C2 is hex [130,136) (3 bytes) and C3 is hex [136,200). Input shorter than
		// 97 bytes gives a negative range, and substring throws.
		byte[] C1= Util.hexToByte(hm.substring(0, 130));

		byte[] C2= Util.hexToByte(hm.substring(130,(cipherText.length-97)*2+130));
		byte[] C3 = Util.hexToByte(hm.substring((cipherText.length-97)*2+130,(cipherText.length-97)*2+32*2+130));

		SM2 sm2 = SM2.Instance();
		// The key is read as an unsigned big-endian integer, so a set top bit is not taken as a
		// sign.
		BigInteger userD = new BigInteger(1, privatekey);
		ECPoint c1 = sm2.ecc_curve.decodePoint(C1);
		Cipher cipher = new Cipher();
		cipher.Init_dec(userD, c1);
		cipher.Decrypt(C2);

		byte[] c3 = new byte[32];
		cipher.Dofinal(c3);
		// Returns the decrypted body only when the recomputed C3 equals the received one; a
		// mismatch yields null, not an exception.
		return Arrays.equals(c3, C3) ? C2 : null;
	}


	/**
	 * 两方私钥分量协同解密
	 * @param raw_pri_key
	 * 	私钥分量
	 * @param otherPriKey
	 * 	另一私钥分量
	 * @param pki_cipherText
	 * 	待解密的数据
	 * @param pki_plainText
	 * 	解密结果
	 * @return 0成功，-1参数无效或校验失败
	 * @throws IOException
	 */
	public int ECC_decrypt_ph(PKI_DATA raw_pri_key,PKI_DATA otherPriKey, PKI_DATA pki_cipherText,PKI_DATA pki_plainText) throws IOException {
		if (raw_pri_key == null || raw_pri_key.getSize() == 0) return -1;
		if (pki_cipherText == null || pki_cipherText.getSize() == 0) return -1;
		String hm=Util.byteToHex(pki_cipherText.getValue());

		byte[] C1= Util.hexToByte(hm.substring(0, 130));
		byte[] C2= Util.hexToByte(hm.substring(130,(pki_cipherText.getSize()-97)*2+130));
		byte[] C3 = Util.hexToByte(hm.substring((pki_cipherText.getSize()-97)*2+130,(pki_cipherText.getSize()-97)*2+32*2+130));

		SM2 sm2 = SM2.Instance();
		BigInteger userD = new BigInteger(1, raw_pri_key.getValue());
		// otherPriKey must be non-null. If either part is zero, or shares a factor with n,
		// modInverse throws ArithmeticException.
		BigInteger otherD = new BigInteger(1, otherPriKey.getValue());
		ECPoint c1 = sm2.ecc_curve.decodePoint(C1);
		BigInteger n = params.getN();
		BigInteger userDInv=userD.modInverse(n);
		BigInteger otherDInv=otherD.modInverse(n);
		// The point is d1⁻¹·d2⁻¹·C1 − C1, which equals ((d1·d2)⁻¹ − 1)·C1. The step chain
		// PartOne_1, then PartTwo, then PartOne_2 reaches the same point one factor at a time.
		c1=createBasePointMultiplier().multiply(c1, userDInv);
		c1= createBasePointMultiplier().multiply(c1,otherDInv);
		c1=c1.subtract(sm2.ecc_curve.decodePoint(C1));
		Cipher cipher = new Cipher();
		cipher.Init_dec(c1);
		cipher.Decrypt(C2);
		byte[] plain = new byte[C2.length];
		System.arraycopy(C2,0,plain,0,C2.length);
		byte[] computedC3=new byte[32];

		int err = 0;
		cipher.Dofinal(computedC3);
		// The plaintext is written to pki_plainText even when C3 differs, so callers must check
		// for a 0 return before using it.
		if(Arrays.equals(computedC3,C3)){
			err = 0;
		}
		else {
			err = -1;
		}

		pki_plainText.setSize(plain.length);
		pki_plainText.setValue(plain);

		return err;
	}

	//第一部分解密解密部分
	public int ECC_decrypt_ph_PartOne_1(PKI_DATA raw_pri_key,PKI_DATA pki_cipherText,PKI_DATA r1Dx1) {
		if (raw_pri_key == null || raw_pri_key.getSize() == 0) return -1;
		// An empty ciphertext returns 0 without writing r1Dx1, so a 0 result alone does not show
		// that output was produced.
		if (pki_cipherText == null || pki_cipherText.getSize() == 0) return 0;
		String hm=Util.byteToHex(pki_cipherText.getValue());

		byte[] C1= Util.hexToByte(hm.substring(0, 130));
		byte[] C2= Util.hexToByte(hm.substring(130,(pki_cipherText.getSize()-97)*2+130));
		byte[] C3 = Util.hexToByte(hm.substring((pki_cipherText.getSize()-97)*2+130,(pki_cipherText.getSize()-97)*2+32*2+130));

		SM2 sm2 = SM2.Instance();
		BigInteger userD = new BigInteger(1, raw_pri_key.getValue());


		ECPoint c1 = sm2.ecc_curve.decodePoint(C1);
		BigInteger n = params.getN();
		BigInteger userDInv=userD.modInverse(n);

		// The output is the encoding of d1⁻¹·C1, the form that ECC_decrypt_ph_PartTwo decodes from
		// c1_2.
		c1=createBasePointMultiplier().multiply(c1, userDInv);
		r1Dx1.setValue(c1.getEncoded());
		r1Dx1.setSize(c1.getEncoded().length);

		return 0;
	}

	public int ECC_decrypt_ph_PartTwo(PKI_DATA raw_pri_key,PKI_DATA c1_2,PKI_DATA r2Dx2) {
		if (raw_pri_key == null || raw_pri_key.getSize() == 0) return -1;
		if (c1_2 == null || c1_2.getSize() == 0) return 0;

		SM2 sm2 = SM2.Instance();
		BigInteger userD = new BigInteger(1, raw_pri_key.getValue());
		ECPoint c1 = sm2.ecc_curve.decodePoint(c1_2.getValue());
		BigInteger n = params.getN();
		BigInteger userDInv=userD.modInverse(n);

		// Applies the second inverse, giving d2⁻¹ times the input point. Given d1⁻¹·C1 it yields
		// (d1·d2)⁻¹·C1, the partialPoint that ECC_decrypt_ph_PartOne_2 decodes.
		c1=createBasePointMultiplier().multiply(c1, userDInv);
		r2Dx2.setValue(c1.getEncoded());
		r2Dx2.setSize(c1.getEncoded().length);

		return 0;
	}

	//第一部分第二步解密算法
	public int ECC_decrypt_ph_PartOne_2(PKI_DATA pki_cipherText,PKI_DATA partialPoint, PKI_DATA pki_plainText) {
		int err = 0;
		if (pki_cipherText == null || pki_cipherText.getSize() == 0) return err;
		String hm=Util.byteToHex(pki_cipherText.getValue());

		byte[] C1= Util.hexToByte(hm.substring(0, 130));
		byte[] C2= Util.hexToByte(hm.substring(130,(pki_cipherText.getSize()-97)*2+130));
		byte[] C3 = Util.hexToByte(hm.substring((pki_cipherText.getSize()-97)*2+130,(pki_cipherText.getSize()-97)*2+32*2+130));

		SM2 sm2 = SM2.Instance();

		ECPoint c1 = sm2.ecc_curve.decodePoint(C1);
		params.getN();

		// partialPoint − C1 matches the point ECC_decrypt_ph builds whenever partialPoint is
		// (d1·d2)⁻¹·C1; the order of subtraction matters.
		c1=sm2.ecc_curve.decodePoint(partialPoint.getValue()).subtract(c1);
		Cipher cipher = new Cipher();
		cipher.Init_dec(c1);
		cipher.Decrypt(C2);

		byte[] plain = new byte[C2.length];
		System.arraycopy(C2,0,plain,0,C2.length);
		byte[] computedC3=new byte[32];
		cipher.Dofinal(computedC3);
		if(Arrays.equals(computedC3,C3)){
			err = 0;
		}
		else {
			err = -1;
		}

		pki_plainText.setSize(plain.length);
		pki_plainText.setValue(plain);

		return err;
	}


	/**
	 * 解密
	 */

	public int ECC_decrypt_ph_byKMC(PKI_DATA raw_pri_key,PKI_DATA partTwoFactor, PKI_DATA pki_cipherText,PKI_DATA pki_plainText) throws IOException {
		int err = 0;
		if (raw_pri_key == null || raw_pri_key.getSize() == 0) return -1;
		if (pki_cipherText == null || pki_cipherText.getSize() == 0) return 0;
		String hm=Util.byteToHex(pki_cipherText.getValue());

		byte[] C1= Util.hexToByte(hm.substring(0, 130));
		byte[] C2= Util.hexToByte(hm.substring(130,(pki_cipherText.getSize()-97)*2+130));
		byte[] C3 = Util.hexToByte(hm.substring((pki_cipherText.getSize()-97)*2+130,(pki_cipherText.getSize()-97)*2+32*2+130));

		SM2 sm2 = SM2.Instance();
		BigInteger userD = new BigInteger(1, raw_pri_key.getValue());
		BigInteger r2 = new BigInteger(1, partTwoFactor.getValue());
		// doubleD is 2·d, so the point is (2d − r2)·C1. ECC_decrypt_ph_byKMC_PartOne reaches the
		// same point by subtracting a supplied point instead of a scalar multiple.
		BigInteger doubleD = userD.add(userD);

		ECPoint c1 = sm2.ecc_curve.decodePoint(C1);
		c1=createBasePointMultiplier().multiply(c1, doubleD).subtract(createBasePointMultiplier().multiply(c1, r2));
		Cipher cipher = new Cipher();
		cipher.Init_dec(c1);
		cipher.Decrypt(C2);

		byte[] plain = new byte[C2.length];
		System.arraycopy(C2,0,plain,0,C2.length);
		byte[] computedC3=new byte[32];

		cipher.Dofinal(computedC3);
		if(Arrays.equals(computedC3,C3)){
			err = 0;
		}
		else {

			err = -1;
		}

		pki_plainText.setSize(plain.length);
		pki_plainText.setValue(plain);

		return err;
	}

	public int ECC_decrypt_ph_byKMC_PartTwo(PKI_DATA raw_pri_key,PKI_DATA pki_cipherText, PKI_DATA pki_plainText) {

		if (raw_pri_key == null || raw_pri_key.getSize() == 0 || pki_cipherText == null || pki_cipherText.getSize() == 0) return -1;
		String hm=Util.byteToHex(pki_cipherText.getValue());
		PHlog.d(hm);

		byte[] C1= Util.hexToByte(hm.substring(0, 130));
		byte[] C2= Util.hexToByte(hm.substring(130,(pki_cipherText.getSize()-97)*2+130));
		byte[] C3 = Util.hexToByte(hm.substring((pki_cipherText.getSize()-97)*2+130,(pki_cipherText.getSize()-97)*2+32*2+130));

		SM2 sm2 = SM2.Instance();
		BigInteger userD = new BigInteger(1, raw_pri_key.getValue());

		ECPoint c1 = sm2.ecc_curve.decodePoint(C1);
		// pki_plainText receives the encoded point d·C1, not plaintext; this is the form
		// ECC_decrypt_ph_byKMC_PartOne decodes from partTwoPoint.
		c1=createBasePointMultiplier().multiply(c1, userD);

		pki_plainText.setValue(c1.getEncoded());
		pki_plainText.setSize(c1.getEncoded().length);

		return 0;
	}


	public int ECC_decrypt_ph_byKMC_PartOne(PKI_DATA raw_pri_key,PKI_DATA pki_cipherText, PKI_DATA partTwoPoint,PKI_DATA pki_plainText) {
		int err = 0;
		if (raw_pri_key == null || raw_pri_key.getSize() == 0) return -1;
		// Distinct codes: -1 for a missing key, -2 for a missing ciphertext, -3 for a check-value
		// mismatch, in which case the plaintext is still written.
		if (pki_cipherText == null || pki_cipherText.getSize() == 0) return -2;
		String hm=Util.byteToHex(pki_cipherText.getValue());

		byte[] C1= Util.hexToByte(hm.substring(0, 130));
		byte[] C2= Util.hexToByte(hm.substring(130,(pki_cipherText.getSize()-97)*2+130));
		byte[] C3 = Util.hexToByte(hm.substring((pki_cipherText.getSize()-97)*2+130,(pki_cipherText.getSize()-97)*2+32*2+130));

		SM2 sm2 = SM2.Instance();
		BigInteger userD = new BigInteger(1, raw_pri_key.getValue());
		BigInteger doubleD = userD.add(userD);

		ECPoint c1 = sm2.ecc_curve.decodePoint(C1);
		// When partTwoPoint is d'·C1 as produced by ECC_decrypt_ph_byKMC_PartTwo, the point is (2d
		// − d')·C1.
		c1=createBasePointMultiplier().multiply(c1, doubleD).subtract(sm2.ecc_curve.decodePoint(partTwoPoint.getValue()));
		Cipher cipher = new Cipher();
		cipher.Init_dec(c1);
		cipher.Decrypt(C2);

		byte[] plain = new byte[C2.length];
		System.arraycopy(C2,0,plain,0,C2.length);
		byte[] computedC3=new byte[32];

		cipher.Dofinal(computedC3);
		PHlog.d("C3: "+ HextoString.bytes2string(computedC3));
		PHlog.d("c3: "+HextoString.bytes2string(C3));
		if(Arrays.equals(computedC3,C3)){
			err = 0;
		}
		else {
			err=-3;
		}

		pki_plainText.setSize(plain.length);
		pki_plainText.setValue(plain);

		return err;

	}

	/**
	 * Returns a new comb multiplier on each call. Every scalar multiplication in this class goes
	 * through it, whichever point is multiplied.
	 */
	protected ECMultiplier createBasePointMultiplier()
	{
		return new FixedPointCombMultiplier();
	}

}
