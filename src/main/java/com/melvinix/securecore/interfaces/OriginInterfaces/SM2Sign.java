/*
 * Produces and checks curve signatures laid out as a 64-byte r||s pair, and splits signing into
 * steps that exchange nonces, points and partial scalars. SignData signs alone with one private
 * key. SignData_PartOne_1 yields a nonce and its point. SignData_PartTwo_1 combines a received
 * point with fresh nonces into r, s and t, and SignData_PartOne_2 combines a nonce, r and a
 * partial scalar into a final s. Every method reads n and the base point from params, so init must
 * run before any of them; nonces come from the random source set there.
 */
package com.melvinix.securecore.interfaces.OriginInterfaces;

import org.bouncycastle.crypto.KeyGenerationParameters;
import org.bouncycastle.crypto.params.ECDomainParameters;
import org.bouncycastle.crypto.params.ECKeyGenerationParameters;
import org.bouncycastle.math.ec.ECConstants;
import org.bouncycastle.math.ec.ECMultiplier;
import org.bouncycastle.math.ec.ECPoint;
import org.bouncycastle.math.ec.FixedPointCombMultiplier;
import org.bouncycastle.math.ec.WNafUtil;
import org.bouncycastle.util.BigIntegers;
import com.melvinix.securecore.bean.PKI_DATA;

import java.io.IOException;
import java.math.BigInteger;
import java.security.SecureRandom;

public class SM2Sign implements ECConstants {

	ECDomainParameters params;
	SecureRandom random;



	public void init(KeyGenerationParameters param) {
		ECKeyGenerationParameters ecParams = (ECKeyGenerationParameters) param;

		random = ecParams.getRandom();
		params = ecParams.getDomainParameters();

		if (random == null)
		{
			random = new SecureRandom();
		}
	}

	/**
	 * signData 私钥签名
	 *以私钥签名
	 * @param pki_DATA_d  私钥
	 * @param pki_DATA_M  数据信息
	 * @param pki_signData 签名结果
	 * @return 0成功，-1001参数无效
	 */
	public int SignData(PKI_DATA pki_DATA_d, PKI_DATA pki_DATA_M, PKI_DATA pki_signData)  throws IOException {
		// The bytes of pki_DATA_M are used directly as the integer e, with no hashing here. -1001
		// is returned before any random draw.
		if (pki_DATA_d == null || pki_DATA_d.getSize() == 0 || pki_DATA_M == null || pki_DATA_M.getSize() == 0)
		{
			return -1001;
		}
        //既是阶，又是整个密钥空间，同时还是密钥对G产生的子群的阶
		BigInteger n = params.getN();
		//获取阶的位数
		int nBitLength = n.bitLength();

		//计算R,实质上是求系数k来计算出椭圆曲线的点P1=k×G
		SM2 sm2 = SM2.Instance();

		// d=userD
		BigInteger d = new BigInteger(1, pki_DATA_d.getValue());

		// e
		BigInteger e = new BigInteger(1, pki_DATA_M.getValue());
		//k的NAF权重下限为阶位数的1/4
		int minWeight = nBitLength >>> 2;
		// Declared outside the loops because s must use the same k that produced the accepted r.
		BigInteger k = null;
		BigInteger r=null;
		BigInteger s=null;
		// The outer loop redraws k until r = (e + x(kG)) mod n is nonzero and its two's-complement
		// encoding is at least 32 bytes. The inner loop keeps k in [2, n−1] with NAF weight at
		// least nBitLength/4, which is 64 for the 256-bit n.
		do
		{
			do
			{
				//1、储存临时密钥 k∈[2,n-1]
				k = new BigInteger(nBitLength, random);
			}
			//对k进行验证
			while (k.compareTo(TWO) < 0 || k.compareTo(n) >= 0 || WNafUtil.getNafWeight(k) < minWeight);

			//2、计算椭圆曲线上的一个点p1,即kG
			ECPoint p1 = createBasePointMultiplier().multiply(params.getG(),k);


			//3、根据e和kG来计算r
			r = e.add(p1.getX().toBigInteger()).mod(n);
		}
		//对结果并进行验证，不满足时重新生成k
		while (r.equals(BigInteger.ZERO) || r.toByteArray().length < 32 );

		do
		{
			// s = (1 + d)⁻¹·(k − r·d) mod n; if d + 1 has no inverse mod n, modInverse throws
			// ArithmeticException.
			s=d.add(BigInteger.ONE).modInverse(n).multiply((k.subtract(d.multiply(r))).mod(n)).mod(n);
		}
		while (s.equals(BigInteger.ZERO));

		// r and s are left-padded to (256+7)/8 = 32 bytes each, giving a 64-byte r||s, the layout
		// verifySignData reads.
		byte[] rr= BigIntegers.asUnsignedByteArray((n.bitLength() + 7) / 8, r);
		byte[] ss= BigIntegers.asUnsignedByteArray((n.bitLength() + 7) / 8, s);
		byte[] result = new byte[rr.length + ss.length];
		System.arraycopy(rr, 0, result, 0, (n.bitLength() + 7) / 8);
		System.arraycopy(ss, 0, result, (n.bitLength() + 7) / 8, (n.bitLength() + 7) / 8);
		pki_signData.setValue(result);
		pki_signData.setSize(result.length);

		return 0;
	}


