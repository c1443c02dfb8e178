/*
 * Wraps the SM2 singleton's curve and key generator, plus the Cipher helper, to create key pairs,
 * encrypt and decrypt, and decrypt with a private key split into two shares. Ciphertext is handled
 * as C1 || C2 || C3: a 65-byte point (130 hex characters), the body, and a 32-byte check value
 * from Cipher.Dofinal. Every decrypt path slices its input by those offsets and rebuilds the
 * shared point from C1. It then runs Cipher over C2 in place and accepts the result only when the
 * recomputed check value equals C3.
 */
package com.melvinix.securecore.interfaces.OriginInterfaces;

import org.bouncycastle.crypto.AsymmetricCipherKeyPair;
import org.bouncycastle.crypto.KeyGenerationParameters;
import org.bouncycastle.crypto.params.ECDomainParameters;
import org.bouncycastle.crypto.params.ECKeyGenerationParameters;
import org.bouncycastle.crypto.params.ECPrivateKeyParameters;
import org.bouncycastle.crypto.params.ECPublicKeyParameters;
import org.bouncycastle.math.ec.ECMultiplier;
import org.bouncycastle.math.ec.ECPoint;
import org.bouncycastle.math.ec.FixedPointCombMultiplier;
import org.bouncycastle.util.BigIntegers;
import com.melvinix.securecore.bean.PKI_DATA;
import com.melvinix.securecore.utils.Cipher;
import com.melvinix.securecore.utils.PHlog;
import com.melvinix.securecore.utils.Util;

import java.io.IOException;
import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.Arrays;

public class SM2Utils {
        /**
         * Set only by init. The other methods here take the curve from SM2.Instance() instead.
         */
        ECDomainParameters params;
        SecureRandom random;

                /**
                 * The argument must be an ECKeyGenerationParameters, or the cast throws
                 * ClassCastException. A null random source is replaced by a new SecureRandom.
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
         * Draws one pair from the shared generator, writes the encoded public point and the
         * private scalar into the holders with matching sizes, and always returns 0.
         */
        public int generateKeyPair(PKI_DATA Q_bytes, PKI_DATA d_bytes) {

                AsymmetricCipherKeyPair ecc_key_pairQ=SM2.Instance().ecc_key_pair_generator.generateKeyPair();
                // 获取私钥
                ECPrivateKeyParameters ecpriv =
                        (ECPrivateKeyParameters)ecc_key_pairQ.getPrivate();

                // 获取公钥
                ECPublicKeyParameters ecpub =
                        (ECPublicKeyParameters)ecc_key_pairQ.getPublic();

                BigInteger d = ecpriv.getD();
                ECPoint Q = ecpub.getQ();
                Q_bytes.setValue(Q.getEncoded());
                Q_bytes.setSize(Q.getEncoded().length);
                // The scalar is left-padded to exactly 32 bytes, so d = 1 becomes 31 zero bytes
                // followed by 01. A wider value makes asUnsignedByteArray throw.
                d_bytes.setValue(BigIntegers.asUnsignedByteArray(32, d));
                d_bytes.setSize(d_bytes.getValue().length);
                return 0;
        }

        /**
         * PartOne creates the first pair, and PartTwo derives the second pair from the first
         * public key.
         */
        public int generateKeyPair(PKI_DATA Q_bytes, PKI_DATA d_bytes,PKI_DATA d2_bytes) {

                SM2 sm2 = SM2.Instance();

                AsymmetricCipherKeyPair aliceP = sm2.ecc_key_pair_generator.generateKeyPair_PartOne();
                ECPrivateKeyParameters ecpriv =
                        (ECPrivateKeyParameters)aliceP.getPrivate();

                ECPublicKeyParameters ecpub =
                        (ECPublicKeyParameters)aliceP.getPublic();

                AsymmetricCipherKeyPair bobP = sm2.ecc_key_pair_generator.generateKeyPair_PartTwo(ecpub);
                ECPrivateKeyParameters ecpriv2 =
                        (ECPrivateKeyParameters)bobP.getPrivate();

                ECPublicKeyParameters ecpub2 =
                        (ECPublicKeyParameters)bobP.getPublic();
                BigInteger d = ecpriv.getD();

                BigInteger d2 = ecpriv2.getD();
                // Only the second pair's public point is exported, as the joint public key.
                // d_bytes and d2_bytes hold the two private shares.
                ECPoint Q = ecpub2.getQ();

        Q_bytes.setValue(Q.getEncoded());
                Q_bytes.setSize(Q.getEncoded().length);
                d_bytes.setValue(BigIntegers.asUnsignedByteArray(32, d));
                d_bytes.setSize(d_bytes.getValue().length);
                d2_bytes.setValue(BigIntegers.asUnsignedByteArray(32, d2));
                d2_bytes.setSize(d2_bytes.getValue().length);
                return 0;
        }

