/*
 * Declares the operations on one key container: RSA and ECC key pair generation and import,
 * signing, decryption, certificate and public key export and import, small file storage, session
 * key import and export, ECC key agreement, and sign key PIN and backup handling. Failures surface
 * in two ways. Methods returning ResultCode carry the status in that value. Methods returning
 * bytes or objects signal failure by throwing, mostly SecureCoreException, whose getError holds
 * the int code. Callers therefore need both a status check and exception handling, depending on
 * the method.
 */
package com.melvinix.securecore.interfaces;

import com.melvinix.securecore.bean.Algorithm;
import com.melvinix.securecore.bean.ContainerType;
import com.melvinix.securecore.bean.ECCCipherBlob;
import com.melvinix.securecore.bean.ECCPublicKeyBlob;
import com.melvinix.securecore.bean.ECCSignatureBlob;
import com.melvinix.securecore.bean.EnvelopedKeyBlob;
import com.melvinix.securecore.bean.FileAttribute;
import com.melvinix.securecore.bean.RSAPublicKeyBlob;
import com.melvinix.securecore.bean.RSASignatureBlob;
import com.melvinix.securecore.bean.ResultCode;
import com.melvinix.securecore.bean.ServerInfo;
import com.melvinix.securecore.exception.SecureCoreException;

import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.util.List;

public interface ILocalContainer {
    public String getName();

    /**
     * Takes a user, a password and a list of ServerInfo host and port entries; the long key
     * generation overloads below take a server list of the same type.
     */
    public ResultCode setServerAuthInfo(String user, String pass, List<ServerInfo> serverList);

    public ContainerType SKF_GetContainerType();

    /**
     * Shares the keySignOrCrypt boolean with the certificate and public key export and import
     * methods, so the same value must be passed to address the same key.
     */
    public ResultCode SKF_CheckKeyPairExistence(boolean keySignOrCrypt);

    /**
     * Unlike most methods here, this overload declares JDK checked exceptions (IOException,
     * NoSuchProviderException and NoSuchAlgorithmException), so callers handle those rather than
     * SecureCoreException.
     */
    public ResultCode SKF_GenRSAKeyPair(String UserName, Algorithm algoId, String password, String CN, List<ServerInfo> serverList, RSAPublicKeyBlob publicKeyt) throws IOException, NoSuchProviderException, NoSuchAlgorithmException;

    /**
     * Takes the algorithm as a raw long instead of an Algorithm value, and needs no user, password
     * or server details.
     */
    public ResultCode SKF_GenRSAKeyPair(long algoId, RSAPublicKeyBlob publicKeyt);

    public ResultCode SKF_GenEncECCKeyPair(String UserName);
    public ResultCode SKF_GenECCKeyPair(String UserName, Algorithm algoId, String password, String CN, List<ServerInfo> serverList, ECCPublicKeyBlob publicKeyt);

    public ResultCode SKF_ImportECCKeyPair(String UserName,EnvelopedKeyBlob envelopedKeyBlob);

    /**
     * Declared to throw any Exception, so catching only SecureCoreException is not enough; the
     * next overload returns the signature bytes directly and narrows failures to
     * SecureCoreException.
     */
    public ResultCode SKF_RSASignData(String containerName, byte[] DataIn, RSASignatureBlob signatureValue) throws Exception;

    public byte[] SKF_RSASignData(byte[] DataIn) throws SecureCoreException;

    public ResultCode SKF_RSAHASHSignData(String containerName, byte[] DataIn, RSASignatureBlob signatureValue) throws Exception;

    /**
     * Returns bytes but may throw any Exception, unlike the byte-returning methods that narrow
     * failures to SecureCoreException.
     */
    public byte[] SKF_RSAHASHSHA256Data(byte[] DataIn) throws Exception;

    /**
     * Certificate export and import each come in a general form and an RSA form taking the same
     * boolean; both export forms return raw bytes or throw SecureCoreException.
     */
    public byte[] SKF_ExportCertificate(boolean keySignOrCrypt) throws SecureCoreException;

    public byte[] SKF_ExportRSACertificate(boolean keySignOrCrypt) throws SecureCoreException;


    public ResultCode SKF_ImportCertificate(boolean keySignOrCrypt, byte[] certificate);

    public ResultCode SKF_ImportRSACertificate(boolean keySignOrCrypt, byte[] certificate);

    public ResultCode SKF_ImportRSAKeyPair(Algorithm algoId, byte[] modulus, byte[] exponent);

    /**
     * Both decryption forms take a container name and an ECCCipherBlob and return bytes, throwing
     * SecureCoreException on failure rather than returning a ResultCode.
     */
    public byte[] SKF_ECCDecrypt(String containerName, ECCCipherBlob EncryptedData) throws SecureCoreException;

