/*
 * Runs a manual walk-through of the SM2 helpers and logs every result through PHlog instead of
 * checking it. It generates a two-share key pair, then runs the three-step split signature (part
 * one, part two, part one again) and verifies the signature. It then encrypts a string with a
 * fixed public key and decrypts it with a fixed private key. Last, it calls the KMC key generator
 * and both forms of split decryption: the single call, and the PartTwo-then-PartOne sequence,
 * which passes its intermediate point through part2_out.
 */
package com.melvinix.securecore.interfaces.OriginInterfaces;

import com.melvinix.securecore.bean.PKI_DATA;
import com.melvinix.securecore.utils.HextoString;
import com.melvinix.securecore.utils.PHlog;
import com.melvinix.securecore.utils.Util;

public class SM2Test {
    public static void main(String[] args) throws Exception {
        // Singleton that supplies the curve, the key generator and the sm2Sign object used by
        // every step below.
        SM2 sM2=SM2.Instance();

        PKI_DATA icc_pub_k = new PKI_DATA();
        PKI_DATA inter_pri_k = new PKI_DATA();
        PKI_DATA inter_pri_k2 = new PKI_DATA();
        SM2Utils sm2Utils = new SM2Utils();
        // Fills the public point and the two private shares, which are then logged as hex.
        sm2Utils.generateKeyPair(icc_pub_k,inter_pri_k,inter_pri_k2);
        PHlog.d("pri1: "+HextoString.bytes2string(inter_pri_k.getValue())+inter_pri_k2.getSize());
        PHlog.d("pri2: "+HextoString.bytes2string(inter_pri_k2.getValue())+inter_pri_k2.getSize());

        byte[] info2 = "hello world!".getBytes();
        PKI_DATA Z = new PKI_DATA(HextoString.string2bytes("04FD1C06D9024C87CAA1E89C5D6BEABD6A435F3FC167799AF37A415DE4486847E2684DC11756E408D7C7336FFC78F878CC1B0675C62D016232C7B7242A4E8AB398"));

        PKI_DATA private_A_sk=new PKI_DATA(HextoString.string2bytes("6030DB69C52C4AADD0CD19985A7C9CF0ABA1FA1F80E028B3A28DCB81BD5B475C"));
        PKI_DATA private_B_sk=new PKI_DATA(HextoString.string2bytes("93A5AB23939B6A3757DEF818B3EFAB40495A5FD2063674BD06C4D17968FD1076"));

        SM2Sign sM2Sign = new SM2Sign();
        PKI_DATA Q1=new PKI_DATA();
        PKI_DATA K1=new PKI_DATA();
        // First signing step. Q1 and K1 are output holders that the later steps read, so this call
        // must run first.
        PHlog.d("sM2Sign.SignData_PartOne: "+sM2.sm2Sign.SignData_PartOne_1(Q1,K1));
        PHlog.d("Q1: "+HextoString.bytes2string(Q1.getValue()));
        PHlog.d("K1: "+HextoString.bytes2string(K1.getValue()));

        PKI_DATA PriData=new PKI_DATA(HextoString.string2bytes("3690655E33D5EA3D9A4AE1A1ADD766FDEA045CDEAA43A9206FB8C430CEFE0D94"));
        PKI_DATA R=new PKI_DATA();
        PKI_DATA S2=new PKI_DATA();
        PKI_DATA S3=new PKI_DATA();
        // Second step combines PriData, the Q1 from step one and private_B_sk, and writes R, S2
        // and S3 for the final step.
        PHlog.d("sM2Sign.SignData_PartTwo_1: "+sM2.sm2Sign.SignData_PartTwo_1(PriData,Q1,private_B_sk,R,S2,S3));
        PHlog.d("R: "+HextoString.bytes2string(R.getValue()));
        PHlog.d("S2: "+HextoString.bytes2string(S2.getValue()));
        PHlog.d("S3: "+HextoString.bytes2string(S3.getValue()));
        PKI_DATA SignData=new PKI_DATA();
        // Final step uses the K1 kept from step one, private_A_sk and the step-two outputs to
        // assemble SignData.
        PHlog.d("sM2Sign.SignData_PartOne_2: "+sM2.sm2Sign.SignData_PartOne_2(K1,private_A_sk,R,S2,S3,SignData));
        PHlog.d("outSignData: "+HextoString.bytes2string(SignData.getValue()));
        // Checks SignData against PriData and the point Z. The result is only logged.
        PHlog.d("verifySignData: "+sM2.sm2Sign.verifySignData(PriData,Z,SignData));
        PHlog.d("加密: ");
        // Returns the hex of C1, C2 and C3 concatenated, or null when the key or the message is
        // empty.
        String enc_new = sm2Utils.encrypt(Util.hexToByte("04A9D25DF8660BEED2E2AD6D198469F79F99BE71FEFE09B0D763E0A74A2A4D5E22A9AA609D7CB85780BEA5771FFA98036640A40EB57CE8C40D2151CC0AF5B752FD"), info2);
        PHlog.d(enc_new);
        PHlog.d("解密: ");

        // The hex string is turned back into bytes because decrypt slices raw ciphertext. The
        // result is null when the recomputed C3 does not match.
        byte[] des_new = sm2Utils.decrypt(Util.hexToByte("00EDE989052C060655C54F620E50732AFF69581328FDDBE1BF4CA2B2E57F248D51"),
                Util.hexToByte(enc_new));
        PHlog.d(new String(des_new));

        new PKI_DATA(HextoString.string2bytes("00EDE989052C060655C54F620E50732AFF69581328FDDBE1BF4CA2B2E57F248D51"));
        new PKI_DATA(HextoString.string2bytes("04A9D25DF8660BEED2E2AD6D198469F79F99BE71FEFE09B0D763E0A74A2A4D5E22A9AA609D7CB85780BEA5771FFA98036640A40EB57CE8C40D2151CC0AF5B752FD"));
        PKI_DATA prikey1 = new PKI_DATA();
        PKI_DATA prikey2 = new PKI_DATA();
        SignJni sdkJni = new SignJni();
        PKI_DATA pub1 = new PKI_DATA(HextoString.HexString2Bytes("00F0125909EE06E8F04AB56299523303D5A8D270BAAF7A747464137244A979D4C7"));
        PKI_DATA pub2 = new PKI_DATA(HextoString.HexString2Bytes("00F0125909EE06E8F04AB56299523303D5A8D270BAAF7A747464137244A979D4C7"));
        PKI_DATA pri2_sk = new PKI_DATA(HextoString.HexString2Bytes("00EDE989052C060655C54F620E50732AFF69581328FDDBE1BF4CA2B2E57F248D51"));
        PKI_DATA pub2_sk = new PKI_DATA(HextoString.HexString2Bytes("04A9D25DF8660BEED2E2AD6D198469F79F99BE71FEFE09B0D763E0A74A2A4D5E22A9AA609D7CB85780BEA5771FFA98036640A40EB57CE8C40D2151CC0AF5B752FD"));

        int a = sdkJni.SDF_GenerateKeyPair_ECC_byKMC(0L, 131328, 256, pub1, pub2, pri2_sk, new PKI_DATA(), new PKI_DATA());
        PHlog.d("prikey1: "+HextoString.bytes2string( prikey1.getValue()));
        PHlog.d("prikey2: "+HextoString.bytes2string(prikey2.getValue()));
        PHlog.d("sM2Sign.ecc_key_pair_generator: "+a);

        PKI_DATA outData = new PKI_DATA();
        PKI_DATA inData = new PKI_DATA(HextoString.string2bytes("0432662D918108665EA5F08AA8CB0C7A49F25091B9065497A0CA9BDB56A68219FB7C9B1AE0F5696CF5A0EED8A48D06366901B235295B6F7935F11097A144F25A621E1917617FC4974A45D02E53C413AAC38B52B3C29D34FB43BF699282D49D09A58D62F751784787C370F5F6A2"));
        PHlog.d("sM2Sign.ECC_decrypt_ph_byKMC: "+sm2Utils.ECC_decrypt_ph_byKMC(prikey1, prikey2, inData, outData));

        PHlog.d("解密: ");
        PHlog.d(HextoString.bytes2string(outData.getValue()));

        PHlog.d(outData.getValueString());

        PKI_DATA part2_out = new PKI_DATA();
        // PartTwo must run before PartOne: it writes the point from its share into part2_out, and
        // PartOne subtracts that point to recover the shared point.
        PHlog.d("sM2Sign.ECC_decrypt_ph_byKMC_PartTwo: "+sm2Utils.ECC_decrypt_ph_byKMC_PartTwo(prikey2, inData, part2_out));
        PHlog.d("sM2Sign.ECC_decrypt_ph_byKMC_PartOne: "+sm2Utils.ECC_decrypt_ph_byKMC_PartOne(prikey1, inData, part2_out, outData));

        PHlog.d("解密: ");
        PHlog.d(HextoString.bytes2string(outData.getValue()));

        PHlog.d(outData.getValueString());
    }

}