        /**
         * 加密
         */
        public String encrypt(byte[] publicKey, byte[] data) throws IOException {
                // Null or empty input returns null rather than throwing, so callers must check the
                // result.
                if (publicKey == null || publicKey.length == 0) {
                        return null;
                }

                if (data == null || data.length == 0) {
                        return null;
                }

                // The buffer passed to Encrypt becomes C2, so working on a copy leaves the
                // caller's array unchanged.
                byte[] source = new byte[data.length];
                System.arraycopy(data, 0, source, 0, data.length);

                Cipher cipher = new Cipher();
                SM2 sm2 = SM2.Instance();
                // decodePoint throws if the key is not a valid point encoding on the curve.
                // Init_enc returns the point emitted as C1.
                ECPoint c1 = cipher.Init_enc(sm2, sm2.ecc_curve.decodePoint(publicKey));
                cipher.Encrypt(source);

                byte[] c3 = new byte[32];
                cipher.Dofinal(c3);

                PHlog.d("C1 " + Util.byteToHex(c1.getEncoded()));
                PHlog.d("C2 " + Util.byteToHex(source));
                PHlog.d("C3 " + Util.byteToHex(c3));
                // Example: the 12-byte "hello world!" gives 65 + 12 + 32 = 109 bytes, returned as
                // 218 hex characters.
                return Util.byteToHex(c1.getEncoded()) + Util.byteToHex(source) + Util.byteToHex(c3);
        }

        /**
         * 解密
         */
       public byte[] decrypt(byte[] privateKey, byte[] encryptedData) throws IOException {
                if (privateKey == null || privateKey.length == 0) {
                        return null;
                }

               if (encryptedData == null || encryptedData.length == 0) {
                       return null;
               }

                String data = Util.byteToHex(encryptedData);

                byte[] c1Bytes = Util.hexToByte(data.substring(0,130));
                // 97 is the 65-byte C1 plus the 32-byte C3. For a 109-byte input, c2Len is 12, C2
                // spans characters 130 to 154 and C3 spans 154 to 218. Input shorter than 97 bytes
                // gives a negative length, and substring throws.
                int c2Len = encryptedData.length - 97;
                byte[] c2 = Util.hexToByte(data.substring(130,130 + 2 * c2Len));
                byte[] c3 = Util.hexToByte(data.substring(130 + 2 * c2Len,194 + 2 * c2Len));

                PHlog.d("c1Bytes " + Util.byteToHex(c1Bytes));
                PHlog.d("c2 " + Util.byteToHex(c2));
                PHlog.d("c3 " + Util.byteToHex(c3));

                SM2 sm2 = SM2.Instance();
                // The key bytes are read as an unsigned big-endian number, so a leading 00 byte
                // has no effect.
                BigInteger userD = new BigInteger(1, privateKey);
                ECPoint c1 = sm2.ecc_curve.decodePoint(c1Bytes);
                Cipher cipher = new Cipher();
                cipher.Init_dec(userD, c1);
                cipher.Decrypt(c2);
                byte[] c32 = new byte[32];
                cipher.Dofinal(c32);
                // The plaintext is returned only when the recomputed check value matches C3. Any
                // mismatch yields null.
                if(Arrays.equals(c32,c3)){
                        return c2;
                }

                return null;
        }