	//签名的第一部分第一个函数
	public int SignData_PartOne_1(PKI_DATA K1,PKI_DATA k2) throws IOException{
        //既是阶，又是整个密钥空间，同时还是密钥对G产生的子群的阶
		BigInteger n = params.getN();
		//获取阶的位数
		int nBitLength = n.bitLength();
		//计算R,实质上是求系数k来计算出椭圆曲线的点P1=k×G

		//k的NAF权重下限为阶位数的1/4
		int minWeight = nBitLength >>> 2;

		BigInteger k = null;
		do
		{
			//1、储存临时密钥 k∈[2,n-1]
			k = new BigInteger(nBitLength, random);
		}
		//对k进行验证
		while (k.compareTo(TWO) < 0 || k.compareTo(n) >= 0 || WNafUtil.getNafWeight(k) < minWeight );

		//2、计算椭圆曲线上的一个点p1,即kG
		ECPoint p1 = createBasePointMultiplier().multiply(params.getG(),k);

		K1.setValue(p1.getEncoded());
		K1.setSize(p1.getEncoded().length);

		// k2 receives k as a fixed-width unsigned value, the form SignData_PartOne_2 reads back
		// with new BigInteger(1, …).
		k2.setValue(BigIntegers.asUnsignedByteArray((n.bitLength() + 7) / 8, k));
		k2.setSize(k2.getValue().length);

		return 0;
	}

	//签名直接将相关联的数据进行求和
	public int SignData_PartOne_2(PKI_DATA pki_DATA_d, PKI_DATA k2,PKI_DATA r2,PKI_DATA e,PKI_DATA s2,PKI_DATA pki_signData) throws IOException{

        //既是阶，又是整个密钥空间，同时还是密钥对G产生的子群的阶
		BigInteger n = params.getN();
		n.bitLength();
		// d=userD
		BigInteger d = new BigInteger(1, pki_DATA_d.getValue());

		BigInteger k = new BigInteger(1, k2.getValue());
		BigInteger r = new BigInteger(1, r2.getValue());
		BigInteger eValue = new BigInteger(1, e.getValue());
		BigInteger S2 = new BigInteger(1, s2.getValue());


		BigInteger s=null;


		do{
			// s = (k·d·e + k·S2 − r) mod n, with every input read as unsigned big-endian; none of
			// the six arguments is checked, so all must be non-null.
			s=k.multiply(d).multiply(eValue).add(k.multiply(S2)).subtract(r).mod(n);
		}
		while (s.equals(BigInteger.ZERO));

		byte[] rr= BigIntegers.asUnsignedByteArray((n.bitLength() + 7) / 8, r);
		byte[] ss= BigIntegers.asUnsignedByteArray((n.bitLength() + 7) / 8, s);

		byte[] result = new byte[rr.length + ss.length];
		System.arraycopy(rr, 0, result, 0, (n.bitLength() + 7) / 8);
		System.arraycopy(ss, 0, result, (n.bitLength() + 7) / 8, (n.bitLength() + 7) / 8);

		pki_signData.setValue(result);
		pki_signData.setSize(result.length);

		return 0;
	}


	//分部签名的第二部分第一个函数

