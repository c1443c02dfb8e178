/*
 * Implements ILocalDevice by forwarding every call to one static ILocalDevice, which getInstance
 * lazily creates as a SecureCoreDevice on first use. getInstance returns that SecureCoreDevice
 * itself, not an instance of this class, so these forwarding methods run only on objects built
 * with this class's constructor. Those methods read the static field without checking it, so
 * getInstance must have run before any of them, or each throws NullPointerException. Results,
 * return codes and exceptions from the delegate pass through unchanged, since nothing here catches
 * or converts them.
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

public class SecureCoreDeviceWithPhImp implements ILocalDevice {

    /**
     * Package-private and static, so one delegate is shared by all instances and can be reassigned
     * by code in the same package; it stays null until getInstance runs.
     */
    static ILocalDevice device;

    /**
     * The first call builds a SecureCoreDevice and stores it; every later call finds the field
     * non-null and returns that same object.
     */
    public static ILocalDevice getInstance(){
        if(device==null){
            device =  new SecureCoreDevice();
        }
        return device;
    }
    /**
     * Initialization acts on the shared delegate, so any instance of this class and the object
     * getInstance returned work on the same device afterwards.
     */
    @Override
    public ResultCode Initialize(Context context) {
        return device.Initialize(context);
    }

    @Override
    public ResultCode Initialize(String path, Context context) {
        return device.Initialize(path, context);
    }


    @Override
    public ResultCode SKF_DisconnectDev() {
        return device.SKF_DisconnectDev();
    }

    @Override
    public ResultCode SKF_DevAuth(String AuthKeySession, String AuthValue) {
        return device.SKF_DevAuth(AuthKeySession, AuthValue);
    }

    @Override
    public ResultCode SKF_RSAVerify(RSAPublicKeyBlob pRSAPublicKeyBlob, byte[] pbData, byte[] pbSignature) {
        return device.SKF_RSAVerify(pRSAPublicKeyBlob, pbData, pbSignature);
    }

    @Override
    public ResultCode SKF_SetLabel(String devName) throws UnsupportedOperationException {
        return device.SKF_SetLabel(devName);
    }

    @Override
    public DeviceInfo SKF_GetDevInfo() throws UnsupportedOperationException {
        return device.SKF_GetDevInfo();
    }

    @Override
    public ResultCode SKF_LockDev(long timeOut) throws UnsupportedOperationException {
        return device.SKF_LockDev(timeOut);
    }

    @Override
    public ResultCode SKF_UnlockDev() throws UnsupportedOperationException {
        return device.SKF_UnlockDev();
    }

    @Override
    public byte[] SKF_Transmit(byte[] data) throws UnsupportedOperationException {
        return device.SKF_Transmit(data);
    }

    @Override
    public ResultCode SKF_ChangeDevAuthKey(byte[] authKey) {
        return device.SKF_ChangeDevAuthKey(authKey);
    }

    @Override
    public ILocalApplication SKF_CreateApplication(String AppName, String UserPin, String AdminPin) throws SecureCoreException {
        return device.SKF_CreateApplication(AppName, UserPin, AdminPin);
    }

    @Override
    public ResultCode SKF_EnumApplication(List<String> appList) {
        // The caller's list object itself is handed on, so any entries the delegate adds to it
        // reach the caller.
        return device.SKF_EnumApplication(appList);
    }

    @Override
    public ResultCode SKF_DeleteApplication(String AppName, String AdminPin) {
        return device.SKF_DeleteApplication(AppName, AdminPin);
    }

    @Override
    public ILocalApplication SKF_OpenApplication(String AppName) throws SecureCoreException {
        return device.SKF_OpenApplication(AppName);
    }

    @Override
    public byte[] SKF_GenRandom(int bytes) {
        return device.SKF_GenRandom(bytes);
    }

    @Override
    public ResultCode SKF_ECCVerify(ECCPublicKeyBlob pECCPublicKeyBlob, byte[] pbData, ECCSignatureBlob pECCSignatureBlob) {
        return device.SKF_ECCVerify(pECCPublicKeyBlob, pbData, pECCSignatureBlob);
    }

    @Override
    public ResultCode SKF_ECCHashAndVerify(ECCPublicKeyBlob pECCPublicKeyBlob, byte[] pbData, ECCSignatureBlob pECCSignatureBlob) {
        return device.SKF_ECCHashAndVerify(pECCPublicKeyBlob, pbData, pECCSignatureBlob);
    }

    @Override
    public ResultCode SKF_GenerateKeyPair_ECC(ECCPublicKeyBlob pECCPublicKeyBlob, ECCPrivateKeyBlob pECCPrivateKeyBlob) {
        return device.SKF_GenerateKeyPair_ECC(pECCPublicKeyBlob, pECCPrivateKeyBlob);
    }

    @Override
    public byte[] SKF_ExternalDecrypt_ECC(ECCPrivateKeyBlob pECCPrivateKeyBlob, ECCCipherBlob inECCCipherBlob) {
        return device.SKF_ExternalDecrypt_ECC(pECCPrivateKeyBlob, inECCCipherBlob);
    }

    @Override
    public ResultCode SKF_ExternalSign_ECC(ECCPrivateKeyBlob pECCPrivateKeyBlob, byte[] pbData, ECCSignatureBlob pucSignature) {
        return device.SKF_ExternalSign_ECC(pECCPrivateKeyBlob, pbData, pucSignature);
    }


    @Override
    public ResultCode SKF_ExtECCEncrypt(ECCPublicKeyBlob pECCPublicKeyBlob, byte[] pbPlainText, ECCCipherBlob pECCCipherBlob) {
        return device.SKF_ExtECCEncrypt(pECCPublicKeyBlob, pbPlainText, pECCCipherBlob);
    }

    @Override
    public IHash SKF_DigestInit(long AlgID, ECCPublicKeyBlob pECCPublicKeyBlob, byte[] pbID) throws SecureCoreException {
        return device.SKF_DigestInit(AlgID, pECCPublicKeyBlob, pbID);
    }

    @Override
    public boolean setAdminPublicKey(ECCPublicKeyBlob ecc_public_key) {
        return device.setAdminPublicKey(ecc_public_key);
    }

    @Override
    public ECCKeyPairBlob generateECCKeyPair() throws SecureCoreException {
        return device.generateECCKeyPair();
    }

    @Override
    public byte[] SM2Decrypt(byte[] privateKey, byte[] cipherData) throws SecureCoreException {
        return device.SM2Decrypt(privateKey, cipherData);
    }

    @Override
    public ResultCode setServerAuthInfo(String userName, String siteCode, List<ServerInfo> serverList) {
        return device.setServerAuthInfo(userName, siteCode, serverList);
    }

    @Override
    public byte[] backALlInfo() {
        return device.backALlInfo();
    }

    @Override
    public String SKF_SealEnvelopeAndSignData(byte[] plainText, ECCPublicKeyBlob signPublicKey, ECCPrivateKeyBlob signkey, ECCSignatureBlob Sign) throws SecureCoreException {
        return device.SKF_SealEnvelopeAndSignData(plainText, signPublicKey, signkey, Sign);
    }

    @Override
    public byte[] SKF_OpenEnvelopeaAndVerifySign(String envelope, ECCPublicKeyBlob reciverPublicKey, ECCPrivateKeyBlob reciverPrivateKey, ECCSignatureBlob signature) throws SecureCoreException {
        return device.SKF_OpenEnvelopeaAndVerifySign(envelope, reciverPublicKey, reciverPrivateKey, signature);
    }
    /**
     * Static and independent of the device field: it calls SecureCoreDevice's static method, so it
     * works even before getInstance has run.
     */
    public static String  SKF_GetVersion(){
        return SecureCoreDevice.SKF_GetVersion();
    }
}