    public byte[] SKF_ECCDecrypt_Sign(String containerName, ECCCipherBlob EncryptedData) throws SecureCoreException ;

    public ResultCode SKF_ECCSignData(String containerName, byte[] data, ECCSignatureBlob signatureValue);

    public ResultCode SKF_ECCHashAndSignData(String containerName, String userName, String data, ECCSignatureBlob signatureValue);
    public ResultCode SKF_ECCHashAndSignData(String containerName, byte[] data, ECCSignatureBlob signatureValue);

    public ResultCode SKF_CreateFile(String containerName, int size);

    public ResultCode SKF_DeleteFile(String containerName,String password);

    public ResultCode SKF_DeleteFile(String containerName);

    /**
     * Takes an offset and a byte count alongside the data array; how the count relates to the
     * array length is left to implementations.
     */
    public ResultCode SKF_WriteFile(String containerName, String password, int offset, byte[] data, int bytes);

    public ResultCode SKF_GetFileInfo(String containerName, FileAttribute fileInfo);

    /**
     * Reads by offset and byte count and returns the bytes, so failure comes as
     * SecureCoreException rather than a ResultCode.
     */
    public byte[] SKF_ReadFile(String containerName, String password, int offset, int bytes) throws SecureCoreException;

    /**
     * The caller supplies the list object; the return value holds only the status.
     */
    public ResultCode SKF_EnumFiles(List<String> files);

    public ResultCode SKF_CloseContainer();

    /**
     * Both session key exports return an ISessionKey and throw SecureCoreException; the ECC form
     * takes the key as an ECCCipherBlob, the RSA form as a byte array.
     */
    public ISessionKey  SKF_ECCExportSessionKey(Algorithm algoId, ECCPublicKeyBlob publicKey,
                                                         ECCCipherBlob sessionKey) throws SecureCoreException;

    public ISessionKey SKF_RSAExportSessionKey(Algorithm algoId,
                                               RSAPublicKeyBlob pRSAPublicKeyBlob,  byte[] sessionKey) throws SecureCoreException;

    public byte[] SKF_ExportPublicKey(boolean keySignOrCrypt) throws SecureCoreException;

    /**
     * Unlike the general public key export, this RSA form also takes an RSAPublicKeyBlob and may
     * throw any Exception.
     */
    public byte[] SKF_ExportRSAPublicKey(boolean keySignOrCrypt,RSAPublicKeyBlob publicKey) throws Exception;

    /**
     * Overloaded on the type of the data argument, either an ECCCipherBlob or a byte array, with
     * the same container name and algorithm.
     */
    public ISessionKey SKF_ImportSessionKey(String containerName,Algorithm algoId, ECCCipherBlob data) throws SecureCoreException;

    public ISessionKey SKF_ImportSessionKey(String containerName,Algorithm algoId, byte[] data) throws SecureCoreException;

    /**
     * Returns an ILocalAgreement; the next method instead returns an ISessionKey directly, taking
     * sender, temporary and receiver public keys plus sender and receiver IDs.
     */
    public ILocalAgreement SKF_GenerateAgreementDataWithECC(Algorithm agreementAlgoId,
                                                            ECCPublicKeyBlob publicKey, byte[] id) throws SecureCoreException;

    public ISessionKey SKF_GenerateAgreementDataAndKeyWithECC(String ontainerName,Algorithm agreementAlgoId,
                                                                    ECCPublicKeyBlob senderPublicKey,ECCPublicKeyBlob TempEccPublicKey,
                                                                    ECCPublicKeyBlob ReceiverPublicKey, byte[] senderID,
                                                                    byte[] receiverID) throws SecureCoreException;

    /**
     * The PIN methods report through ResultCode, while this getter and backupSignKey return bytes
     * and throw SecureCoreException.
     */
    public byte[] getSignKeyPINInfoCipher() throws SecureCoreException;

    public ResultCode resetSignKeyPIN(byte[] authData, String newPIN);

    public ResultCode changeSignKeyPIN(String oldPIN, String newPIN);

    public byte[] backupSignKey() throws SecureCoreException;

    /**
     * Accepts the backup either as bytes, the form backupSignKey returns, or as a String in the
     * next overload.
     */
    public ResultCode restoreSignKey(String containerName, byte[] backup);

    public ResultCode restoreSignKey(String containerName, String backup);

    public String getSignKeyID();

    /**
     * Returns bytes but declares no checked exception, so a failure cannot surface here as
     * SecureCoreException.
     */
    public byte[] decryptBySignKey(String containerName, ECCCipherBlob csInput);


}
