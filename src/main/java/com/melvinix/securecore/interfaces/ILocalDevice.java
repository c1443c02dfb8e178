/*
 * Declares device-level operations: initialization with an Android Context, device authentication
 * and locking, and creating, listing, opening and deleting applications. It also covers random
 * bytes, RSA and ECC verification, ECC signing, encryption, decryption and key generation, digest
 * setup, and envelope sealing and opening. Applications created or opened here come back as
 * ILocalApplication objects. As in ILocalContainer, ResultCode methods report status by return
 * value, while most object-returning methods throw SecureCoreException.
 */
package com.melvinix.securecore.interfaces;

import android.content.Context;

import com.melvinix.securecore.bean.DeviceInfo;
import com.melvinix.securecore.bean.ECCCipherBlob;
import com.melvinix.securecore.bean.ECCKeyPairBlob;
import com.melvinix.securecore.bean.ECCPrivateKeyBlob;
import com.melvinix.securecore.bean.ECCPublicKeyBlob;
import com.melvinix.securecore.bean.ECCSignatureBlob;
import com.melvinix.securecore.bean.RSAPublicKeyBlob;
import com.melvinix.securecore.bean.ResultCode;
import com.melvinix.securecore.bean.ServerInfo;
import com.melvinix.securecore.exception.SecureCoreException;

import java.util.List;

public interface ILocalDevice {
    public boolean setAdminPublicKey(ECCPublicKeyBlob ecc_public_key);

    /**
     * Both Initialize forms take an Android Context, only this one adds a path, and both report
     * through ResultCode rather than throwing.
     */
    public ResultCode Initialize(String path, Context context);

    public ResultCode Initialize(Context context);

    public ResultCode setServerAuthInfo(String userName, String siteCode, List<ServerInfo> serverList);

    public ResultCode SKF_DisconnectDev();

    public ResultCode SKF_DevAuth(String AuthKeySession, String AuthValue);

    public ResultCode SKF_RSAVerify(RSAPublicKeyBlob pRSAPublicKeyBlob, byte[] pbData, byte[] pbSignature);

    /**
     * UnsupportedOperationException is unchecked, so these throws clauses on labeling, info,
     * locking and transmit do not force callers to catch it; they must handle it by choice.
     */
    public ResultCode SKF_SetLabel(String devName) throws UnsupportedOperationException;

    public DeviceInfo SKF_GetDevInfo() throws UnsupportedOperationException;

    public ResultCode SKF_LockDev(long timeOut) throws UnsupportedOperationException;

    public ResultCode SKF_UnlockDev() throws UnsupportedOperationException;

    public byte[] SKF_Transmit(byte[] data) throws UnsupportedOperationException;

    public ResultCode SKF_ChangeDevAuthKey(byte[] authKey);

    /**
     * Create and open return an ILocalApplication or throw SecureCoreException, while enumerate
     * and delete report only through ResultCode.
     */
    public ILocalApplication SKF_CreateApplication(String AppName, String UserPin, String AdminPin) throws SecureCoreException;

    /**
     * appList is the caller's own list object; the return value holds only the status.
     */
    public ResultCode SKF_EnumApplication(List<String> appList);

    public ResultCode SKF_DeleteApplication(String AppName, String AdminPin);

    public ILocalApplication SKF_OpenApplication(String AppName) throws SecureCoreException;

    /**
     * Returns bytes without declaring a checked exception, unlike generateECCKeyPair and
     * SM2Decrypt further down.
     */
    public byte[] SKF_GenRandom(int bytes);

    public ResultCode SKF_ECCVerify(ECCPublicKeyBlob pECCPublicKeyBlob, byte[] pbData, ECCSignatureBlob pECCSignatureBlob);

    public ResultCode SKF_ECCHashAndVerify(ECCPublicKeyBlob pECCPublicKeyBlob, byte[] pbData, ECCSignatureBlob pECCSignatureBlob);

    public ResultCode SKF_GenerateKeyPair_ECC(ECCPublicKeyBlob pECCPublicKeyBlob, ECCPrivateKeyBlob pECCPrivateKeyBlob);


    public byte[] SKF_ExternalDecrypt_ECC(ECCPrivateKeyBlob pECCPrivateKeyBlob, ECCCipherBlob inECCCipherBlob);

    public ResultCode SKF_ExternalSign_ECC(ECCPrivateKeyBlob pECCPrivateKeyBlob, byte[] pbData, ECCSignatureBlob pucSignature);

    public ResultCode SKF_ExtECCEncrypt(ECCPublicKeyBlob pECCPublicKeyBlob, byte[] pbPlainText, ECCCipherBlob pECCCipherBlob);


    /**
     * Takes the algorithm as a raw long rather than an Algorithm value and returns an IHash
     * object.
     */
    public IHash SKF_DigestInit(long AlgID, ECCPublicKeyBlob pECCPublicKeyBlob, byte[] pbID) throws SecureCoreException;

    public ECCKeyPairBlob generateECCKeyPair() throws SecureCoreException;

    public byte[] SM2Decrypt(byte[] privateKey, byte[] cipherData) throws SecureCoreException;

    public byte[] backALlInfo();

    /**
     * Sealing returns a String envelope, which the opening method takes back as its first argument
     * together with the receiver's public and private key blobs.
     */
    public String SKF_SealEnvelopeAndSignData(byte[] plainText, ECCPublicKeyBlob signPublicKey,ECCPrivateKeyBlob signkey, ECCSignatureBlob Sign) throws SecureCoreException;

    public byte[] SKF_OpenEnvelopeaAndVerifySign(String envelope, ECCPublicKeyBlob reciverPublicKey, ECCPrivateKeyBlob reciverPrivateKey, ECCSignatureBlob signature) throws SecureCoreException;

}
