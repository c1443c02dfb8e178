/*
 * Checks the SM2 sign and encrypt engines against fixed hex key vectors. A two-party signature is
 * built in three ordered calls through the shared SM2Sign. It must verify against the matching
 * public key and fail for a changed digest, another key or a wrong share. A single-party signature
 * and two encrypt/decrypt utilities are checked the same way, with decryption giving null for a
 * wrong key or an altered ciphertext.
 */
package com.melvinix.securecore.interfaces.OriginInterfaces;

import static org.junit.Assert.*;

import com.melvinix.securecore.bean.PKI_DATA;
import com.melvinix.securecore.utils.HextoString;
import com.melvinix.securecore.utils.Util;

import org.junit.Test;

/** Job 10: SM2Test, and what its two-party signature and encryption steps compute over its own vectors. */
public class SM2EngineTest {
    private static final String PUB = "04FD1C06D9024C87CAA1E89C5D6BEABD6A435F3FC167799AF37A415DE4486847E2684DC11756E408D7C7336FFC78F878CC1B0675C62D016232C7B7242A4E8AB398";
    private static final String D1 = "6030DB69C52C4AADD0CD19985A7C9CF0ABA1FA1F80E028B3A28DCB81BD5B475C";
    private static final String D2 = "93A5AB23939B6A3757DEF818B3EFAB40495A5FD2063674BD06C4D17968FD1076";
    private static final String DIGEST = "3690655E33D5EA3D9A4AE1A1ADD766FDEA045CDEAA43A9206FB8C430CEFE0D94";
    private static final String ENC_PUB = "04A9D25DF8660BEED2E2AD6D198469F79F99BE71FEFE09B0D763E0A74A2A4D5E22A9AA609D7CB85780BEA5771FFA98036640A40EB57CE8C40D2151CC0AF5B752FD";
    private static final String ENC_D = "00EDE989052C060655C54F620E50732AFF69581328FDDBE1BF4CA2B2E57F248D51";

    /**
     * Engine reached through SM2.Instance(); every test in this class signs and verifies with it.
     */
    private final SM2Sign sign = SM2.Instance().sm2Sign;

    private static PKI_DATA data(String hex) {
        return new PKI_DATA(HextoString.string2bytes(hex));
    }

    /**
     * Runs the split signing order: PartOne_1 fills q1 and k1, PartTwo_1 uses the digest, q1 and
     * the D2 share to fill r, s2 and s3, and PartOne_2 joins k1, deviceShare and those three into
     * signature; each step must return 0.
     */
    private PKI_DATA coSign(String digest, String deviceShare) throws Exception {
        PKI_DATA q1 = new PKI_DATA(), k1 = new PKI_DATA(), r = new PKI_DATA(), s2 = new PKI_DATA(), s3 = new PKI_DATA();
        PKI_DATA signature = new PKI_DATA();
        assertEquals(0, sign.SignData_PartOne_1(q1, k1));
        assertEquals(0, sign.SignData_PartTwo_1(data(digest), q1, data(D2), r, s2, s3));
        assertEquals(0, sign.SignData_PartOne_2(k1, data(deviceShare), r, s2, s3, signature));
        return signature;
    }

    @Test
    public void sm2TestRunsToItsEnd() throws Exception {
        SM2Test.main(new String[0]);
    }

    @Test
    public void twoPartySignatureVerifiesOnlyForItsDigestKeyAndShares() throws Exception {
        PKI_DATA signature = coSign(DIGEST, D1);
        assertEquals(0, sign.verifySignData(data(DIGEST), data(PUB), signature));
        // Replacing every '3' changes the digest, so the same signature must now fail.
        assertNotEquals(0, sign.verifySignData(data(DIGEST.replace('3', '4')), data(PUB), signature));
        assertNotEquals(0, sign.verifySignData(data(DIGEST), data(ENC_PUB), signature));
        // Passing D2 as the device share still completes all three steps with 0, yet the result
        // does not verify; D1 is the share that pairs with D2 for PUB.
        assertNotEquals(0, sign.verifySignData(data(DIGEST), data(PUB), coSign(DIGEST, D2)));
    }

    @Test
    public void singlePartySignatureVerifiesUnderItsKeyOnly() throws Exception {
        PKI_DATA signature = new PKI_DATA();
        assertEquals(0, sign.SignData(data(ENC_D), data(DIGEST), signature));
        assertEquals(0, sign.verifySignData(data(DIGEST), data(ENC_PUB), signature));
        assertNotEquals(0, sign.verifySignData(data(DIGEST), data(PUB), signature));
    }

    @Test
    public void encryptDecryptGivesBackHelloWorldOnlyWithItsKey() throws Exception {
        SM2Utils utils = new SM2Utils();
        String cipher = utils.encrypt(Util.hexToByte(ENC_PUB), "hello world!".getBytes());
        assertEquals("hello world!", new String(utils.decrypt(Util.hexToByte(ENC_D), Util.hexToByte(cipher))));
        assertNull(utils.decrypt(Util.hexToByte(D1), Util.hexToByte(cipher)));
        SM2Enc enc = SM2.Instance().sm2Enc;
        byte[] tampered = Util.hexToByte(enc.encrypt(Util.hexToByte(ENC_PUB), "hello world!".getBytes()));
        assertEquals("hello world!", new String(enc.decrypt(Util.hexToByte(ENC_D), tampered.clone())));
        // The clone above leaves this array exactly as encrypt returned it; flipping one bit at
        // index 70 must make decrypt give null.
        tampered[70] ^= 1;
        assertNull(enc.decrypt(Util.hexToByte(ENC_D), tampered));
    }
}
