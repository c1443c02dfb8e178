/*
 * Wraps an SM2 engine for split (two-party) key generation, signing, verification, encryption and
 * decryption. Each public method follows the same pattern. It copies the byte values of the
 * caller's PKI_DATA inputs into new PKI_DATA objects, calls a member of the object returned by
 * SM2.Instance(), and copies the size and value of the result holders back into caller-supplied
 * output PKI_DATA objects. Each method returns an integer status. It comes from the engine call,
 * or is -1 when that call throws IOException.
 */
package com.melvinix.securecore.interfaces.OriginInterfaces;

import com.melvinix.securecore.bean.PKI_DATA;
import com.melvinix.securecore.utils.HextoString;
import com.melvinix.securecore.utils.PHlog;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

public class SignJni {

    SM2Utils sm2Utils=new SM2Utils();
    SM2Enc sm2Enc=new SM2Enc();
    /**
     * Every operation below reaches the engine through this object's ecc_key_pair_generator,
     * sm2Sign or sm2Enc members.
     */
    SM2 sm2=SM2.Instance();

    // Reads an environment variable through the Windows command shell
    private static String getEnv(String name) {
        Process proc;

        StringBuffer sb = new StringBuffer();
        try {
            // cmd expands %name% before echoing. For an unset variable it prints the literal text,
            // so asking for FOO would yield "%FOO%", not an empty string.
            proc = Runtime.getRuntime().exec("cmd /c echo %" + name + "%");

            BufferedReader br;
            br = new BufferedReader(new InputStreamReader(
                    proc.getInputStream()));

            String line = null;
            // Output lines are appended with no separator, so a multi-line result comes back
            // joined into one line.
            while ((line = br.readLine()) != null) {
                sb.append(line);
            }

            br.close();

        } catch (Exception e) {
            //ignore this exception
        }

        // If exec or reading fails, the exception is swallowed and whatever was collected so far
        // is returned, possibly an empty string.
        return sb.toString();
    }

   
    /**
     * First key-generation step. It produces a partial public key and a random value from the user
     * info. That random value is handed back as the part-one diversified factor.
     */
    public int SDF_GenerateKeyPair_ECC_PartOne(long hSessionHandle, int uiISAlgID,
                                                   int uiKeyBits, PKI_DATA Userinfo, PKI_DATA pucPublicKey,
                                                   PKI_DATA pucDiversifiedFactors_PartOne) {
        PKI_DATA pucPublicKey_partOne = new PKI_DATA();
        PKI_DATA random = new PKI_DATA();
        // A fresh holder is passed for the random value, so nothing the caller placed in
        // pucDiversifiedFactors_PartOne reaches the generator.
        int rf = sm2.ecc_key_pair_generator.ECC_GenerateKeyPair_PartOne(
                Userinfo, pucPublicKey_partOne,random);
        pucDiversifiedFactors_PartOne.setSize(random.getSize());
        pucDiversifiedFactors_PartOne.setValue(random.getValue());

        pucPublicKey.setSize(pucPublicKey_partOne.getSize());
        pucPublicKey.setValue(pucPublicKey_partOne.getValue());

        return rf;

    }

    
    /**
     * Second key-generation step. It takes the part-one public key and returns both the part-two
     * diversified factor and the complete public key.
     */
    public int SDF_GenerateKeyPair_ECC_PartTwo(long hSessionHandle, int uiISAlgID,
                                               int uiKeyBits, PKI_DATA Userinfo, PKI_DATA SM2PublicKey_partOne,
                                               PKI_DATA pucDiversifiedFactor_PartTwo,
                                               PKI_DATA SM2PublicKey_complete) {
        PKI_DATA SM2PublicKey_partOne_ex = new PKI_DATA(
                SM2PublicKey_partOne.getValue());
        PKI_DATA Output1 = new PKI_DATA();
        PKI_DATA SM2PublicKey_partTwo = new PKI_DATA();
        int rf = sm2.ecc_key_pair_generator.ECC_GenerateKeyPair_PartTwo(
                Userinfo, SM2PublicKey_partOne_ex, Output1, SM2PublicKey_partTwo);

        SM2PublicKey_complete.setSize(SM2PublicKey_partTwo.getSize());
        SM2PublicKey_complete.setValue(SM2PublicKey_partTwo.getValue());

        pucDiversifiedFactor_PartTwo.setSize(Output1.getSize());
        pucDiversifiedFactor_PartTwo.setValue(Output1.getValue());


        return rf;
    }

    
    /**
     * Derives the final key pair from both diversified factors and the user info. It writes the
     * public key into pucPublicKey and the private key into pucPrivateKey.
     */
    public int SDF_GenerateKeyPair_ECC_byKMC(long hSessionHandle, int uiISAlgID,
                                             int uiKeyBits, PKI_DATA Userinfo,
                                             PKI_DATA pucDiversifiedFactors_PartOne,
                                             PKI_DATA pucDiversifiedFactors_PartTwo,
                                             PKI_DATA pucPublicKey,
                                             PKI_DATA pucPrivateKey) {
        // The part-one diversified factor is fed to the generator in its private-key slot.
        // Disperse_KeyPair_ECC_byKMC receives it as SM2PrivateKey, third in the argument list.
        PKI_DATA SM2PrivateKey = new PKI_DATA(
                pucDiversifiedFactors_PartOne.getValue());
        PKI_DATA Userinfo_input = new PKI_DATA(
                Userinfo.getValue());
        PKI_DATA DiversifiedFactors_PartTwo = new PKI_DATA(
                pucDiversifiedFactors_PartTwo.getValue());
        PKI_DATA SM2PublicKey_complete = new PKI_DATA();
        PKI_DATA pucPrivateKey_complete = new PKI_DATA();
        int rf = sm2.ecc_key_pair_generator.Disperse_KeyPair_ECC_byKMC(DiversifiedFactors_PartTwo,
                Userinfo_input, SM2PrivateKey, SM2PublicKey_complete, pucPrivateKey_complete);

        pucPublicKey.setSize(SM2PublicKey_complete.getSize());
        pucPublicKey.setValue(SM2PublicKey_complete.getValue());

        pucPrivateKey.setSize(pucPrivateKey_complete.getSize());
        pucPrivateKey.setValue(pucPrivateKey_complete.getValue());
        return rf;

    }

    
    /**
     * First signing step. Turns the input data into an intermediate value returned in
     * pucSignature_e.
     */
    public int SDF_ExternalSign_ECC_PartOne_Step1(long hSessionHandle, int uiISAlgID,
                                                  PKI_DATA pucData, PKI_DATA pucSignature_e) {
        PKI_DATA pucSignature_ex = new PKI_DATA();
        int rf = 0;
        new PKI_DATA();

        try {
            rf = sm2.sm2Sign.SignData_PartOne_1(
                    pucData, pucSignature_ex);


        } catch (IOException e) {
            e.printStackTrace();
            // On IOException the method still copies whatever the empty holder contains into the
            // output, then returns -1.
            rf = -1;
        }


        pucSignature_e.setValue(pucSignature_ex.getValue());
        pucSignature_e.setSize(pucSignature_ex.getSize());


        return rf;
    }

    
    /**
     * Middle signing step. It combines the message with two private-key parts and rQ, and the
     * engine result is written to pucSignature3.
     */
    public int SDF_ExternalSign_ECC_PartTwo(long hSessionHandle, int uiISAlgID,
                                            PKI_DATA pucData, PKI_DATA Privatekey2_partOne, PKI_DATA Privatekey2_partTwo,
                                            PKI_DATA rQ, PKI_DATA Publickey2, PKI_DATA pucSignature3,
                                            PKI_DATA pucSignature4, PKI_DATA pucSignature5) {
        // Every input is wrapped in a new PKI_DATA built from its value, so the engine works on
        // new holders rather than the caller's objects.
        PKI_DATA pucData2 = new PKI_DATA(pucData.getValue());

        PKI_DATA Privatekey1_partOne_ex = new PKI_DATA(
                Privatekey2_partOne.getValue());

        PKI_DATA Privatekey1_partTwo_ex = new PKI_DATA(
                Privatekey2_partTwo.getValue());

        PKI_DATA pucSignature3_ex = new PKI_DATA(rQ.getValue());

        PKI_DATA pucSignature4_ex = new PKI_DATA(rQ.getValue());

        PKI_DATA Output1 = new PKI_DATA();
        PKI_DATA Output2 = new PKI_DATA();
        PKI_DATA Output3 = new PKI_DATA();
        int rf = 0;
        try {
            rf = sm2.sm2Sign.SignData_PartTwo_1(Privatekey1_partOne_ex, Privatekey1_partTwo_ex, pucSignature3_ex, pucSignature4_ex,
                    pucData2, Output1);


        } catch (IOException e) {
            e.printStackTrace();
            rf = -1;
        }

        // Size is copied before value for every output here. Callers read both fields from the
        // same result holder.
        pucSignature3.setSize(Output1.getSize());
        pucSignature3.setValue(Output1.getValue());

        pucSignature4.setSize(Output2.getSize());
        pucSignature4.setValue(Output2.getValue());

        pucSignature5.setSize(Output3.getSize());
        pucSignature5.setValue(Output3.getValue());


        return rf;

    }

    
    /**
     * Final signing step. It combines R, PublicKey1 and the partial values s2, s3 and c1 into the
     * signature written to pucSignature1.
     */
    public int SDF_ExternalSign_ECC_PartOne_Step2(long hSessionHandle, int uiISAlgID,
                                                  PKI_DATA R, PKI_DATA PublicKey1, PKI_DATA s2, PKI_DATA s3, PKI_DATA c1, PKI_DATA pucSignature1) {

        PKI_DATA pucDiversifiedFactors_PartOne_ex = new PKI_DATA(R.getValue());

        PKI_DATA pucData_ex = new PKI_DATA(PublicKey1.getValue());

        PKI_DATA pucSignature2_ex = new PKI_DATA(s2.getValue());

        PKI_DATA pucSignature3_ex = new PKI_DATA(s3.getValue());
        PKI_DATA pucSignature4_ex = new PKI_DATA(c1.getValue());

        PKI_DATA Output1 = new PKI_DATA();
        int rf = 0;
        try {
            // Argument order differs from parameter order. The copy of PublicKey1 goes first and
            // the copy of R second, matching the engine's data and diversified-factor slots.
            rf = sm2.sm2Sign.SignData_PartOne_2(pucData_ex, pucDiversifiedFactors_PartOne_ex, pucSignature2_ex, pucSignature3_ex,
                    pucSignature4_ex, Output1);


        } catch (IOException e) {
            e.printStackTrace();
            rf = -1;
        }

        pucSignature1.setSize(Output1.getSize());
        pucSignature1.setValue(Output1.getValue());
        return rf;
    }


    
    /**
     * Checks pucSignature over pucData with pucPublicKey. The status from verifySignData is
     * returned unchanged, or -1 if it throws IOException.
     */
    public int SDF_ExternalVerify_ECC(long hSessionHandle, int uiISAlgID,
                                      PKI_DATA pucPublicKey, PKI_DATA pucData, PKI_DATA pucSignature) {

        PKI_DATA pucPublicKey_ex = new PKI_DATA(pucPublicKey.getValue());

        PKI_DATA pucData_ex = new PKI_DATA(pucData.getValue());

        PKI_DATA pucSignature_ex = new PKI_DATA(pucSignature.getValue());
        // Key, data and signature are logged as hex before verification, so they appear in the log
        // whatever the outcome.
        PHlog.d("pucPublicKey_ph................ "+HextoString.Bytes2HexString(pucPublicKey_ex.getValue()));
        PHlog.d("pucDataInput................ "+HextoString.Bytes2HexString(pucData.getValue()));
        PHlog.d("pucSignature................ "+HextoString.Bytes2HexString(pucSignature.getValue()));

        int rf = 0;
        try {
            rf = sm2.sm2Sign.verifySignData(
                    pucData_ex, pucPublicKey_ex, pucSignature_ex);


        } catch (IOException e) {
            e.printStackTrace();
            rf = -1;
        }

        return rf;
    }

    
    /**
     * First decryption step. Applies the private-key part to the ciphertext and returns the
     * intermediate result in Output.
     */
    public int SDF_ExternalDecrypt_ECC_PartOne_1(long hSessionHandle, int uiISAlgID, PKI_DATA priKey_in, PKI_DATA cipherText_in, PKI_DATA Output) {
        PKI_DATA priKey_ex = new PKI_DATA(priKey_in.getValue());
        PKI_DATA cipherText_ex = new PKI_DATA(cipherText_in.getValue());
        PKI_DATA out_ex = new PKI_DATA();
        int rf = sm2.sm2Enc.ECC_decrypt_ph_PartOne_1(priKey_ex, cipherText_ex, out_ex);

        Output.setValue(out_ex.getValue());
        Output.setSize(out_ex.getSize());

        return rf;
    }

    
    /**
     * Encrypts pucData under pucPublicKey. The engine returns the ciphertext as a hex string.
     */
    public int SDF_ExternalEncrypt_ECC(long hSessionHandle, int uiISAlgID,
                                       PKI_DATA pucPublicKey, PKI_DATA pucData, PKI_DATA pucEncData) {

        PKI_DATA pucPublicKey_ex = new PKI_DATA(pucPublicKey.getValue());
        PKI_DATA pucData_ex = new PKI_DATA(pucData.getValue());
        new PKI_DATA();

        int rf = 0;

        String cipherHex = "";
        PHlog.d("SDF_ExternalEncrypt_ECC....................");
        // Unlike the other engine calls here, encrypt returns data rather than a status. The
        // method therefore returns 0 regardless of its outcome.
        cipherHex = sm2.sm2Enc.encrypt(pucPublicKey_ex.getValue(), pucData_ex.getValue());

        pucEncData.setValue(HextoString.HexString2Bytes(cipherHex));
        // Size is derived from the hex length. For example, a 194-character string gives 97 bytes,
        // which matches the byte array decoded on the line above.
        pucEncData.setSize(cipherHex.length()/2);



        return rf;
    }

    
    /**
     * Decryption step combining a private-key part with extra information. The result is written
     * to pucdataOK_out.
     */
    public int SDF_ExternalDecrypt_ECC_PartTwo(long hSessionHandle, int uiISAlgID,PKI_DATA pucPrivateKeyinfo_in,PKI_DATA Otherinfo_in, PKI_DATA pucdataOK_out)
    {
        PKI_DATA pucPrivateKey = new PKI_DATA(pucPrivateKeyinfo_in.getValue());
        PKI_DATA pucUniqueInfo = new PKI_DATA(Otherinfo_in.getValue());
        PKI_DATA tempOut = new PKI_DATA();
        int rf =  sm2.sm2Enc.ECC_decrypt_ph_PartTwo(pucPrivateKey, pucUniqueInfo, tempOut);

        pucdataOK_out.setValue(tempOut.getValue());
        pucdataOK_out.setSize(tempOut.getSize());

        return rf;
    }

    
    public int SDF_ExternalDecrypt_ECC_PartOne_2(long hSessionHandle, int uiISAlgID, PKI_DATA pucPrivateKeyinfo_in,PKI_DATA Otherinfo_in, PKI_DATA pucdataOK_out)
    {
        // Despite the parameter names, Otherinfo_in is used as the ciphertext and
        // pucPrivateKeyinfo_in as the partial point.
        PKI_DATA cipherText_ex = new PKI_DATA(Otherinfo_in.getValue());
        PKI_DATA partialPoint_ex = new PKI_DATA(pucPrivateKeyinfo_in.getValue());
        PKI_DATA tempOut = new PKI_DATA();
        int rf =  sm2.sm2Enc.ECC_decrypt_ph_PartOne_2(cipherText_ex, partialPoint_ex, tempOut);
        pucdataOK_out.setValue(tempOut.getValue());
        pucdataOK_out.setSize(tempOut.getSize());

        return rf;
    }

    
    /**
     * First step of the KMC-variant decryption. It combines the private-key part, the ciphertext
     * and the point produced by the other party.
     */
    public int SDF_ExternalDecrypt_ECC_ph_byKMC_PartOne(long hSessionHandle,
                                                        int uiISAlgID, PKI_DATA priKey_in,PKI_DATA cipherText_in,PKI_DATA partTwoPoint_in,PKI_DATA Partone_Output_out)
    {
        PKI_DATA priKey_ex = new PKI_DATA(priKey_in.getValue());
        PKI_DATA cipherText_ex = new PKI_DATA(cipherText_in.getValue());
        PKI_DATA partTwoPoint_ex = new PKI_DATA(partTwoPoint_in.getValue());

        PKI_DATA out_ex = new PKI_DATA();
        int rf = sm2.sm2Enc.ECC_decrypt_ph_byKMC_PartOne(priKey_ex, cipherText_ex, partTwoPoint_ex, out_ex);

        Partone_Output_out.setValue(out_ex.getValue());
        Partone_Output_out.setSize(out_ex.getSize());
        return rf;
    }

    
    /**
     * Second step of the KMC-variant decryption. It takes a private-key part and the ciphertext
     * and writes the engine's result to Output_out.
     */
    public int SDF_ExternalDecrypt_ECC_ph_byKMC_PartTwo(long hSessionHandle,
                                                        int uiISAlgID, PKI_DATA priKey_in, PKI_DATA cipherText_in,
                                                        PKI_DATA Output_out)
    {
        PKI_DATA priKey_ex = new PKI_DATA(priKey_in.getValue());
        PKI_DATA cipherText_ex = new PKI_DATA(cipherText_in.getValue());

        PKI_DATA out_ex = new PKI_DATA();
        int rf = sm2.sm2Enc.ECC_decrypt_ph_byKMC_PartTwo(priKey_ex, cipherText_ex, out_ex);

        Output_out.setValue(out_ex.getValue());
        Output_out.setSize(out_ex.getSize());
        return rf;
    }

    /**
     * Always returns 0; no operation above records a status for it.
     */
    public int getReturnFlag(){
        return 0;
    }
}
