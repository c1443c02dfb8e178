/*
 * Builds an elliptic-curve domain from six hex constants and initialises a key-pair generator and
 * the signing, utility, digest and encryption helpers from one shared key-generation parameter
 * set. Field initialisers build the numbers, field elements, curve, base point and domain in that
 * order. The constructor then wires every helper to the same domain and random source. Nothing is
 * cached between instances, so each object carries its own curve and helpers.
 */
package com.melvinix.securecore.interfaces.OriginInterfaces;

import org.bouncycastle.crypto.params.ECDomainParameters;
import org.bouncycastle.crypto.params.ECKeyGenerationParameters;
import org.bouncycastle.math.ec.ECCurve;
import org.bouncycastle.math.ec.ECFieldElement;
import org.bouncycastle.math.ec.ECPoint;
import com.melvinix.securecore.utils.ECKeyPairGenerator1;

import java.math.BigInteger;
import java.security.SecureRandom;

public class SM2
{

	/**
	 * Returns a new SM2 on every call, which rebuilds the curve objects and helpers and draws a
	 * new SecureRandom; SM2Enc and SM2Sign call this once per operation.
	 */
	public static SM2 Instance() {
		return new SM2();
	}
	
	/**
	 * Curve constants as big-endian hex in the fixed order p, a, b, n, gx, gy. The field
	 * initialisers below read them by index, so reordering the array changes the curve.
	 */
	public static  String[] ecc_param = { 
			"FFFFFFFEFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFF00000000FFFFFFFFFFFFFFFF", // p
			"FFFFFFFEFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFF00000000FFFFFFFFFFFFFFFC", // a
			"28E9FA9E9D9F5E344D5A9E4BCF6509A7F39789F515AB8F92DDBCBD414D940E93", // b
			"FFFFFFFEFFFFFFFFFFFFFFFFFFFFFFFF7203DF6B21C6052B53BBF40939D54123", // n
			"32C4AE2C1F1981195F9904466A39C9948FE30BBFF2660BE1715A4589334C74C7", // gx
			"BC3736A2F4F6779C59BDCEE36B692153D0A9877CC62A474002DF32E52139F0A0" }; // gy

	/**
	 * Parsed as hex with no sign character, so each value is positive whatever its leading digit.
	 */
	public final BigInteger ecc_p = new BigInteger(ecc_param[0], 16);
	public final BigInteger ecc_a = new BigInteger(ecc_param[1], 16);
	public final BigInteger ecc_b = new BigInteger(ecc_param[2], 16);
	public final BigInteger ecc_n = new BigInteger(ecc_param[3], 16);
	public final BigInteger ecc_gx = new BigInteger(ecc_param[4], 16);
	public final BigInteger ecc_gy = new BigInteger(ecc_param[5], 16);


	/**
	 * Field initialisers run in declaration order, so the coordinates, curve, base point and
	 * domain rely on the BigInteger fields above already being set.
	 */
	public final ECFieldElement ecc_gx_fieldelement = new ECFieldElement.Fp(ecc_p, ecc_gx);
	public final ECFieldElement ecc_gy_fieldelement = new ECFieldElement.Fp(ecc_p, ecc_gy);
	//获取椭圆曲线类
	public final ECCurve ecc_curve = new ECCurve.Fp(ecc_p, ecc_a, ecc_b);
	//椭圆曲线规定的基点
	public final ECPoint ecc_point_g = new ECPoint.Fp(ecc_curve,
			ecc_gx_fieldelement, ecc_gy_fieldelement);

	//建立椭圆曲线的参数空间
	public final ECDomainParameters ecc_bc_spec = new ECDomainParameters(ecc_curve, 
			ecc_point_g, ecc_n);

	//密钥对生成器
	public final ECKeyPairGenerator1 ecc_key_pair_generator;
	
	//签名对象
	public final SM2Sign			sm2Sign;
	
	
	public final SM2Utils			sm2Utils;
	
	public final SM3Digest			sm3Digest;
	
	public final SM2Enc			sm2Enc;
	
	public SM2() {
		ECKeyGenerationParameters ecc_ecgenparam;
		
		// One parameter object carrying one SecureRandom goes to every component, so all of them
		// share the same domain and random source; SM2Enc and SM2Sign cast it back to
		// ECKeyGenerationParameters in their init.
		ecc_ecgenparam = new ECKeyGenerationParameters(ecc_bc_spec, new SecureRandom());
		

		ecc_key_pair_generator = new ECKeyPairGenerator1();
		
		ecc_key_pair_generator.init(ecc_ecgenparam);
		
		sm2Sign = new SM2Sign();
		sm2Sign.init(ecc_ecgenparam);
		
		sm2Utils = new SM2Utils();
		sm2Utils.init(ecc_ecgenparam);
		
		sm3Digest = new SM3Digest();
		sm3Digest.init(ecc_ecgenparam);
		
		sm2Enc = new SM2Enc();
		sm2Enc.init(ecc_ecgenparam);
		
		
	}
}