        /**
         * Returns -1 when kA is missing, 0 without touching outData when inData is empty, -1 on a
         * C3 mismatch, and 0 with the plaintext in outData on success.
         */
        public int  ECC_decrypt_ph_byKMC(PKI_DATA kA, PKI_DATA kB, PKI_DATA inData, PKI_DATA outData) throws IOException {
                if(kA == null || kA.getSize() == 0)
                {
                        return -1;
                }
                if(inData == null || inData.getSize() == 0)
                {
                        return 0;
                }
                String data = Util.byteToHex(inData.getValue());
                byte[] c1Bytes = Util.hexToByte(data.substring(0,130));
                int c2Len = inData.getSize()-97;
                byte[] c2 = Util.hexToByte(data.substring(130, 130 + 2 * c2Len));
                byte[] c3 = Util.hexToByte(data.substring( 130 + 2 * c2Len,194 + 2 * c2Len));

				SM2 sm2 = SM2.Instance();
				BigInteger D1 = new BigInteger(1,kA.getValue());
                    BigInteger D2 = new BigInteger(1, kB.getValue());
				// The shared point is (D1 + D1)·C1 − D2·C1.
				BigInteger key = D1.add(D1);

				ECPoint c1 = sm2.ecc_curve.decodePoint(c1Bytes);
				ECPoint temp = createBasePointMultiplier().multiply(c1, key);
				ECPoint sharedPoint = temp.subtract(createBasePointMultiplier().multiply(c1,D2));

                Cipher cipher = new Cipher();
                cipher.Init_dec(sharedPoint);
                cipher.Decrypt(c2);
                byte[] c32 = new byte[32];
                cipher.Dofinal(c32);
                if (!Arrays.equals(c32, c3)) {
                        return -1;
                }

                outData.setSize(c2.length);
                outData.setValue(c2);
                return 0;
        }

    /**
     * Multiplies C1 by this share and writes the encoded point to outData for PartOne. It returns
     * 0 without writing outData when inData is empty.
     */
    public int  ECC_decrypt_ph_byKMC_PartTwo(PKI_DATA kA, PKI_DATA inData, PKI_DATA outData) throws IOException {
        if(kA == null || kA.getSize() == 0)
        {
            return -1;
        }
        if(inData == null || inData.getSize() == 0)
        {
            return 0;
        }
        String data = Util.byteToHex(inData.getValue());
        PHlog.d(data);
        byte[] c1Bytes = Util.hexToByte(data.substring(0,130));
        int c2Len = inData.getSize()-97;
        byte[] c2 = Util.hexToByte(data.substring(130, 130 + 2 * c2Len));
        byte[] c3 = Util.hexToByte(data.substring( 130 + 2 * c2Len,194 + 2 * c2Len));


        SM2 sm2 = SM2.Instance();
        BigInteger D1 = new BigInteger(1,kA.getValue());

        ECPoint c1 = sm2.ecc_curve.decodePoint(c1Bytes);
        ECPoint temp = createBasePointMultiplier().multiply(c1, D1);

        outData.setValue(temp.getEncoded());
        outData.setSize(temp.getEncoded().length);

        return 0;
    }

    /**
     * Computes (D1 + D1)·C1 from its share and subtracts the point from PartTwo. This gives the
     * same shared point and return codes as ECC_decrypt_ph_byKMC when PartTwo ran with the other
     * share.
     */
    public int  ECC_decrypt_ph_byKMC_PartOne(PKI_DATA kA, PKI_DATA inData, PKI_DATA partTwoPoint, PKI_DATA outData) throws IOException {
        if(kA == null || kA.getSize() == 0)
        {
            return -1;
        }
        if(inData == null || inData.getSize() == 0)
        {
            return 0;
        }
        String data = Util.byteToHex(inData.getValue());
        byte[] c1Bytes = Util.hexToByte(data.substring(0,130));
        int c2Len = inData.getSize()-97;
        byte[] c2 = Util.hexToByte(data.substring(130, 130 + 2 * c2Len));
        byte[] c3 = Util.hexToByte(data.substring( 130 + 2 * c2Len,194 + 2 * c2Len));


        SM2 sm2 = SM2.Instance();
        BigInteger D1 = new BigInteger(1,kA.getValue());
        BigInteger key = D1.add(D1);

        ECPoint c1 = sm2.ecc_curve.decodePoint(c1Bytes);
        ECPoint temp = createBasePointMultiplier().multiply(c1, key);
        ECPoint sharedPoint = temp.subtract(sm2.ecc_curve.decodePoint(partTwoPoint.getValue()));

        Cipher cipher = new Cipher();
        cipher.Init_dec(sharedPoint);
        cipher.Decrypt(c2);
        byte[] c32 = new byte[32];
        cipher.Dofinal(c32);
        if (!Arrays.equals(c32, c3)) {
            return -1;
        }

        outData.setSize(c2.length);
        outData.setValue(c2);

        return 0;
    }


        /**
         * Returns a new FixedPointCombMultiplier on each call. Because it is protected, a subclass
         * can supply a different ECMultiplier.
         */
        protected ECMultiplier createBasePointMultiplier()
        {
                return new FixedPointCombMultiplier();
        }


}