	public int SignData_PartTwo_1(PKI_DATA pki_DATA_d,PKI_DATA cm,PKI_DATA e,PKI_DATA r2,
									PKI_DATA s2,PKI_DATA t2)  throws IOException {
		// -1001 for a missing key, digest or point; r2, s2 and t2 are written without checks and
		// must be non-null.
		if (pki_DATA_d == null || pki_DATA_d.getSize() == 0 || e == null || e.getSize() == 0 || cm == null || cm.getSize() == 0)
		{
			return -1001;
		}
        //既是阶，又是整个密钥空间，同时还是密钥对G产生的子群的阶
		BigInteger n = params.getN();
		//获取阶的位数
		int nBitLength = n.bitLength();
		//计算R,实质上是求系数k来计算出椭圆曲线的点P1=k×G
		SM2 sm2 = SM2.Instance();
		ECPoint c1 = sm2.ecc_curve.decodePoint(cm.getValue());
		// d=userD
		BigInteger d = new BigInteger(1, pki_DATA_d.getValue());
		// e
		BigInteger eValue = new BigInteger(1, e.getValue());
		//k的NAF权重下限为阶位数的1/4
		int minWeight = nBitLength >>> 2;
		BigInteger k1 = null;
		BigInteger k2 = null;
		BigInteger r=null;
		BigInteger s=null;
		BigInteger t=null;
		// Each round draws k1 and k2 under the same range and weight rules as SignData plus a
		// 32-byte minimum encoding, then forms P = k1·G + k2·C, where C is the decoded cm point.
		while(true)
		{
			do
			{
				//1、储存临时密钥 k∈[2,n-1]
				k1 = new BigInteger(nBitLength, random);
			}
			//对k进行验证
			while (k1.compareTo(TWO) < 0 || k1.compareTo(n) >= 0 || WNafUtil.getNafWeight(k1) < minWeight || k1.toByteArray().length < 32);

			do
			{
				//1、储存临时密钥 k∈[2,n-1]
				k2 = new BigInteger(nBitLength, random);
			}
			//对k进行验证
			while (k2.compareTo(TWO) < 0 || k2.compareTo(n) >= 0 || k2.toByteArray().length < 32 || WNafUtil.getNafWeight(k2) < minWeight);

			//2、计算椭圆曲线上的一个点p1,即kG
			ECPoint p2 = createBasePointMultiplier().multiply(params.getG(),k1);
			p2=createBasePointMultiplier().multiply(c1,k2).add(p2);

			//3、根据d和点p2来计算r
			r =  d.add(p2.getX().toBigInteger()).mod(n);
			// r = (d + x(P)) mod n, with d added rather than multiplied; the round repeats until r
			// is nonzero and encodes to at least 32 bytes.
			if(!r.equals(BigInteger.ZERO) && r.toByteArray().length >= 32)
			{
				break;
			}
		}

		// s = e·k2 mod n and t = e·(r + k1) mod n; all three outputs are padded to 32 bytes.
		s=eValue.multiply(k2).mod(n);
		t=eValue.multiply(r.add(k1)).mod(n);

		r2.setValue(BigIntegers.asUnsignedByteArray((n.bitLength() + 7) / 8, r));
		r2.setSize(r2.getValue().length);
		s2.setValue(BigIntegers.asUnsignedByteArray((n.bitLength() + 7) / 8, s));
		s2.setSize(s2.getValue().length);
		t2.setValue(BigIntegers.asUnsignedByteArray((n.bitLength() + 7) / 8, t));
		t2.setSize(s2.getValue().length);

		return 0;
	}

	/**
	 * verifySignData 验签
	 *
	 * @param e         待验证的数据摘要
	 * @param pubkey
	 * @param signdata1
	 * @return 0验证通过，-1 r为0，-2验证失败
	 */
	public int verifySignData(PKI_DATA e, PKI_DATA pubkey, PKI_DATA signdata1) throws IOException{

		//既是阶，又是整个密钥空间，同时还是密钥对G产生的子群的阶
		BigInteger n = params.getN();
		n.bitLength();

		BigInteger ee = new BigInteger(1,e.getValue());

		SM2 sm2 = SM2.Instance();
		ECPoint p = sm2.ecc_curve.decodePoint(pubkey.getValue());//准备要验证的公钥
		//获取签名
		byte r[] = new byte[32];
		byte s[] = new byte[32];

		byte[] signData=signdata1.getValue();
		// Fewer than 64 bytes fails with -2. Bytes 0–31 are r, bytes 32–63 are s, and any bytes
		// after that are ignored.
		if (signData.length < 64) {
			return -2;
		}
		System.arraycopy(signData, 0, r, 0, r.length);
		System.arraycopy(signData, r.length, s, 0, s.length);

		BigInteger rr=new BigInteger(1, r);
		BigInteger ss=new BigInteger(1, s);
		BigInteger t= rr.add(ss).mod(n);



		if (rr.intValue()==0) {
			return -1;}
		// Both r and s must lie in [1, n−1], and t = (r + s) mod n must be nonzero.
		if (rr.compareTo(BigInteger.ONE) < 0 || rr.compareTo(n) >= 0) {
			return -2;
		}
		if (ss.compareTo(BigInteger.ONE) < 0 || ss.compareTo(n) >= 0) {
			return -2;
		}
		if (t.signum() == 0) {
			return -2;
		}
		// Accepts when (e + x(s·G + t·P)) mod n equals r. For SignData output, s·(1+d) + r·d = k
		// and t = r + s, so s + t·d = k, the point is kG, and the sum reproduces r.
		ECPoint p1=createBasePointMultiplier().multiply(params.getG(), ss);
		BigInteger p2 = createBasePointMultiplier().multiply(p,t).add(p1).getX().toBigInteger();
		BigInteger p2r =ee.add(p2).mod(n);

		if (p2r.compareTo(rr)==0) {
			return 0;
		}
		return -2;
	}



	/**
	 * Returns a new comb multiplier on each call, used here for both base-point and public-key
	 * multiplications.
	 */
	protected ECMultiplier createBasePointMultiplier()
	{
		return new FixedPointCombMultiplier();
	}

}
