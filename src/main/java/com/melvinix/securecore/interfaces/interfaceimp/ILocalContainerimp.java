/*
 * Implements a key container kept as files in one directory on the device, with SM2 keys split
 * between this device and a remote service. Every private-key operation combines a native
 * computation over a locally stored key share with an HTTP exchange: a Message is posted through
 * OkHttpUtils to serverInfo, and the reply is parsed by Gson into returnData. Signing-key setup
 * stores LocalPrivateKey, LocalPubKey, ServerPubkey and ServerPubkeyID, and encryption-key setup
 * stores EncPubKeyID, EncPubKey and EncPrivKey1. Signing, decryption and session-key import later
 * read these files back through SKF_ReadFile. Most entry points first check the PIN against a hash
 * and retry counters kept in the parent directory, then retry a worker method up to three times,
 * stopping early on PIN-related codes. RSA methods keep a software RSA key pair in container files
 * and sign through the JCA.
 */
package com.melvinix.securecore.interfaces.interfaceimp;

import android.content.Context;

import org.bouncycastle.util.encoders.Hex;
import com.melvinix.securecore.CoreLib;
import com.melvinix.securecore.bean.Algorithm;
import com.melvinix.securecore.bean.ContainerType;
import com.melvinix.securecore.bean.ECCCipherBlob;
import com.melvinix.securecore.bean.ECCPublicKeyBlob;
import com.melvinix.securecore.bean.ECCSignatureBlob;
import com.melvinix.securecore.bean.EnvelopedKeyBlob;
import com.melvinix.securecore.bean.FileAttribute;
import com.melvinix.securecore.bean.HttpCode;
import com.melvinix.securecore.bean.Message;
import com.melvinix.securecore.bean.PKI_DATA;
import com.melvinix.securecore.bean.RSAPublicKeyBlob;
import com.melvinix.securecore.bean.RSASignatureBlob;
import com.melvinix.securecore.bean.ResultCode;
import com.melvinix.securecore.bean.ServerInfo;
import com.melvinix.securecore.bean.returnData;
import com.melvinix.securecore.exception.SecureCoreException;
import com.melvinix.securecore.interfaces.IHash;
import com.melvinix.securecore.interfaces.ILocalAgreement;
import com.melvinix.securecore.interfaces.ILocalContainer;
import com.melvinix.securecore.interfaces.ISessionKey;
import com.melvinix.securecore.interfaces.OriginInterfaces.SM2;
import com.melvinix.securecore.interfaces.OriginInterfaces.SignJni;
import com.melvinix.securecore.utils.ASN1paese;
import com.melvinix.securecore.utils.ApplicationAndContainerUtils;
import com.melvinix.securecore.utils.HextoString;
import com.melvinix.securecore.utils.HttpInfo;
import com.melvinix.securecore.utils.KeyFormatUtils;
import com.melvinix.securecore.utils.OkHttpUtils;
import com.melvinix.securecore.utils.PHlog;
import com.google.gson.Gson;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;
import java.util.List;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.crypto.Digest;
import org.bouncycastle.crypto.digests.SHA1Digest;

public class ILocalContainerimp implements ILocalContainer{
    /**
     * Directory that holds this container's files. Its parent holds the PIN hash, PIN_ID and retry
     * counters, and its grandparent holds the error log. SKF_CloseContainer sets it to null, and
     * the methods that check it then report SAR_ALREADYCLOSED.
     */
    public File containerDir=null;
    public String TAG = "ILocalContainerimp";
    /**
     * Helper for PIN hashing, retry counters, PIN_ID lookup, the getImie device value and server
     * PIN authentication. Every call passes the container's parent directory, so the PIN state is
     * shared by all containers under the same parent.
     */
    public ApplicationAndContainerUtils applicationAndContainerUtils = new ApplicationAndContainerUtils();
    /**
     * Used for key-format conversion (setXandY, getSignPubKey, getSignPriKey) and for the local
     * SKF_ECCVerify and SKF_ExtECCEncrypt calls that check results before success is reported.
     */
    public KeyFormatUtils formatUtils = new KeyFormatUtils();
    private Context context = null;                                         //用于获取设备的imie
    /**
     * Server that every request in this class is posted to. It comes from the constructor and is
     * replaced by setServerAuthInfo.
     */
    private ServerInfo serverInfo = null;
    private String ip = "";
    private String port = "";
    /**
     * This value is written back as the remaining-attempts count whenever a PIN check succeeds, so
     * one correct PIN restores the full allowance.
     */
    public static int RetryTime = 6;            //默认的重试次数为六次
    /**
     * Directory name of the container as resolved by the constructor; getName returns it.
     */
    public String containerName = "";

    private ILocalContainerimp(){

    }

    /**
     * Opens an existing container and creates nothing. path/containerName must already be a
     * directory, otherwise SAR_CONTAINERNOTEXIST is thrown. The name stored afterwards is taken
     * from the resolved directory.
     */
    ILocalContainerimp(String containerName, String path, Context context, ServerInfo serverInfo) throws SecureCoreException {
        containerDir = new File(path,containerName);
        if(containerDir.exists()){
            PHlog.d(TAG, "ILocalContainerimp: 文件名：" + containerName);
        }
        if(!containerDir.isDirectory()){
            throw new SecureCoreException(ResultCode.SAR_CONTAINERNOTEXIST.value());
        }
        this.containerName = containerDir.getName();
        this.context = context;
        this.serverInfo = serverInfo;
    }

    /**
     * Closing only drops the directory reference and touches no files. The instance cannot be
     * reopened; a new one must be constructed.
     */
    @Override
    public ResultCode SKF_CloseContainer() {
        PHlog.d(TAG, "SKF_CloseContainer: ........"+Thread.currentThread().getName());
        containerDir=null;
        return ResultCode.SAR_OK;
    }

    /**
     * The reported type is fixed; nothing in the container is inspected.
     */
    @Override
    public ContainerType SKF_GetContainerType() {
        return ContainerType.SM2_COOP;
    }

    /**
     * Writes the whole certificate to signCert when bSignFlag is true, otherwise to encryptCert,
     * replacing any earlier file. Null or empty input returns SAR_INVALIDPARAMERR before any file
     * is opened. A failure to open the file maps to SAR_FILENOTEXISTS and a write failure to
     * SAR_WRITEFILEERR.
     */
    @Override
    public ResultCode SKF_ImportCertificate(boolean bSignFlag, byte[] certificate) {
        if(containerDir==null){
            return ResultCode.SAR_ALREADYCLOSED;
        }
        if(certificate!=null&&certificate.length!=0){
            if(bSignFlag){
                File signCereDir=new File(containerDir,"signCert");
                try {
                    FileOutputStream fos=new FileOutputStream(signCereDir);
                    fos.write(certificate);
                    fos.flush();
                    fos.close();
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                    return ResultCode.SAR_FILENOTEXISTS;
                } catch (IOException e) {
                    e.printStackTrace();
                    return ResultCode.SAR_WRITEFILEERR;
                }
                return ResultCode.SAR_OK;
            }else{
                File encCereDir=new File(containerDir,"encryptCert");
                try {
                    FileOutputStream fos=new FileOutputStream(encCereDir);
                    fos.write(certificate);
                    fos.flush();
                    fos.close();
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                    return ResultCode.SAR_FILENOTEXISTS;
                } catch (IOException e) {
                    e.printStackTrace();
                    return ResultCode.SAR_WRITEFILEERR;
                }
                return ResultCode.SAR_OK;
            }
        }else{
            return ResultCode.SAR_INVALIDPARAMERR;
        }
    }

    /**
     * Reads the whole signCert or encryptCert file with one read call into a buffer sized from the
     * file length, narrowed to int. File.length() gives 0 for a missing file, so the sign branch
     * allocates an empty buffer first. Opening the stream then fails, and that is reported as
     * SAR_CERTNOTFOUNDERR.
     */
    @Override
    public byte[] SKF_ExportCertificate(boolean flag) throws SecureCoreException {
        StringBuilder sb = new StringBuilder();
        if(containerDir==null){
            throw new SecureCoreException(ResultCode.SAR_ALREADYCLOSED.value());
        }
        if(flag){
            File file = new File(containerDir,"signCert");
            long fileSize=file.length();
            int cert_size=Long.valueOf(fileSize).intValue();
            byte[] cert = new byte[cert_size];
            try {
                FileInputStream fis = new FileInputStream(file);
                int count=fis.read(cert);
                fis.close();
                return cert;
            }catch (FileNotFoundException ex) {
                ex.printStackTrace();
                throw new SecureCoreException(ResultCode.SAR_CERTNOTFOUNDERR.value());
            }catch (IOException ex) {
                ex.printStackTrace();
                throw new SecureCoreException(ResultCode.SAR_READFILEERR.value());
            }catch (Exception ex){
                ex.printStackTrace();
                throw new SecureCoreException(ResultCode.SAR_READFILEERR.value(),ex.getMessage());
            }
        }else{
            File file = new File(containerDir,"encryptCert");
            try {
                FileInputStream fis = new FileInputStream(file);
                int cert_size = (int) file.length();
                byte[] cert = new byte[cert_size];
                fis.read(cert);
                fis.close();
                return cert;
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                throw new SecureCoreException(ResultCode.SAR_CERTNOTFOUNDERR.value());
            }catch (IOException e) {
                e.printStackTrace();
                throw new SecureCoreException(ResultCode.SAR_READFILEERR.value());
            }
        }
    }

    //生成本地签名公私钥对并保存到容器
    private ResultCode SKF_GenECCKeyPair(String pin,Algorithm algo ,ECCPublicKeyBlob pubKey) {
        // Local half of signing-key generation. A native SM2 key pair is created, its public point
        // is returned through pubKey and stored as LocalPubKey, and its private value is stored as
        // LocalPrivateKey. Only the PIN format is checked here. The public overload compares the
        // PIN hash before any of this runs.
        if(containerDir==null){
            return ResultCode.SAR_ALREADYCLOSED;
        }
        if(pin==null||pin.length()==0||pubKey==null||algo==null){
            return ResultCode.SAR_OBJERR;
        }
        if(!applicationAndContainerUtils.parsePINFarmat(pin)){
            return ResultCode.SAR_PININVALID;
        }
        File EncPriKeyFile=new File(containerDir,"LocalPrivateKey");
        File EncPubKeyFile = new File(containerDir, "LocalPubKey");
        CoreLib sdfJni=new CoreLib();
        PKI_DATA sm2PubKey=new PKI_DATA();
        PKI_DATA sm2PriKey=new PKI_DATA();
        //生成ECC公私钥对
        long ret= sdfJni.SDF_GenerateKeyPair_ECC_PartOne(0, algo.value(), 256, sm2PubKey, sm2PriKey);
        // Any nonzero native status is reported as SAR_GENRANDERR, whatever the native code was.
        if(ret!=0){
            return ResultCode.SAR_GENRANDERR;
        }
        PHlog.d(TAG, "SDF_GenerateKeyPair_ECC_PartOne: 公钥原文："+sm2PubKey.getSize());
        PHlog.d(TAG, "SDF_GenerateKeyPair_ECC_PartOne: 私钥原文："+sm2PriKey.getSize());
        PHlog.d(TAG, "SDF_GenerateKeyPair_ECC_PartOne: 公钥原文："+HextoString.Bytes2HexString(sm2PubKey.getValue()));
        // The native key structures keep each 32-byte value at a fixed position after padding: X
        // at offset 36 and Y at offset 100 of the public output, and the scalar at offset 36 of
        // the private output. SKF_ECCSignData1 reads the part-one output at the same offsets.
        byte[] pubKeyX=new byte[32];
        byte[] PubKeyY= new byte[32];
        System.arraycopy(sm2PubKey.getValue(),36,pubKeyX,0, 32);
        System.arraycopy(sm2PubKey.getValue(),100,PubKeyY,0, 32);
        byte[] priKey = new byte[32];
        System.arraycopy(sm2PriKey.getValue(),36,priKey,0,32);
        pubKey.setXCoordinate(pubKeyX);
        pubKey.setYCoordinate(PubKeyY);
        // Builds the 65-byte uncompressed point 04||X||Y. This relies on the blob's toString
        // returning the hex of X followed by Y.
        PKI_DATA pubKeyData = new PKI_DATA(HextoString.string2bytes("04"+pubKey.toString()));
        PHlog.d(TAG, "SKF_GenECCKeyPair: 公钥原文：" + HextoString.Bytes2HexString(pubKeyData.getValue()));
        PHlog.d(TAG, "SKF_GenECCKeyPair: 公钥原文长度：" + HextoString.Bytes2HexString(pubKeyData.getValue()).length());
        // new BigInteger reads the 32 bytes as a signed two's-complement number, and toByteArray
        // returns its minimal encoding. The stored length follows that encoding; for example,
        // bytes 00 1F ... give a 31-byte array. Readers of LocalPrivateKey ask for 32 bytes, or 33
        // when the first byte is 00, and any unfilled tail of their buffer stays zero.
        BigInteger bigInteger = new BigInteger(priKey);
        // Each file is recreated at the exact length it will hold before the write, because
        // SKF_WriteFile refuses to write to a missing file.
        this.SKF_CreateFile("LocalPrivateKey", bigInteger.toByteArray().length);
        this.SKF_CreateFile("LocalPubKey", pubKeyData.getSize());
        this.SKF_WriteFile("12345678","LocalPrivateKey",0,bigInteger.toByteArray() ,bigInteger.toByteArray().length);
        this.SKF_WriteFile("12345678","LocalPubKey",0,pubKeyData.getValue() ,pubKeyData.getSize());
        return ResultCode.SAR_OK;
    }

    //生成签名密钥，失败时最多重试三次
    @Override
    public ResultCode SKF_GenECCKeyPair(String pin, Algorithm algo, String identifyCode,String authCode, List<ServerInfo> servers, ECCPublicKeyBlob pubKey) {
        // Full signing-key setup. It checks the arguments, the getImie value, the lock state and
        // the local PIN hash once, then runs SKF_GenECCKeyPair1 up to three times. The retry
        // counters are reset only inside a successful attempt.
        if(containerDir==null){
            return ResultCode.SAR_ALREADYCLOSED;
        }
        if (pin == null || algo == null || identifyCode == null || authCode == null || servers == null || pubKey==null){    //一旦有一个为空，报对象错误
            return ResultCode.SAR_OBJERR;
        }
        //1.硬件信息判断
        String imie = applicationAndContainerUtils.getImie(context);
        if(imie==null){
            return ResultCode.SAR_HARDWAREERR;
        }
        //2.校验本地PIN码，修改重试信息
        int[] remainigcount = applicationAndContainerUtils.RetryCount(containerDir.getParent());
        if (remainigcount[1] == 0){
            return  ResultCode.SAR_PINLOCKED;
        }
        // A missing stored PIN hash is reported as SAR_DATAKEYERR, because there is nothing to
        // compare the PIN against.
        String localPIN = applicationAndContainerUtils.getLocalPIN(containerDir.getParent());
        if(localPIN==null||localPIN=="") {
            return  ResultCode.SAR_DATAKEYERR;
        }
        // The PIN is hashed and only the first half of the hex text is compared with the stored
        // value; a 64-character digest string, for example, is cut to 32 characters. On a mismatch
        // the failure count goes up by one and the remaining count down by one, so six wrong PINs
        // in a row reach the lock.
        String pinHashByLocal = applicationAndContainerUtils.HashDataWithnotPubKey(pin);
        pinHashByLocal = pinHashByLocal.substring(0,pinHashByLocal.length()/2);
        if (!pinHashByLocal.equals(localPIN)) {
            applicationAndContainerUtils.storeretryCount(containerDir.getParent(), remainigcount[0] + 1, remainigcount[1] - 1);
            return ResultCode.SAR_PINERR;
        }
        ResultCode rs = null;
        int i=0;
        // Each attempt redoes local key generation and the whole server exchange. The loop returns
        // at once on success or on any PIN-related code, because repeating those cannot change the
        // outcome. Other failures are retried, and after three the last code is replaced by
        // SAR_MAX_TIME.
        while (i<3){
            rs=SKF_GenECCKeyPair1(pin,algo,identifyCode,authCode,servers,pubKey);
            PHlog.d(TAG, "SKF_GenECCKeyPair1  ret："+rs.value);
            if(rs.value==0||rs.value == ResultCode.SAR_SERVER_PININCORRECT.value() || rs.value == ResultCode.SAR_PININCORRECT.value() || rs.value == ResultCode.SAR_PINLOCKED.value() || rs.value == ResultCode.SAR_PININVALID.value()){
                return rs;
            }
            i++;
        }
        if (i==3){
            return ResultCode.SAR_MAX_TIME;
        }
        return rs;
    }

    /**
     * One attempt at signing-key setup; it repeats the null checks because it is public and can be
     * called directly. The order matters. The local key pair must exist before its public key is
     * sent as P1. ServerPubkeyID must be stored before the self-test, because SKF_ECCSignData1
     * sends it as the key ID.
     */
    public ResultCode SKF_GenECCKeyPair1(String pin, Algorithm algo, String identifyCode,String authCode, List<ServerInfo> servers, ECCPublicKeyBlob pubKey){
        if(containerDir==null){
            return ResultCode.SAR_ALREADYCLOSED;
        }
        if (pin == null || algo == null || identifyCode == null || authCode == null || servers == null || pubKey==null){    //一旦有一个为空，报对象错误
            return ResultCode.SAR_OBJERR;
        }
        //生成本地公私钥对
        ResultCode resultCode = SKF_GenECCKeyPair(pin, algo, pubKey);
        PHlog.d(TAG, "SKF_GenECCKeyPair  rs："+resultCode);
        PHlog.d(TAG, "onCreate: 导出的签名公钥  X："+ HextoString.bytes2string(pubKey.getXCoordinate()));
        PHlog.d(TAG, "onCreate: 导出的签名公钥  Y："+ HextoString.bytes2string(pubKey.getYCoordinate()));
        if(resultCode!= ResultCode.SAR_OK){
            return resultCode;
        }
        //生成终端公私钥对成功后向服务器申请服务器公钥
        ip = serverInfo.getIP() ;
        port = String.valueOf(serverInfo.getPort()) ;
        ECCPublicKeyBlob publicKeyBlob= new ECCPublicKeyBlob();
        try {
            // The public key is read back from the file just written rather than taken from
            // pubKey. If the read fails, publicKeyBlob stays a fresh blob and its text is what
            // goes out as P1.
            byte[] localPubKey= SKF_ReadFile("12345678", "LocalPubKey", 0, 65);
            publicKeyBlob=formatUtils.setXandY(HextoString.bytes2string(localPubKey));
        } catch (SecureCoreException e) {
            e.printStackTrace();
        }
        String pubKeyStr = publicKeyBlob.toString();
        PHlog.d(TAG, "SKF_GenECCKeyPair  pubKey："+pubKeyStr);
        // Business code "1" asks the server to create its side of the signing key. The PIN is sent
        // through getServerPIN rather than as typed. PhoneCode and PIN_ID tie the request to this
        // device and application, and a missing getImie value or PIN_ID ends the attempt before
        // anything is posted.
        Message messege = new Message();
        messege.getHeader().setBuss_id("1");
        messege.getHeader().setAuth_Code(HttpCode.getAuth_Code());
        messege.getHeader().setApp_id(HttpCode.getApp_id());
        messege.getHeader().setVersion(HttpCode.getVersion());
        messege.getContent().setPIN(applicationAndContainerUtils.getServerPIN(pin));//服务器PIN值  HASH值
        messege.getContent().setAsyAlgo("sm2");//签名算法SM2
        messege.getContent().setP1(pubKeyStr);//终端公钥P1
        String imie = applicationAndContainerUtils.getImie(context);                        //获取设备的imie
        if(imie==null){
            return ResultCode.SAR_HARDWAREERR;
        }
        messege.getContent().setPhoneCode(imie);
        String pinID = applicationAndContainerUtils.getPIN_ID(containerDir.getParentFile().getAbsolutePath());
        if(pinID == null){
            return ResultCode.SAR_APPLICATIONNOTEXISTS;
        }
        messege.getContent().setPIN_ID(pinID);
        String responsedata = null;
        try {
            responsedata = OkHttpUtils.getInstance().postJson(serverInfo, messege);
        } catch (IOException e) {
            e.printStackTrace();
            return ResultCode.SAR_SERVERCONNECTERR;
        }
        PHlog.d(TAG, "SKF_GenECCKeyPair1: 服务端返回值："+responsedata);
        String serverPubKey ;
        // A reply equal to the empty literal is reported as a connection failure, the same as an
        // IOException from the post.
        if(responsedata==""||responsedata.equals(null)){
            return ResultCode.SAR_SERVERCONNECTERR;
        }
        // Reply handling order: HttpInfo.parseHttpErrorCode maps the transport-level status first,
        // then a nonzero header error code becomes SAR_OBJERR. Any exception while parsing or
        // reading fields, such as malformed JSON or a missing header, becomes SAR_SERVERCOMMERR.
        returnData returnData=null;
        try {
            Gson gson = new Gson();
            returnData = gson.fromJson(responsedata, returnData.class);
            PHlog.d(TAG, "SKF_GenECCKeyPair1: 服务端返回值："+responsedata);
            ResultCode httpError = HttpInfo.parseHttpErrorCode(returnData);
            if(httpError.value()!=0){
                return httpError;
            }
            if(!returnData.getMessage_header().getErrorCode().equals("0")){
                PHlog.d(TAG, "SKF_GenECCKeyPair: 错误码："+returnData.getMessage_header().getErrorCode());
                return ResultCode.SAR_OBJERR;
            }
            serverPubKey = returnData.getMessage_content().getPubKey();
        } catch (Exception e) {
            return ResultCode.SAR_SERVERCOMMERR;
        }
        // The server returns its key ID and public key as hex. Both are stored in 1000-byte files,
        // so readers always ask for a fixed length (65 bytes for the key, 32 for the ID) and
        // ignore the padding after it.
        byte[] serverID = HextoString.string2bytes(returnData.getMessage_content().getID());
        byte[] serverPubKeyByte = HextoString.string2bytes(serverPubKey);
        //保存服务器公钥
        this.SKF_CreateFile("ServerPubkey", 1000);
        this.SKF_WriteFile(pin, "ServerPubkey", 0, serverPubKeyByte, serverPubKeyByte.length);
        //保存服务器公钥的ID
        this.SKF_CreateFile("ServerPubkeyID", 1000);
        this.SKF_WriteFile(pin, "ServerPubkeyID", 0, serverID, serverID.length);
        //对服务器公钥进行测试
        byte[] readsignPubKey = new byte[65];
        try {
            readsignPubKey = this.SKF_ReadFile(pin, "ServerPubkey", 0, 65);
            PHlog.d(TAG, "SKF_GenECCKeyPair: 服务端公钥："+HextoString.bytes2string(readsignPubKey));
        } catch (SecureCoreException e) {
            e.printStackTrace();
        }
        //用固定数据做一次签名验签测试
        byte[] data = HextoString.string2bytes("3132333435363738393031323334353637383930313233343536373839303132");
        ECCSignatureBlob signatureBlob = new ECCSignatureBlob();
        ECCPublicKeyBlob terminalPubKeyBlob = new ECCPublicKeyBlob();
        byte[] xCoordinate = new byte[32];
        byte[] yCoordinate = new byte[32];
        System.arraycopy(readsignPubKey, 1, xCoordinate,0, 32);
        System.arraycopy(readsignPubKey, 33,yCoordinate,0, 32);
        pubKey.setXCoordinate(xCoordinate);
        pubKey.setYCoordinate(yCoordinate);
        PHlog.d(TAG, "SKF_GenECCKeyPair: 开始测试 签名  。。。。。。。。。。。");
        for (int j = 0; j < 3; j++) {
            ResultCode result = this.SKF_ECCSignData(pin, data, signatureBlob);
            if(result==ResultCode.SAR_OK){
                PHlog.d(TAG, "SKF_GenECCKeyPair: signatureBlob："+signatureBlob.toString());
                ResultCode code= null;
                try {
                    code = formatUtils.SKF_ECCVerify(pubKey, data, signatureBlob);
                } catch (Exception e) {
                    continue;
                }
                PHlog.d(TAG, "SKF_GenECCKeyPair1: 生成密钥验签结果："+code.value);
                if(code== ResultCode.SAR_OK){
                    applicationAndContainerUtils.storeretryCount(containerDir.getParent(), 0, RetryTime);
                    return ResultCode.SAR_OK;
                }
            }
        }
        return ResultCode.SAR_GENKEYERR ;
    }

    /**
     * Imports an enveloped encryption key pair. It runs the same argument, device, lock and
     * PIN-hash checks as signing-key generation, then calls SKF_ImportECCKeyPair1 up to three
     * times.
     */
    @Override
    public ResultCode SKF_ImportECCKeyPair(String pin, EnvelopedKeyBlob keyPairBlob) {
        ResultCode returncode = ResultCode.SAR_FAIL;
        if(containerDir==null){
            return ResultCode.SAR_ALREADYCLOSED;
        }
        if (pin == null || keyPairBlob == null){    //一旦有一个为空，报对象错误
            return ResultCode.SAR_OBJERR;
        }
        //1.硬件信息判断
        String imie = applicationAndContainerUtils.getImie(context);   //获取设备的imie
        if(imie==null){
            return ResultCode.SAR_HARDWAREERR;
        }
        //2.校验本地PIN码，修改重试信息
        int[] remainigcount = applicationAndContainerUtils.RetryCount(containerDir.getParent());
        if (remainigcount[1] == 0){
            return  ResultCode.SAR_PINLOCKED;
        }
        String localPIN = applicationAndContainerUtils.getLocalPIN(containerDir.getParent());
        if(localPIN==null||localPIN=="") {
            return  ResultCode.SAR_DATAKEYERR;
        }
        String pinHashByLocal = applicationAndContainerUtils.HashDataWithnotPubKey(pin);
        pinHashByLocal = pinHashByLocal.substring(0,pinHashByLocal.length()/2);
        if (!pinHashByLocal.equals(localPIN)) {
            applicationAndContainerUtils.storeretryCount(containerDir.getParent(), remainigcount[0] + 1, remainigcount[1] - 1);
            return ResultCode.SAR_PINERR;
        }
        // The loop stops on success or on a PIN-related code. Because it uses break rather than
        // return, i stays below 3 in those cases and the code itself is returned. After three
        // other failures SAR_MAX_TIME is returned instead.
        int i=0;
        while (i<3) {
            returncode = SKF_ImportECCKeyPair1(pin,keyPairBlob);
            if(returncode.value==0||returncode.value == ResultCode.SAR_SERVER_PININCORRECT.value() || returncode.value == ResultCode.SAR_PININCORRECT.value() || returncode.value == ResultCode.SAR_PINLOCKED.value() || returncode.value == ResultCode.SAR_PININVALID.value()) {
                break;
            }
            PHlog.d(TAG, "rs.value："+returncode.value);
            i++;
        }
        if (i==3){
            return ResultCode.SAR_MAX_TIME;
        }
        return returncode;
    }

    /**
     * One import attempt, with two server round trips. Business code "17" sends the envelope's ECC
     * cipher with the signing key ID, and the reply R is decrypted locally with LocalPrivateKey by
     * the native part-two call. That result becomes the ID sent with business code "16", together
     * with the encrypted private key (P1) and the public key (Q1). The server answers with this
     * device's share of the encryption key and its key ID.
     */
    public ResultCode SKF_ImportECCKeyPair1(String pin, EnvelopedKeyBlob keyPairBlob) {
        String pubkeyStr = keyPairBlob.getPubKey().toString();
        byte[] encryptPirKey = keyPairBlob.getEncryptedPrikey();
        ECCCipherBlob ecccipher = keyPairBlob.getECCCipherBlob();
        int symm_alg_ID = keyPairBlob.getSymmAlg();
        byte[] pubkey = HextoString.string2bytes(pubkeyStr);
        //1.创建国密算法对象
        SignJni sdfJni=new SignJni();
        //2.密文数据
        PKI_DATA encData = new PKI_DATA(ecccipher.toByteArray());
        PHlog.d(TAG, "SKF_ImportECCKeyPair: 加密密文数据：" + HextoString.bytes2string(ecccipher.toByteArray()));
        int alg_id=keyPairBlob.getSymmAlg();                                              //获取算法标识
        String encPrivKeyStr = HextoString.bytes2string(encryptPirKey);
        //解密前验证PIN
        String pinID = applicationAndContainerUtils.getPIN_ID(containerDir.getParentFile().getAbsolutePath());
        if(!applicationAndContainerUtils.AuthPIN(serverInfo,pinID,pin,containerDir.getParentFile().getAbsolutePath())){
            return ResultCode.SAR_PINERR;
        }

        //读取本地私钥
        byte[] priKeyOne = null;
        // LocalPrivateKey is read as 32 bytes. When the first byte read is 00, the read is widened
        // to 33 bytes so that a stored value with a leading zero byte keeps all of its following
        // bytes.
        try {
            priKeyOne = this.SKF_ReadFile(pin, "LocalPrivateKey", 0, 32);
            String tempStr = HextoString.bytes2string(priKeyOne);
            if(tempStr.startsWith("00")){
                priKeyOne = this.SKF_ReadFile(pin, "LocalPrivateKey", 0, 33);
            }
        } catch (SecureCoreException e) {
            e.printStackTrace();
            return ResultCode.SAR_FILENOTEXISTS;
        }
        PKI_DATA localPriKeyData=new PKI_DATA(priKeyOne);
        PKI_DATA encPriKeyData=new PKI_DATA();
        byte[] readServerkeyID = null;
        String serverKeyID = null;
        try {
            readServerkeyID=this.SKF_ReadFile(pin,"ServerPubkeyID", 0,32);
            serverKeyID= HextoString.bytes2string(readServerkeyID);
        } catch (SecureCoreException e) {
            e.printStackTrace();
            return ResultCode.SAR_FILENOTEXISTS;
        }
        String decData = null;
        try{
            //向服务器发送请求，解密
            Gson gson=new Gson();
            Message message = new Message();
            message.getHeader().setBuss_id("17");
            message.getHeader().setVersion(HttpCode.getVersion());
            message.getHeader().setAuth_Code(HttpCode.getAuth_Code());
            message.getHeader().setApp_id(HttpCode.getApp_id());
            message.getContent().setID(serverKeyID);
            message.getContent().setPhoneCode(applicationAndContainerUtils.getImie(context));
            String pinID2 = applicationAndContainerUtils.getPIN_ID(containerDir.getParentFile().getAbsolutePath());
            message.getContent().setPIN_ID(pinID2);
            message.getContent().setIndataData(HextoString.bytes2string(encData.getValue()));
            String responsedata = null;
            try {
                responsedata = OkHttpUtils.getInstance().postJson(serverInfo, message);
            } catch (IOException e) {
                e.printStackTrace();
                return ResultCode.SAR_SERVERCONNECTERR;
            }
            if(responsedata==""||responsedata.equals(null)){
                return ResultCode.SAR_SERVERCONNECTERR;
            }
            returnData returnData = gson.fromJson(responsedata, returnData.class);
            PHlog.d(TAG, "SKF_ImportECCKeyPair: 返回："+responsedata);
            ResultCode httpError = HttpInfo.parseHttpErrorCode(returnData);
            if(httpError.value!=0){
                return httpError;
            }
            if(!returnData.getMessage_header().getErrorCode().equals("0")){
                return ResultCode.SAR_SERVERFAILEDSPECIFIED;
            }
            decData = returnData.getMessage_content().getR();
            //将返回值解密
            PKI_DATA tempout = new PKI_DATA();
            // The fourth argument wraps R from the server. The local private share decrypts it,
            // and the hex of the output becomes the ID for the next request. A nonzero native
            // status ends the attempt with SAR_DECRYPTERR.
            int temprs_2 = sdfJni.SDF_ExternalDecrypt_ECC_PartTwo(0,131328,localPriKeyData,new PKI_DATA(HextoString.string2bytes(decData)),tempout);
            if(temprs_2!=0){
                PHlog.d(TAG, "SKF_ImportECCKeyPair: 解密出错");
                return ResultCode.SAR_DECRYPTERR;
            }
            decData = HextoString.bytes2string(tempout.getValue());
            //向服务器发送请求，导入加密密钥对
            message.getHeader().setBuss_id("16");
            message.getHeader().setVersion(HttpCode.getVersion());
            message.getHeader().setAuth_Code(HttpCode.getAuth_Code());
            message.getHeader().setApp_id(HttpCode.getApp_id());
            message.getContent().setID(decData);
            message.getContent().setIndataData(HextoString.bytes2string(encData.getValue()));
            message.getContent().setP1(encPrivKeyStr);
            message.getContent().setQ1(pubkeyStr);
            PHlog.d(TAG, "SKF_ImportECCKeyPair2 : alg："+alg_id);
            // The envelope's symmetric algorithm selects the AsyAlgo code sent to the server:
            // "104" for SGD_SM4_ECB only, and "101" for every other value.
            if(alg_id== Algorithm.SGD_SM4_ECB.value()){
                message.getContent().setAsyAlgo("104");  //算法标识
            }else{
                message.getContent().setAsyAlgo("101");  //算法标识
            }
            PHlog.d(TAG, "SKF_ImportECCKeyPair2 : message："+message);
            try {
                responsedata = OkHttpUtils.getInstance().postJson(serverInfo, message);
            } catch (IOException e) {
                e.printStackTrace();
                return ResultCode.SAR_SERVERCONNECTERR;
            }
            if(responsedata==""||responsedata.equals(null)){
                return ResultCode.SAR_SERVERCONNECTERR;
            }
            PHlog.d(TAG, "SKF_ImportECCKeyPair2 : 返回："+responsedata);
            //解析成功后获取到ID  私钥密文
            returnData = gson.fromJson(responsedata, returnData.class);
            httpError = HttpInfo.parseHttpErrorCode(returnData);
            if(httpError.value!=0){
                return httpError;
            }
            if(!returnData.getMessage_header().getErrorCode().equals("0")){
                return ResultCode.SAR_SERVERFAILEDSPECIFIED;
            }
            String  priKey1Str = returnData.getMessage_content().getR();
            String  id = returnData.getMessage_content().getID();
            // A single leading "00" pair is stripped from R, so "00A1..." is stored as "A1...".
            // Only a prefix at index 0 is removed.
            if(priKey1Str.indexOf("00") == 0){
                priKey1Str = priKey1Str.substring(priKey1Str.indexOf("00")+2);
            }
            // The envelope's public key text has no format byte, so "04" is prepended and
            // EncPubKey holds 65 bytes.
            String pubKeyStr = "04"+pubkeyStr;
            PKI_DATA encPubKey = new PKI_DATA(HextoString.string2bytes(pubKeyStr));
            PKI_DATA dataA_1 = new PKI_DATA(HextoString.string2bytes(priKey1Str));
            //保存 ID  公钥    私钥密文
            PHlog.d(TAG, "SKF_ImportECCKeyPair: ID:"+id);
            // Files are sized by hex-text length while the writes use byte counts, so each file is
            // about twice as large as its data. For example, a 64-character ID gives a 64-byte
            // EncPubKeyID holding 32 bytes of ID followed by padding. Readers read fixed lengths
            // from offset 0: 32 for the ID, 65 for the key and 32 for the share.
            ResultCode temprs1 =this.SKF_CreateFile("EncPubKeyID", id.length());
            PHlog.d(TAG, "SKF_ImportECCKeyPair: SKF_CreateFile EncPubKeyID："+temprs1.value+temprs1.toString());
            ResultCode temprs2 =this.SKF_CreateFile("EncPubKey", pubKeyStr.length());
            PHlog.d(TAG, "SKF_ImportECCKeyPair: SKF_CreateFile EncPubKey："+temprs2.value+temprs2.toString());
            ResultCode temprs3 =this.SKF_CreateFile("EncPrivKey1", priKey1Str.length());
            PHlog.d(TAG, "SKF_ImportECCKeyPair: SKF_CreateFile EncPrivKey1："+temprs3.value+temprs3.toString());
            ResultCode temprs4=this.SKF_WriteFile(pin,"EncPubKeyID",0, HextoString.string2bytes(id),id.length()/2);
            PHlog.d(TAG, "SKF_ImportECCKeyPair: SKF_WriteFile EncPubKeyID："+temprs4.value+temprs4.toString());
            PHlog.d(TAG, "SKF_ImportECCKeyPair: 写入的公钥Id："+id);
            PHlog.d(TAG, "SKF_ImportECCKeyPair: 写入的公钥："+HextoString.bytes2string(encPubKey.getValue()));
            this.SKF_WriteFile(pin,"EncPubKey",0, encPubKey.getValue(),encPubKey.getSize());
            this.SKF_WriteFile(pin,"EncPrivKey1",0, dataA_1.getValue(),dataA_1.getSize());
            PHlog.d(TAG, "SKF_ImportECCKeyPair: EncPubKey 写入的本地加密私钥："+HextoString.bytes2string(encPubKey.getValue()));
            //对加密公钥进行测试
            byte[] readEncPubKey = pubkey;
            try {
                readEncPubKey = this.SKF_ReadFile(pin, "EncPubKey", 0, 65);
                PHlog.d(TAG, "SKF_GenECCKeyPair: 服务端公钥："+HextoString.bytes2string(readEncPubKey));
            } catch (SecureCoreException e) {
                e.printStackTrace();
            }
            ECCPublicKeyBlob pubKey = new ECCPublicKeyBlob();
            byte[] xCoordinate = new byte[32];
            byte[] yCoordinate = new byte[32];
            if(readEncPubKey.length==64){
                System.arraycopy(readEncPubKey, 0, xCoordinate,0, 32);
                System.arraycopy(readEncPubKey, 32,yCoordinate,0, 32);
            }else {
                System.arraycopy(readEncPubKey, 1, xCoordinate,0, 32);
                System.arraycopy(readEncPubKey, 33,yCoordinate,0, 32);
            }
            pubKey.setXCoordinate(xCoordinate);
            pubKey.setYCoordinate(yCoordinate);
            // Self-test of the imported key. A fixed value is encrypted to the stored public key
            // in software, then decrypted through SKF_ECCDecrypt1, which contacts the server
            // again. The import counts only if the round trip returns the same bytes within three
            // tries, otherwise SAR_IMPORTKEY_ERR. The counter advances once per try in every
            // branch, including the exception branch that continues early.
            ECCCipherBlob eccCipherBlob = new ECCCipherBlob();
            byte[] data = HextoString.string2bytes("04F6E0C3345AE42B51E06BF50B988349");
            int i=0;
            while (i<3){
                ResultCode temp = formatUtils.SKF_ExtECCEncrypt(pubKey, data, eccCipherBlob);
                if(temp==ResultCode.SAR_OK){
                    byte[] datatemp = null;
                    try {
                        datatemp = this.SKF_ECCDecrypt1(pin,eccCipherBlob);
                    } catch (Exception e) {
                        PHlog.d(TAG, "SKF_ImportECCKeyPair2 ?????????????  priKey1Str");
                        i++;
                        continue;
                    }
                    PHlog.d(TAG, "SKF_ImportECCKeyPair2   加密"+temp.value);
                    if(Arrays.equals(data,datatemp)){
                        break;
                    }else PHlog.d(TAG, "SKF_ImportECCKeyPair2   解密失败。。。。。。。。。。。。");
                }
                i++;
            }
            if(i==3){
                return ResultCode.SAR_IMPORTKEY_ERR;
            }
        }
        catch (Exception e){
            e.printStackTrace();
            return ResultCode.SAR_SERVERCOMMERR;
        }
        return ResultCode.SAR_OK;
    }

    /**
     * Has the server generate the encryption key pair (business code "19") and stores the reply
     * the same way as an import: EncPubKeyID, EncPubKey and EncPrivKey1. Only server-side PIN
     * authentication runs here, with no local hash check or counter update. ServerPubkeyID must
     * already exist, because it is sent as the ID.
     */
    @Override
    public ResultCode SKF_GenEncECCKeyPair(String pin) {
        //1.验证PIN码
        String pinID = applicationAndContainerUtils.getPIN_ID(containerDir.getParentFile().getAbsolutePath());
        if(!applicationAndContainerUtils.AuthPIN(serverInfo,pinID,pin,containerDir.getParentFile().getAbsolutePath())){
            return ResultCode.SAR_PINERR;
        }
        //2.向服务器申请生成加密密钥对
        SignJni signJni = new SignJni();
        String serverKeyID=null,priKeyStr1=null,pubKeyStr=null;
        byte[] readServerkeyID = null;
        try {
            readServerkeyID=this.SKF_ReadFile(pin,"ServerPubkeyID", 0,32);
            serverKeyID= HextoString.bytes2string(readServerkeyID);
        } catch (SecureCoreException e) {
            e.printStackTrace();
            return ResultCode.SAR_FILENOTEXISTS;
        }
        try{
            //向服务器发送请求，生成公私钥
            Gson gson=new Gson();
            Message message = new Message();
            message.getHeader().setBuss_id("19");
            message.getHeader().setVersion(HttpCode.getVersion());
            message.getHeader().setAuth_Code(HttpCode.getAuth_Code());
            message.getHeader().setApp_id(HttpCode.getApp_id());
            message.getContent().setID(serverKeyID);
            message.getContent().setPhoneCode(applicationAndContainerUtils.getImie(context));
            String pinID2 = applicationAndContainerUtils.getPIN_ID(containerDir.getParentFile().getAbsolutePath());
            message.getContent().setPIN_ID(pinID2);
            message.getContent().setPIN(applicationAndContainerUtils.getServerPIN(pin));
            String responsedata = null;
            try {
                responsedata = OkHttpUtils.getInstance().postJson(serverInfo, message);
            } catch (IOException e) {
                e.printStackTrace();
                return ResultCode.SAR_SERVERCONNECTERR;
            }
            if(responsedata==""||responsedata.equals(null)){
                return ResultCode.SAR_SERVERCONNECTERR;
            }
            returnData returnData = gson.fromJson(responsedata, returnData.class);
            PHlog.d(TAG, "SKF_GenEncECCKeyPair: 返回："+responsedata);
            ResultCode httpError = HttpInfo.parseHttpErrorCode(returnData);
            if(httpError.value!=0){
                return httpError;
            }
            if(!returnData.getMessage_header().getErrorCode().equals("0")){
                return ResultCode.SAR_SERVERFAILEDSPECIFIED;
            }
            // 提取相关元素保存到本地
            priKeyStr1 = returnData.getMessage_content().getR();
            serverKeyID = returnData.getMessage_content().getID();
            pubKeyStr = returnData.getMessage_content().getPubKey();
            PHlog.d(TAG, "SKF_GenEncECCKeyPair: pubKeyStr："+pubKeyStr);
            // Leading "00" pairs are stripped twice, once here and once after the log line below,
            // so up to two pairs are removed: "0000AB..." becomes "AB...".
            if(priKeyStr1.indexOf("00") == 0){
                priKeyStr1 = priKeyStr1.substring(priKeyStr1.indexOf("00")+2);
            }
            //保存到密钥容器
            PHlog.d(TAG, "SKF_GenEncECCKeyPair: pubKeyStr："+pubKeyStr);
            // The server public key is stored exactly as returned, with or without the 04 prefix.
            // Readers of EncPubKey handle both the 65-byte and the 64-byte form.
            PKI_DATA sm2PubKey = new PKI_DATA(HextoString.string2bytes(pubKeyStr));
            PHlog.d(TAG, "SKF_GenEncECCKeyPair: priKey1Str.indexOf(\"00\")："+priKeyStr1.indexOf("00"));
            if(priKeyStr1.indexOf("00") == 0){
                priKeyStr1 = priKeyStr1.substring(priKeyStr1.indexOf("00")+2);
            }
            PKI_DATA encrytedPrivKey = new PKI_DATA(HextoString.string2bytes(priKeyStr1));
            PHlog.d(TAG, "SKF_GenEncECCKeyPair: ID:"+serverKeyID);
            // Same sizing as the import path: each file is sized from the hex length, while the
            // write uses the byte count.
            ResultCode temprs1 =this.SKF_CreateFile("EncPubKeyID", serverKeyID.length());
            PHlog.d(TAG, "SKF_GenEncECCKeyPair: SKF_CreateFile EncPubKeyID："+temprs1.value+temprs1.toString());
            ResultCode temprs2 =this.SKF_CreateFile("EncPubKey", pubKeyStr.length());
            PHlog.d(TAG, "SKF_GenEncECCKeyPair: SKF_CreateFile EncPubKey："+temprs2.value+temprs2.toString());
            ResultCode temprs3 =this.SKF_CreateFile("EncPrivKey1", priKeyStr1.length());
            PHlog.d(TAG, "SKF_GenEncECCKeyPair: SKF_CreateFile EncPrivKey1："+temprs3.value+temprs3.toString());
            ResultCode temprs4=this.SKF_WriteFile(pin,"EncPubKeyID",0, HextoString.string2bytes(serverKeyID),serverKeyID.length()/2);
            PHlog.d(TAG, "SKF_GenEncECCKeyPair: SKF_WriteFile EncPubKeyID："+temprs4.value+temprs4.toString());
            this.SKF_WriteFile(pin,"EncPubKey",0, sm2PubKey.getValue(),sm2PubKey.getSize());
            this.SKF_WriteFile(pin,"EncPrivKey1",0, encrytedPrivKey.getValue(),encrytedPrivKey.getSize());
            PHlog.d(TAG, "SKF_GenEncECCKeyPair: 写入的公钥Id："+serverKeyID);
            PHlog.d(TAG, "SKF_GenEncECCKeyPair: 写入的公钥："+HextoString.bytes2string(sm2PubKey.getValue()));
            PHlog.d(TAG, "SKF_GenEncECCKeyPair: EncPubKey 写入的本地加密私钥："+HextoString.bytes2string(sm2PubKey.getValue()));
        }
        catch (Exception e){
            return ResultCode.SAR_SERVERCOMMERR;
        }
        return ResultCode.SAR_OK;
    }

    /**
     * Signs pucData with the split signing key and verifies the result locally before returning
     * it. The local PIN hash check runs once, up front. A wrong PIN uses up one attempt, and a
     * correct one resets the counters to 0 and RetryTime.
     */
    @Override
    public ResultCode SKF_ECCSignData(String pin, byte[] pucData, ECCSignatureBlob signature){
        PKI_DATA sm2PubKey = new PKI_DATA();
        PKI_DATA sm2PriKey = new PKI_DATA();
        ResultCode returncode = ResultCode.SAR_FAIL;
        CoreLib sdfJni = new CoreLib();
        if(containerDir==null){
            return ResultCode.SAR_ALREADYCLOSED;
        }
        int[] remainigcount = applicationAndContainerUtils.RetryCount(containerDir.getParent());
        if (remainigcount[1] == 0){
            return  ResultCode.SAR_PINLOCKED;
        }
        String localPIN = applicationAndContainerUtils.getLocalPIN(containerDir.getParent());
        if(localPIN==null||localPIN=="") {
            return  ResultCode.SAR_DATAKEYERR;
        }
        String pinHashByLocal = applicationAndContainerUtils.HashDataWithnotPubKey(pin);
        pinHashByLocal = pinHashByLocal.substring(0,pinHashByLocal.length()/2);
        if (!pinHashByLocal.equals(localPIN)) {
            applicationAndContainerUtils.storeretryCount(containerDir.getParent(), remainigcount[0] + 1, remainigcount[1] - 1);
            return ResultCode.SAR_PINERR;
        }else {
            applicationAndContainerUtils.storeretryCount(containerDir.getParent(), 0, RetryTime);
        }
        // The server public key is stored with a leading format byte. After its two hex characters
        // are dropped, the remaining 128 characters split into 64-character X and Y halves, which
        // become the key the signature is verified against.
        byte[] serverSignKey=new byte[65];
        //读取服务器的公钥
        try {
            serverSignKey=this.SKF_ReadFile(pin, "ServerPubkey", 0, 65);
            PHlog.d(TAG, "SKF_ECCSignData: 服务端公钥："+HextoString.bytes2string(serverSignKey));
        } catch (SecureCoreException e) {
            e.printStackTrace();
        }
        String serverSignKeyStr = HextoString.bytes2string(serverSignKey);
        serverSignKeyStr = serverSignKeyStr.substring(2);
        byte[] publicX_Bytes = HextoString.string2bytes(serverSignKeyStr.substring(0,serverSignKeyStr.length()/2));
        PHlog.d(TAG, "SKF_ECCSignData: X的值为："+HextoString.bytes2string(publicX_Bytes));
        byte[] publicY_Bytes = HextoString.string2bytes(serverSignKeyStr.substring(serverSignKeyStr.length()/2));
        PHlog.d(TAG, "SKF_ECCSignData: Y的值为："+HextoString.bytes2string(publicY_Bytes));
        ECCPublicKeyBlob pubKey = new ECCPublicKeyBlob();
        pubKey.setXCoordinate(publicX_Bytes);
        pubKey.setYCoordinate(publicY_Bytes);
        //进行签名验签
        int i = 0;
        // Up to three sign attempts. A PIN-related code stops the loop and is returned, and a
        // signature that verifies stops it with SAR_OK. A failed verify waits one second before
        // the next attempt, while a verifier exception or a non-PIN failure from SKF_ECCSignData1
        // retries at once. Three attempts without success give SAR_MAX_TIME.
        while (i<3){
            returncode = SKF_ECCSignData1(pin, pucData, signature);
            PHlog.d(TAG, "SKF_ECCSignData:  rCode.value："+returncode.value);
            if(returncode.value == ResultCode.SAR_SERVER_PININCORRECT.value() || returncode.value == ResultCode.SAR_PININCORRECT.value() || returncode.value == ResultCode.SAR_PINLOCKED.value() || returncode.value == ResultCode.SAR_PININVALID.value()){
                break;
            }
            if(returncode.value==0){
                try {
                    returncode = formatUtils.SKF_ECCVerify(pubKey,pucData,signature);
                } catch (Exception e) {
                    e.printStackTrace();
                    PHlog.setException("签名报错",e);
                    i++;
                    continue;
                }
                if(returncode.value==0){
                    break;
                }else {
                    try {
                        Thread.sleep(1000);
                    } catch (Exception e) {
                    }
                }
            }
            i++;
        }
        if(i==3){
            return ResultCode.SAR_MAX_TIME;
        }
        return returncode;
    }

    /**
     * Produces one collaborative signature. Native part one makes a key pair whose public half
     * goes to the server as Q1. The server (business code "2") returns R, S2 and S3 for pucData.
     * Native part two combines them with the key text from formatUtils.getSignPriKey and part
     * one's private output to produce r and s. sm2PriKey must come from the same part-one call as
     * the Q1 that was sent, so both steps have to stay in one invocation.
     */
    public ResultCode SKF_ECCSignData1(String pin, byte[] pucData, ECCSignatureBlob signature) {
        PKI_DATA sm2PubKey = new PKI_DATA();
        PKI_DATA sm2PriKey = new PKI_DATA();
        CoreLib sdfJni = new CoreLib();
        if(containerDir==null){
            return ResultCode.SAR_ALREADYCLOSED;
        }
        //ECC第一部分
        long ret = sdfJni.SDF_ExternalSign_ECC_PartOne_1(0, Algorithm.SGD_SM2_1.value(), sm2PubKey, sm2PriKey);
        PHlog.d(TAG, "SDF_ExternalSign_ECC_PartOne_1: Q1:" + HextoString.bytes2string(sm2PubKey.getValue()));

        // A nonzero status from part one is passed through ResultCode.ErrorCode, so callers see a
        // code derived from the native value.
        if (ret != 0) {
            return ResultCode.ErrorCode(ret);
        }

        // If ServerPubkeyID cannot be read, the request goes out with an empty ID instead of
        // stopping here.
        String serverKeyID;
        try {
            serverKeyID = HextoString.bytes2string(this.SKF_ReadFile(pin, "ServerPubkeyID", 0, 32));
        } catch (SecureCoreException e) {
            e.printStackTrace();
            serverKeyID = "";
        }
        byte[] publicX_Bytes = new byte[32];
        byte[] publicY_Bytes = new byte[32];
        System.arraycopy(sm2PubKey.getValue(), 36, publicX_Bytes, 0, 32);
        System.arraycopy(sm2PubKey.getValue(), 100, publicY_Bytes, 0, 32);
        String pubKeyStr = HextoString.bytes2string(publicX_Bytes) + HextoString.bytes2string(publicY_Bytes);
        //访问接口去签名
        Message message = new Message();
        message.getHeader().setBuss_id("2");
        message.getHeader().setVersion(HttpCode.getVersion());
        message.getHeader().setAuth_Code(HttpCode.getAuth_Code());
        message.getHeader().setApp_id(HttpCode.getApp_id());
        message.getContent().setPIN(applicationAndContainerUtils.getServerPIN(pin));
        message.getContent().setAsyAlgo("sm2");
        message.getContent().setQ1(pubKeyStr);
        message.getContent().setID(serverKeyID);
        message.getContent().setIndataData(HextoString.bytes2string(pucData));
        String imie = applicationAndContainerUtils.getImie(context);

        if(imie==null){
            return ResultCode.SAR_HARDWAREERR;
        }
        message.getContent().setPhoneCode(imie);
        String pinID = applicationAndContainerUtils.getPIN_ID(containerDir.getParentFile().getAbsolutePath());
        message.getContent().setPIN_ID(pinID);
        String responsedata = null;
        try {
            responsedata = OkHttpUtils.getInstance().postJson(serverInfo, message);
        } catch (IOException e) {
            e.printStackTrace();
            return ResultCode.SAR_SERVERCONNECTERR;
        }
        if(responsedata==""||responsedata.equals(null)){
            return ResultCode.SAR_SERVERCONNECTERR;
        }
        try {
            Gson gson=new Gson();
            returnData returnData = gson.fromJson(responsedata, returnData.class);
            ResultCode httpError = HttpInfo.parseHttpErrorCode(returnData);
            if(httpError.value!=0){
                return httpError;
            }
            if(!returnData.getMessage_header().getErrorCode().equals("0")){
                return ResultCode.SAR_OBJERR;
            }
            String serverSignData = returnData.getMessage_content().getR();
            String sign2 = returnData.getMessage_content().getS2();
            String sign3 = returnData.getMessage_content().getS3();
            // Each server value, and the private key text, gets the same fixed hex header
            // prepended to fit the layout the native call reads its inputs from. Any exception in
            // this block ends in the catch below as SAR_SERVERCOMMERR.
            PKI_DATA InData_1 = new PKI_DATA(HextoString.string2bytes("000100000000000000000000000000000000000000000000000000000000000000000000"+serverSignData));
            PKI_DATA InData_2 = new PKI_DATA(HextoString.string2bytes("000100000000000000000000000000000000000000000000000000000000000000000000"+sign2));
            PKI_DATA InData_3 = new PKI_DATA(HextoString.string2bytes("000100000000000000000000000000000000000000000000000000000000000000000000"+sign3));
            PKI_DATA outSignData = new PKI_DATA();
            //获取私钥
            String privateKey = formatUtils.getSignPriKey(this);
            privateKey ="000100000000000000000000000000000000000000000000000000000000000000000000"+privateKey;
            PKI_DATA sm2Pri = new PKI_DATA(HextoString.string2bytes(privateKey));
            PKI_DATA pubKeyData =new PKI_DATA();
            //ECC第二部分
            ret = sdfJni.SDF_ExternalSign_ECC_PartOne_2(0, Algorithm.SGD_SM2_1.value(), sm2Pri, sm2PriKey, InData_1, InData_2, InData_3, outSignData);
            PHlog.d(TAG, "SKF_ECCSignData1: SDF_ExternalSign_ECC_PartOne_2："+ret);
            if(ret!=0) {
                return ResultCode.ErrorCode(ret);
            }
            // The native output keeps r and s in 64-byte fields, each value in the last 32 bytes
            // of its field. Bytes 32 to 63 and 96 to 127 are therefore copied into one 64-byte
            // r||s buffer.
            byte[] temp = new byte[64];
            System.arraycopy(outSignData.getValue(), 32, temp, 0, 32);
            System.arraycopy(outSignData.getValue(), 96, temp, 32, 32);
            outSignData = new PKI_DATA(temp);
            PHlog.d(TAG, "SKF_ECCSignData1: outSignData："+HextoString.Bytes2HexString(outSignData.getValue()));
            //分解得到的签名，写入到签名的r s中
            byte[] saveData = outSignData.getValue();
            byte[] r = new byte[32];
            byte[] s = new byte[32];
            int index = 0;
            if (saveData[index] == 0) {
                index++;
                System.arraycopy(saveData,index,r,0,32);
                index += 32;
            }else {
                System.arraycopy(saveData,index,r,0,32);
                index += 32;
            }
            if(saveData[index]==0){
                index++;
                System.arraycopy(saveData,index,s,0,32);
            }else System.arraycopy(saveData,index,s,0,32);
            signature.setS(s);
            signature.setR(r);
            PHlog.d(TAG, "SKF_ECCSignData: 最终签名值："+HextoString.bytes2string(outSignData.getValue()));
        }catch (Exception e) {
            return ResultCode.SAR_SERVERCOMMERR ;
        }
        return ResultCode.SAR_OK ;
    }

    /**
     * Hash-then-sign. It computes a digest of hashData with SM2.Instance().sm3Digest.SM32hash,
     * bound to the stored server public key and a fixed user ID string. It then signs the digest
     * through SKF_ECCSignData1 and verifies it against the same key. The local PIN check runs once
     * before any of this, as in SKF_ECCSignData.
     */
    @Override
    public ResultCode SKF_ECCHashAndSignData(String pin, byte[] hashData, ECCSignatureBlob signature) {
        CoreLib sdfJni = new CoreLib();
        PHlog.d(TAG, "SKF_ECCHashAndSignData  containerDir====="+containerDir+Thread.currentThread().getName());
        if(containerDir==null){
            return ResultCode.SAR_ALREADYCLOSED;
        }
        int[] remainigcount = applicationAndContainerUtils.RetryCount(containerDir.getParent());
        if (remainigcount[1] == 0){
            return  ResultCode.SAR_PINLOCKED;
        }
        String localPIN = applicationAndContainerUtils.getLocalPIN(containerDir.getParent());
        if(localPIN==null||localPIN=="") {
            return  ResultCode.SAR_DATAKEYERR;
        }
        String pinHashByLocal = applicationAndContainerUtils.HashDataWithnotPubKey(pin);
        pinHashByLocal = pinHashByLocal.substring(0,pinHashByLocal.length()/2);
        if (!pinHashByLocal.equals(localPIN)) {
            applicationAndContainerUtils.storeretryCount(containerDir.getParent(), remainigcount[0] + 1, remainigcount[1] - 1);
            return ResultCode.SAR_PINERR;
        }else {
            applicationAndContainerUtils.storeretryCount(containerDir.getParent(), 0, RetryTime);
        }
        byte[] serverSignKey=new byte[65];
        //读取服务器公钥
        try {
            serverSignKey=this.SKF_ReadFile(pin, "ServerPubkey", 0, 65);
            PHlog.d(TAG, "SKF_ECCHashAndSignData: 服务端公钥："+HextoString.bytes2string(serverSignKey));
        } catch (SecureCoreException e) {
            e.printStackTrace();
        }
        String serverSignKeyStr = HextoString.bytes2string(serverSignKey);
        serverSignKeyStr = serverSignKeyStr.substring(2);
        byte[] publicX_Bytes = HextoString.string2bytes(serverSignKeyStr.substring(0,serverSignKeyStr.length()/2));
        PHlog.d(TAG, "SKF_ECCHashAndSignData: X的值为："+HextoString.bytes2string(publicX_Bytes));
        byte[] publicY_Bytes = HextoString.string2bytes(serverSignKeyStr.substring(serverSignKeyStr.length()/2));
        PHlog.d(TAG, "SKF_ECCHashAndSignData: Y的值为："+HextoString.bytes2string(publicY_Bytes));
        ECCPublicKeyBlob pubKey = new ECCPublicKeyBlob();
        pubKey.setXCoordinate(publicX_Bytes);
        pubKey.setYCoordinate(publicY_Bytes);
        // 使用国密SM3（带用户ID和公钥）计算摘要
        PKI_DATA usrId = new PKI_DATA("1234567812345678");
        PKI_DATA pucDataPKI = new PKI_DATA(hashData);
        PKI_DATA pucHash = new PKI_DATA();

        PKI_DATA pucPublicKey = new PKI_DATA(HextoString.string2bytes("000100000000000000000000000000000000000000000000000000000000000000000000"+
                HextoString.bytes2string(publicX_Bytes)+
                "0000000000000000000000000000000000000000000000000000000000000000"+
                HextoString.bytes2string(publicY_Bytes)));
        PHlog.d(TAG, "SKF_ECCHashAndSignData: pucPublicKey："+HextoString.bytes2string(pucPublicKey.getValue()));
        PHlog.d(TAG, "SKF_ECCHashAndSignData: pucData："+HextoString.bytes2string(pucDataPKI.getValue()));

        //客户端本身的hash
        SM2 sm2 = SM2.Instance() ;
        PKI_DATA sm2PubKey = new PKI_DATA(serverSignKey);
        sm2.sm3Digest.SM32hash(pucDataPKI,sm2PubKey,usrId,pucHash);
        long ret = -1;
        PHlog.d(TAG,"SDF_Hash："+ret);

        PHlog.d(TAG, "SKF_ECCHashAndSignData: pucHash："+HextoString.bytes2string(pucHash.getValue()));
        //提取摘要后的hash值
        byte[] hashValue = pucHash.getValue();
        PHlog.d(TAG, "SKF_ECCHashAndSignData: hashData："+HextoString.bytes2string(hashValue));
        //对摘要进行签名
        ResultCode returnCode = ResultCode.SAR_FAIL;
        ResultCode rCode = ResultCode.SAR_FAIL;
        int i =0;
        // The retry rules differ from SKF_ECCSignData. The loop also stops on SAR_FILENOTEXISTS
        // and on every code from SAR_SERVER_INVALIDPARAMERR to SAR_SERVER_VERIFY_RR, which relies
        // on those server codes having consecutive values in ResultCode. A signature that fails
        // verification is retried immediately, with no pause.
        while (i<3){
            rCode= this.SKF_ECCSignData1(pin,hashValue,signature);
            PHlog.d(TAG, "SKF_ECCHashAndSignData:  rCode.value："+rCode.value);
            int temCodevalue = rCode.value ;
            returnCode = rCode ;
            if(rCode.value == ResultCode.SAR_FILENOTEXISTS.value() || rCode.value == ResultCode.SAR_SERVER_PININCORRECT.value() || rCode.value == ResultCode.SAR_PINLOCKED.value() || rCode.value == ResultCode.SAR_PININVALID.value() ||
                    (rCode.value >= ResultCode.SAR_SERVER_INVALIDPARAMERR.value() && rCode.value <= ResultCode.SAR_SERVER_VERIFY_RR.value())){
                break;
            }else {
                returnCode = rCode ;
                if(rCode.value==0){
                    try {
                        returnCode = formatUtils.SKF_ECCVerify(pubKey, hashValue, signature);
                    } catch (Exception e) {
                        e.printStackTrace();
                        PHlog.setException("签名报错",e);
                        //验签报错  记录本地报错日志信息
                        String templog = "pucPublicKey===" + HextoString.bytes2string(sm2PubKey.getValue()) + "||";
                        templog += "hashData===" + HextoString.bytes2string(hashValue)+ "||";
                        String serverKeyID = "";
                        try {
                            byte[] serverKeyIDBytes = this.SKF_ReadFile(pin, "ServerPubkeyID", 0, 32);
                            serverKeyID = HextoString.bytes2string(serverKeyIDBytes);
                        } catch (SecureCoreException e1) {
                            e1.printStackTrace();
                        }
                        templog += "id===" + serverKeyID+ "||";
                        String imie = applicationAndContainerUtils.getImie(context);
                        if(imie==null){
                            return ResultCode.SAR_HARDWAREERR;
                        }
                        templog += "Imei===" + imie+ "||";
                        templog += "rCodeSign===" + rCode.value+ "||";
                        if(signature.getR()!=null) {
                            templog += "signature===" + HextoString.bytes2string(signature.getSigndata().getValue()) + "||" + e.getMessage();
                        }
                        SKF_DeleteLOGFile("errorlog");
                        SKF_WritelogFile("errorlog",templog);

                        return ResultCode.SAR_VERIFY_SIGN;
                    }
                    if(returnCode.value==0){
                        break ;
                    }
                }
            }
            i++;
        }
        // After three attempts the same record is written, read back for the debug log, and
        // SAR_MAX_TIME is returned. If getImie gives null, SAR_HARDWAREERR is returned instead,
        // before anything is written.
        if(i==3){
            //记录本地报错日志信息
            String templog = "pucPublicKey===" + HextoString.bytes2string(sm2PubKey.getValue()) + "||";
            templog += "hashData===" + HextoString.bytes2string(hashValue)+ "||";
            String serverKeyID = "";
            try {
                byte[] serverKeyIDBytes = this.SKF_ReadFile(pin, "ServerPubkeyID", 0, 32);
                serverKeyID = HextoString.bytes2string(serverKeyIDBytes);
            } catch (SecureCoreException e1) {
                e1.printStackTrace();
            }
            templog += "id===" + serverKeyID+ "||";
            String imie = applicationAndContainerUtils.getImie(context);
            if(imie==null){
                return ResultCode.SAR_HARDWAREERR;
            }
            templog += "Imei===" + imie+ "||";
            templog += "rCodeSign===" + rCode.value+ "||";
            if(signature.getR()!=null) {
                templog += "signature===" + HextoString.bytes2string(signature.getSigndata().getValue()) + "||";
            }
            PHlog.d(TAG, "SKF_ECCHashAndSignData: templog："+templog);
            SKF_DeleteLOGFile("errorlog");
            SKF_WritelogFile("errorlog",templog);
            try {
                byte[] templogByte = this.SKF_ReadLOGFile("errorlog",0,10000);
                PHlog.d(TAG, "SKF_ECCHashAndSignData: templogByte："+new String(templogByte));
            } catch (SecureCoreException e) {
                e.printStackTrace();
            }

            return ResultCode.SAR_MAX_TIME;
        }
        return returnCode;
    }

    /**
     * Retry wrapper around SKF_ECCDecrypt1, allowing up to three attempts. Any exception or null
     * plaintext counts as one attempt, and the third throws SAR_MAX_TIME. PIN lock, PIN error,
     * server PIN mismatch or a missing file stop the loop at once; the method then returns result,
     * which is still null.
     */
    @Override
    public byte[] SKF_ECCDecrypt(String pin, ECCCipherBlob cipherTextBlob)  throws SecureCoreException {
        byte[] result=null;
        int count = 0;
        while (true){
            try{
                result = this.SKF_ECCDecrypt1(pin,cipherTextBlob);
                if(result==null){
                    PHlog.d(TAG, "SKF_ECCDecrypt: pucData==null");
                    if(++count == 3){
                        throw new SecureCoreException(ResultCode.SAR_MAX_TIME.value(),ResultCode.SAR_MAX_TIME.toString());
                    }
                    continue;
                }else {
                    PHlog.d(TAG, "SKF_ECCDecrypt: pucData!=null");
                    break;
                }
            }catch (SecureCoreException e1){
                count++;
                PHlog.d(TAG, "SKF_ECCDecrypt: e1.getError()："+e1.getError());
                //PIN锁定、PIN错误或文件不存在时不再重试
                if(e1.getError() == ResultCode.SAR_PINLOCKED.value() || e1.getError() == ResultCode.SAR_PINERR.value() || e1.getError() == ResultCode.SAR_SERVER_PININCORRECT.value() || e1.getError() == ResultCode.SAR_FILENOTEXISTS.value()){
                    break;
                }
                if(count == 3){
                    throw new SecureCoreException(ResultCode.SAR_MAX_TIME.value(),ResultCode.SAR_MAX_TIME.toString());
                }
                continue;
            }catch (Exception e){
                count++;
                if(count == 3){
                    throw new SecureCoreException(ResultCode.SAR_MAX_TIME.value(),ResultCode.SAR_MAX_TIME.toString());
                }
                continue;
            }
        }
        return result ;
    }

    public byte[] SKF_ECCDecrypt1(String pin, ECCCipherBlob cipherTextBlob)  throws SecureCoreException {
        //首先验证PIN码
        int[] remainigcount = applicationAndContainerUtils.RetryCount(containerDir.getParent());
        PKI_DATA pucData = new PKI_DATA();
        if (remainigcount[1] == 0){
            throw new SecureCoreException(ResultCode.SAR_PINLOCKED.value(),ResultCode.SAR_PINLOCKED.toString());
        }
        if(!applicationAndContainerUtils.AuthPIN(serverInfo,applicationAndContainerUtils.getPIN_ID(containerDir.getParentFile().getAbsolutePath()),pin,containerDir.getParentFile().getAbsolutePath())){
            applicationAndContainerUtils.storeretryCount(containerDir.getParent(), remainigcount[0] + 1, remainigcount[1] - 1);
            throw new SecureCoreException(ResultCode.SAR_PINERR.value(),ResultCode.SAR_PINERR.toString());
        }else applicationAndContainerUtils.storeretryCount(containerDir.getParent(),0,RetryTime);
        //读取ID   公钥  私钥密文
        byte[] readEncIDBytes = SKF_ReadFile(pin,"EncPubKeyID",0,32);
        byte[] readEncPubKeyBytes = SKF_ReadFile(pin,"EncPubKey",0,65);
        byte[] readEncPrivKeyBytes1 = SKF_ReadFile(pin,"EncPrivKey1",0,32);
        byte[] encData = cipherTextBlob.toByteArray();
        PHlog.d(TAG, "SKF_ECCDecrypt: 加密密文数据："+HextoString.bytes2string(encData));

        // EncPubKey can hold a 65-byte 04-prefixed key or a raw 64-byte key. A 65-byte read of the
        // raw form ends in the file's padding, so a value that does not start with 04 but ends
        // with 00 is read again as exactly 64 bytes.
        String encPubKeyStr = HextoString.bytes2string(readEncPubKeyBytes);
        if(!encPubKeyStr.startsWith("04")){
            if(encPubKeyStr.endsWith("00")){
                readEncPubKeyBytes = this.SKF_ReadFile(pin,"EncPubKey",0,64);
            }
        }
        encPubKeyStr=HextoString.bytes2string(readEncPubKeyBytes);
        PHlog.d(TAG, "SKF_ECCDecrypt: 解密使用的公钥："+encPubKeyStr);
        String encPrivKeyStr1Id = HextoString.bytes2string(readEncIDBytes);
        String encPrivKeyStr1 = HextoString.bytes2string(readEncPrivKeyBytes1);
        // Same leading-zero rule as LocalPrivateKey: a first byte of 00 widens the read from 32 to
        // 33 bytes.
        if(encPrivKeyStr1.startsWith("00")){
            readEncPrivKeyBytes1 = this.SKF_ReadFile(pin,"EncPrivKey1",0,33);
        }
        //创建国密对象
        SignJni sdfJni=new SignJni();
        PKI_DATA cipherData = new PKI_DATA(encData);
        //向服务器发送数据
        Message messege = new Message();
        messege.getContent().setID(encPrivKeyStr1Id);
        messege.getContent().setIndataData(HextoString.bytes2string(cipherData.getValue()));
        messege.getContent().setPIN_ID(applicationAndContainerUtils.getPIN_ID(containerDir.getParentFile().getAbsolutePath()));
        messege.getContent().setPhoneCode(applicationAndContainerUtils.getImie(context));
        messege.getHeader().setBuss_id("8");
        messege.getHeader().setVersion(HttpCode.getVersion());
        messege.getHeader().setAuth_Code(HttpCode.getAuth_Code());
        messege.getHeader().setApp_id(HttpCode.getApp_id());
        String responsedata = null;
        try {
            responsedata = OkHttpUtils.getInstance().postJson(serverInfo, messege);
        } catch (IOException e) {
            e.printStackTrace();
            throw new SecureCoreException(ResultCode.SAR_SERVERCONNECTERR.value());
        }
        if(responsedata==""||responsedata.equals(null)){
            throw new SecureCoreException(ResultCode.SAR_SERVERCONNECTERR.value());
        }
        String dataB_1Str = null;
        try {
            Gson gson=new Gson();
            returnData returnData = gson.fromJson(responsedata, returnData.class);
            PHlog.d(TAG, "返回值: 错误码："+responsedata);
            ResultCode httpError = HttpInfo.parseHttpErrorCode(returnData);
            if(httpError.value!=0){
                throw new SecureCoreException(httpError.value());
            }
            if(!returnData.getMessage_header().getErrorCode().equals("0")){
                PHlog.d(TAG, "SKF_ECCDecrypt: 错误码1111："+returnData.getMessage_header().getErrorCode());
                throw new SecureCoreException(ResultCode.SAR_SERVERCOMMERR.value(),ResultCode.SAR_SERVERCOMMERR.toString());
            }
            dataB_1Str = returnData.getMessage_content().getR();

            PHlog.d(TAG, "pucDataB_1Str："+dataB_1Str);

        } catch (Exception e) {
            throw new SecureCoreException(ResultCode.SAR_SERVERCOMMERR.value());
        }
        //用服务器返回值和本地私钥解密密文
        PKI_DATA dataB_1 = new PKI_DATA(HextoString.string2bytes(dataB_1Str)) ;
        PKI_DATA encPrivKey1Data = new PKI_DATA(readEncPrivKeyBytes1);
        PHlog.d(TAG, "SKF_ECCDecrypt: 读取公钥:"+encPubKeyStr);
        int ret = 0 ;
        try {
            // A throw from the native layer becomes SAR_CLIENT_ERR, and a nonzero status becomes
            // SAR_DECRYPTERR. On success the plaintext is whatever the native call left in
            // pucData.
            ret= sdfJni.SDF_ExternalDecrypt_ECC_ph_byKMC_PartOne(0,131328,encPrivKey1Data,cipherData,dataB_1,pucData);
        } catch (Exception e) {
            e.printStackTrace();
            throw new SecureCoreException(ResultCode.SAR_CLIENT_ERR.value(), ResultCode.SAR_CLIENT_ERR.toString());
        }
        if(ret!=0){
            PHlog.d(TAG, "SKF_ECCDecrypt: 解密失败"+ret);
            throw new SecureCoreException(ResultCode.SAR_DECRYPTERR.value(),ResultCode.SAR_DECRYPTERR.toString());
        }
        PHlog.d(TAG, "SKF_ECCDecrypt: pucData_1:"+HextoString.bytes2string(dataB_1.getValue()));
        return pucData.getValue();
    }

    /**
     * Creates a new session key for algoId and encrypts its key bytes to pubKey with native SM2
     * encryption. It returns the key object and fills cipherData with the parts of the ciphertext.
     */
    @Override
    public ISessionKey SKF_ECCExportSessionKey(Algorithm algoId, ECCPublicKeyBlob pubKey, ECCCipherBlob cipherData) throws SecureCoreException {
        SignJni sdfJni=new SignJni();
        PHlog.d(TAG, "SKF_ECCExportSessionKey: 算法类型："+algoId.name());
        ISessionKeyimp sessionKeyimp = new ISessionKeyimp(algoId.name());
        String key=sessionKeyimp.getKey() ;    //会话密钥---源数据
        PKI_DATA pucPublicKey = null ;
        pucPublicKey = new PKI_DATA(HextoString.string2bytes("04"+pubKey.toString()));
        // The check uses the length of "04" plus the key's hex text. Two 32-byte coordinates give
        // 130 characters, and anything under 128 is rejected with SAR_INVALIDPARAMERR.
        int lenthMin = ("04"+pubKey.toString()).length() ;
        if(lenthMin<128){
            throw new SecureCoreException(ResultCode.SAR_INVALIDPARAMERR.value());
        }
        PKI_DATA pucData=new PKI_DATA(HextoString.string2bytes(key));
        PKI_DATA pucEncData=new PKI_DATA();
        int ret =sdfJni.SDF_ExternalEncrypt_ECC(0,131328,pucPublicKey,pucData,pucEncData);
        if (ret!=0){
            throw new SecureCoreException(ResultCode.SAR_ENCRYPTERR.value());
        }else{
            PHlog.d(TAG, "SKF_ECCExportSessionKey111111: pucEncData.getValue()："+HextoString.bytes2string(pucEncData.getValue()));
            // The native output is laid out as 04 || X(32) || Y(32) || cipher || hash(32), so the
            // cipher length is size − 97. For example, a 113-byte output gives X at bytes 1 to 32,
            // Y at 33 to 64, a 16-byte cipher at 65 to 80 and the hash at 81 to 112. An output
            // shorter than 97 bytes makes the array size negative, and the allocation throws.
            byte[] XBytes = new byte[32];
            byte[] YBytes = new byte[32];
            byte[] HashBytes = new byte[32];
            byte[] CipherBytes = new byte[pucEncData.getSize()-97];
            System.arraycopy(pucEncData.getValue(),1,XBytes,0,32);
            System.arraycopy(pucEncData.getValue(),33,YBytes,0,32);
            System.arraycopy(pucEncData.getValue(),65,CipherBytes,0,pucEncData.getSize()-65-32);
            System.arraycopy(pucEncData.getValue(),pucEncData.getSize()-65-32+65,HashBytes,0,32);
            PHlog.d(TAG, "SKF_ECCExportSessionKey: XBytes："+HextoString.bytes2string(XBytes));
            PHlog.d(TAG, "SKF_ECCExportSessionKey: YBytes："+HextoString.bytes2string(YBytes));
            PHlog.d(TAG, "SKF_ECCExportSessionKey: HashBytes："+HextoString.bytes2string(HashBytes));
            PHlog.d(TAG, "SKF_ECCExportSessionKey: CipherBytes："+HextoString.bytes2string(CipherBytes));
            //保存XBytes    YBytes      HashBytes       CipherBytes到 cipherData
            cipherData.setXCoordinate(XBytes);
            cipherData.setYCoordinate(YBytes);
            cipherData.setHash(HashBytes);
            cipherData.setCipher(CipherBytes);
        }
        return sessionKeyimp;
    }

    /**
     * Exports the signing public key (b true) through formatUtils.getSignPubKey, or the encryption
     * public key (b false) from EncPubKey. Every failure on the encryption side is reported as
     * SAR_DATAKEYERR, carrying the SAR_ALREADYCLOSED text.
     */
    @Override
    public byte[] SKF_ExportPublicKey(boolean b) throws SecureCoreException {
        byte[] temp = null;
        if(b){
            try {
                temp = HextoString.string2bytes(formatUtils.getSignPubKey(this));
            } catch (SecureCoreException e1) {
                throw e1;
            }
        }else {
            try {
                temp= this.SKF_ReadFile("12345678" , "EncPubKey", 0, 65);
                if(temp==null){
                    throw new SecureCoreException(ResultCode.SAR_DATAKEYERR.value(), ResultCode.SAR_ALREADYCLOSED.toString());
                }
                // The read length is widened in steps. After dropping the first byte's hex, any
                // "00" in the rest leads to a 66-byte read. If that form, with its first byte and
                // one further leading 00 pair removed, still contains "00", a 67-byte read is
                // returned.
                String tempStr = HextoString.bytes2string(temp);
                tempStr = tempStr.substring(2);
                if(tempStr.contains("00")){
                    temp= this.SKF_ReadFile("12345678", "EncPubKey", 0, 66);
                    if(temp==null){
                        throw new SecureCoreException(ResultCode.SAR_DATAKEYERR.value(), ResultCode.SAR_ALREADYCLOSED.toString());
                    }
                    tempStr = HextoString.bytes2string(temp);
                    tempStr = tempStr.substring(2);
                    if(tempStr.startsWith("00")){
                        tempStr = tempStr.substring(2);
                    }
                    if(tempStr.contains("00")){
                        temp= this.SKF_ReadFile("12345678", "EncPubKey", 0, 67);
                        if(temp==null){
                            throw new SecureCoreException(ResultCode.SAR_DATAKEYERR.value(), ResultCode.SAR_ALREADYCLOSED.toString());
                        }
                    }
                }
            } catch (Exception e1) {
                throw new SecureCoreException(ResultCode.SAR_DATAKEYERR.value(), ResultCode.SAR_ALREADYCLOSED.toString());
            }
        }
        return temp;
    }

    /**
     * Checks only that the files exist, not their contents. The signing pair counts as present
     * when LocalPubKey and ServerPubkey both exist, and the encryption pair when EncPubKey and
     * EncPrivKey1 both exist. SKF_ImportSessionKey uses the encryption result to choose its
     * decryption path.
     */
    @Override
    public ResultCode SKF_CheckKeyPairExistence(boolean bSignFlag) {
        //判断容器是否打开
        if(containerDir==null) {
            return ResultCode.SAR_ALREADYCLOSED;
        }else
        {
            if(bSignFlag){ //判断签名密钥
                File file = new File(containerDir, "LocalPubKey");    //判断本地公钥是否存在
                if (!file.exists()) return ResultCode.SAR_KEYNOTFOUNDERR;
                file = new File(containerDir, "ServerPubkey");    //判断服务器公钥是否存在
                if (!file.exists()) return ResultCode.SAR_KEYNOTFOUNDERR;
                else return ResultCode.SAR_OK;
            }else { //判断加密密钥
                File file = new File(containerDir, "EncPubKey");    //判断加密公钥是否存在
                if (!file.exists()) return ResultCode.SAR_KEYNOTFOUNDERR;
                file = new File(containerDir, "EncPrivKey1");    //判断加密私钥是否存在
                if (!file.exists()) return ResultCode.SAR_KEYNOTFOUNDERR;
            }
            return ResultCode.SAR_OK;
        }
    }

    /**
     * Decrypts with the signing key, used when no encryption pair exists. After server PIN
     * authentication, business code "17" sends the ciphertext with the signing key ID. R is
     * decrypted with LocalPrivateKey into tempout, and native PartOne_2 then uses tempout to
     * decrypt the ciphertext itself.
     */
    @Override
    public byte[] SKF_ECCDecrypt_Sign(String pin, ECCCipherBlob cipherTextBlob) throws SecureCoreException {
        //首先验证PIN码
        int[] remainigcount = applicationAndContainerUtils.RetryCount(containerDir.getParent());
        if (remainigcount[1] == 0){
            throw new SecureCoreException(ResultCode.SAR_PINLOCKED.value(),ResultCode.SAR_PINLOCKED.toString());
        }
        if(!applicationAndContainerUtils.AuthPIN(serverInfo,applicationAndContainerUtils.getPIN_ID(containerDir.getParentFile().getAbsolutePath()),pin,containerDir.getParentFile().getAbsolutePath())){
            applicationAndContainerUtils.storeretryCount(containerDir.getParent(), remainigcount[0] + 1, remainigcount[1] - 1);
            throw new SecureCoreException(ResultCode.SAR_PINERR.value(),ResultCode.SAR_PINERR.toString());
        }else applicationAndContainerUtils.storeretryCount(containerDir.getParent(),0,RetryTime);
        //创建国密对象
        SignJni sdfJni=new SignJni();
        //读取本地的私钥
        byte[] priKeyOne = new byte[33];
        try {
            priKeyOne = this.SKF_ReadFile(pin, "LocalPrivateKey",0,32);
            String tempStr = HextoString.bytes2string(priKeyOne);
            if(tempStr.startsWith("00")){
                priKeyOne = this.SKF_ReadFile(pin, "LocalPrivateKey",0,33);
            }
        } catch (SecureCoreException e) {
            e.printStackTrace();
            throw new SecureCoreException(ResultCode.SAR_FILENOTEXISTS.value());
        }
        PKI_DATA localPriKeyData=new PKI_DATA(priKeyOne);
        PKI_DATA encPriKeyData=new PKI_DATA();
        //读取服务器公钥ID
        byte[] readServerkeyID = null;
        try {
            readServerkeyID=this.SKF_ReadFile(pin,"ServerPubkeyID", 0,32);
        } catch (SecureCoreException e) {
            e.printStackTrace();
            throw new SecureCoreException(ResultCode.SAR_FILENOTEXISTS.value());
        }
        String serverKeyID= HextoString.bytes2string(readServerkeyID);
        //向服务器发送数据
        Gson gson=new Gson();
        Message message = new Message();
        message.getHeader().setBuss_id("17");
        message.getHeader().setVersion(HttpCode.getVersion());
        message.getHeader().setAuth_Code(HttpCode.getAuth_Code());
        message.getHeader().setApp_id(HttpCode.getApp_id());
        message.getContent().setID(serverKeyID);
        message.getContent().setPhoneCode(applicationAndContainerUtils.getImie(context));
        String pinID2 = applicationAndContainerUtils.getPIN_ID(containerDir.getParentFile().getAbsolutePath());
        message.getContent().setPIN_ID(pinID2);
        message.getContent().setIndataData(HextoString.bytes2string(cipherTextBlob.toByteArray()));
        PHlog.d(TAG, "extoString.bytes2string(cipherData.toByteArray："+HextoString.bytes2string(cipherTextBlob.toByteArray()));
        String responsedata = "";
        try {
            responsedata = OkHttpUtils.getInstance().postJson(serverInfo, message);
        } catch (IOException e) {
            e.printStackTrace();
            throw new SecureCoreException(ResultCode.SAR_SERVERCONNECTERR.value());
        }
        if(responsedata==""||responsedata.equals(null)){
            throw new SecureCoreException(ResultCode.SAR_SERVERCONNECTERR.value());
        }
        // Unlike the other request handlers, JSON and field errors here are not caught, so they
        // leave as unchecked exceptions. SKF_ImportSessionKey turns them into SAR_DECRYPTERR.
        returnData returnData = gson.fromJson(responsedata, returnData.class);
        PHlog.d(TAG, "SKF_ECCDecrypt_Sign:::::::: 返回："+responsedata);
        ResultCode httpError = HttpInfo.parseHttpErrorCode(returnData);
        if(httpError.value!=0){
            throw new SecureCoreException(httpError.value);
        }
        if(!returnData.getMessage_header().getErrorCode().equals("0")){
            throw new SecureCoreException(ResultCode.SAR_SERVERFAILEDSPECIFIED.value());
        }
        String  priKey1Str = returnData.getMessage_content().getR();
        //将返回值解密
        PKI_DATA tempout = new PKI_DATA();
        // The intermediate result decrypted from R, not the raw server reply, is what the second
        // native call combines with the ciphertext.
        int temprs_2 = sdfJni.SDF_ExternalDecrypt_ECC_PartTwo(0,131328,localPriKeyData,new PKI_DATA(HextoString.string2bytes(priKey1Str)),tempout);
        if(temprs_2!=0){
            PHlog.d(TAG, "SKF_ECCDecrypt_Sign: 解密出错");
            throw new SecureCoreException(ResultCode.SAR_DECRYPTERR.value());
        }
        //解密密文
        PKI_DATA cipherData = new PKI_DATA(cipherTextBlob.toByteArray()) ;
        PKI_DATA encSessionKey = new PKI_DATA() ;
        int ret = sdfJni.SDF_ExternalDecrypt_ECC_PartOne_2(0,131328,tempout,cipherData,encSessionKey);
        if(ret!=0){
            PHlog.d(TAG, "SKF_ECCDecrypt_Sign: 解密出错");
            throw new SecureCoreException(ResultCode.SAR_DECRYPTERR.value());
        }
        PHlog.d(TAG, "SKF_ECCDecrypt: t1:"+HextoString.bytes2string(cipherData.getValue()));
        PHlog.d(TAG, "SKF_ECCDecrypt: 解密结果："+HextoString.bytes2string(encSessionKey.getValue()));
        return encSessionKey.getValue();
    }

    /**
     * 导入会话密钥
     *1.判断加密密钥对是否存在，如果存在调用SKF_ECCDecrypt，否则调用SKF_ECCDecrypt_Sign
     * @param algoId
     * @param sessionBlob
     * @param pin
     * @return
     */
    @Override
    public ISessionKey SKF_ImportSessionKey(String pin, Algorithm algoId, ECCCipherBlob sessionBlob) throws SecureCoreException {
        // Whether the encryption pair exists decides the path. If it exists, SKF_ECCDecrypt uses
        // the split encryption key; otherwise SKF_ECCDecrypt_Sign uses the signing key. The
        // plaintext becomes the session key as hex, and every exception is reported as
        // SAR_DECRYPTERR.
        try {//首先判断加密密钥对情况
            int result = this.SKF_CheckKeyPairExistence(false).value;
            if(result ==0) {
                byte[] key = this.SKF_ECCDecrypt(pin, sessionBlob);      //拆分密文
                ISessionKeyimp sessionKeyimp = new ISessionKeyimp(algoId.name());
                sessionKeyimp.setSymmeKey(HextoString.bytes2string(key));
                return sessionKeyimp;
            }
            else {//加密密钥对不存在，使用签名密钥解密
                byte[] key = this.SKF_ECCDecrypt_Sign(pin, sessionBlob);
                ISessionKeyimp sessionKeyimp = new ISessionKeyimp(algoId.name());
                sessionKeyimp.setSymmeKey(HextoString.bytes2string(key));
                return sessionKeyimp;
            }
        }catch (Exception e){
            throw new SecureCoreException(ResultCode.SAR_DECRYPTERR.value(), ResultCode.SAR_DECRYPTERR.toString());
        }
    }

    /**
     * Same as the blob overload, after the raw ciphertext bytes are wrapped in an ECCCipherBlob
     * through setByteArray.
     */
    @Override
    public ISessionKey SKF_ImportSessionKey(String pin, Algorithm algoId, byte[] sessionKey) throws SecureCoreException {
        try {//首先判断加密密钥对情况
            int result = this.SKF_CheckKeyPairExistence(false).value;
            if (result == 0) {
                ECCCipherBlob sessionBlob= new ECCCipherBlob() ;
                sessionBlob.setByteArray(sessionKey);
                byte[] key = this.SKF_ECCDecrypt(pin, sessionBlob);      //拆分密文
                ISessionKeyimp sessionKeyimp = new ISessionKeyimp(algoId.name());
                sessionKeyimp.setSymmeKey(HextoString.bytes2string(key));
                return sessionKeyimp;
            } else {//加密密钥对不存在，使用签名密钥解密
                ECCCipherBlob sessionBlob= new ECCCipherBlob() ;
                sessionBlob.setByteArray(sessionKey);
                byte[] key = this.SKF_ECCDecrypt_Sign(pin, sessionBlob);
                ISessionKeyimp sessionKeyimp = new ISessionKeyimp(algoId.name());
                sessionKeyimp.setSymmeKey(HextoString.bytes2string(key));
                return sessionKeyimp;
            }
        }catch (Exception e){
            e.printStackTrace();
            throw new SecureCoreException(ResultCode.SAR_DECRYPTERR.value(), ResultCode.SAR_DECRYPTERR.toString());
        }
    }

    //判断文件是否位于容器目录内
    private boolean isInContainerDir(File file) {
        // Canonical paths resolve ".." and symbolic links before the comparison, and the base plus
        // a separator must be a prefix of the target. So "a/../b" passes, while "../x", "." and
        // the container directory itself fail. An IOException while resolving counts as outside
        // the container.
        try {
            String base = containerDir.getCanonicalPath();
            String target = file.getCanonicalPath();
            return target.startsWith(base + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * An existing file is deleted and recreated, so any old contents are discarded. The new file
     * is set to filesize bytes, for example 1000 for ServerPubkey, and later writes fill it from
     * offset 0.
     */
    @Override
    public ResultCode SKF_CreateFile(String filename, int filesize) {
        if (containerDir == null) return ResultCode.SAR_ALREADYCLOSED;        //判断有没有移除
        File file=new File(containerDir.getAbsolutePath(),filename);
        if (!isInContainerDir(file)) return ResultCode.SAR_INVALIDPARAMERR;
        if (file.exists()){
            file.delete();
        }
        try {
            file.createNewFile();
            RandomAccessFile rf=new RandomAccessFile(file,"rw");
            rf.setLength(filesize);
            rf.close();
            return ResultCode.SAR_OK;
        } catch (IOException e) {
            e.printStackTrace();
            return ResultCode.SAR_FILEERR;
        }
    }

    /**
     * Deletes a container file without any PIN check. The overload below checks the local PIN hash
     * first.
     */
    @Override
    public ResultCode SKF_DeleteFile(String filename) {
        if (containerDir == null) return ResultCode.SAR_ALREADYCLOSED;//判断有没有移除
        File file = new File(containerDir.getAbsolutePath(), filename);
        if (!isInContainerDir(file)) return ResultCode.SAR_INVALIDPARAMERR;
        if (!file.exists()) return ResultCode.SAR_FILENOTEXISTS;//判断文件是否存在
        try {
            if (file.delete()) return ResultCode.SAR_OK;
            else { return ResultCode.SAR_FILEERR; }
        } catch (Throwable e) {
            e.printStackTrace();
            return ResultCode.SAR_FILEERR;
        }
    }

    /**
     * The PIN is checked only against the local hash. A locked counter returns SAR_PINLOCKED and a
     * mismatch counts one failure. A match leaves the counters unchanged and goes on to the path
     * check and the delete.
     */
    @Override
    public ResultCode SKF_DeleteFile(String pin, String filename) {
        if (containerDir == null) return ResultCode.SAR_ALREADYCLOSED;//判断有没有移除
        //首先获取本地的pin码信息
        String localPIN = applicationAndContainerUtils.getLocalPIN(containerDir.getParent());    //获取容器中保存的PIN码
        if(localPIN==null||localPIN == ""){
            return ResultCode.SAR_DATAKEYERR;
        }
        String pinHashByLocal = applicationAndContainerUtils.HashDataWithnotPubKey(pin);
        pinHashByLocal = pinHashByLocal.substring(0,pinHashByLocal.length()/2);
        int[] pinparms = applicationAndContainerUtils.RetryCount(containerDir.getParent());     //获取重试次数
        if (pinparms[1] == 0){
            return ResultCode.SAR_PINLOCKED ;
        }
        if(!pinHashByLocal.equals(localPIN)){
            applicationAndContainerUtils.storeretryCount(containerDir.getParent(), pinparms[0] + 1, pinparms[1] - 1);
            return ResultCode.SAR_PINERR;
        }
        File file = new File(containerDir.getAbsolutePath(), filename);
        if (!isInContainerDir(file)) return ResultCode.SAR_INVALIDPARAMERR;
        if (!file.exists()) return ResultCode.SAR_FILENOTEXISTS;//判断文件是否存在
        try {
            if (file.delete()) return ResultCode.SAR_OK;
            else { return ResultCode.SAR_FILEERR; }
        } catch (Throwable e) {
            e.printStackTrace();
            return ResultCode.SAR_FILEERR;
        }
    }

    /**
     * Lists only regular files. Names are appended to the caller's list without clearing it, so
     * entries already in the list remain.
     */
    @Override
    public ResultCode SKF_EnumFiles(List<String> filenamelist) {
        if (containerDir==null) return ResultCode.SAR_ALREADYCLOSED ;//判断有没有移除
        if(filenamelist==null) return ResultCode.SAR_OBJERR ;//判断传入的参数是否为空
        File[] files = containerDir.listFiles();     //获取列表文件
        for(int i = 0 ; i < files.length ; i++){
            File f = files[i] ;
            if(f.isFile()){
                filenamelist.add(f.getName()) ;
            }
        }
        return ResultCode.SAR_OK ;
    }

    /**
     * Rights use 0 for allowed and 1 for denied, and the size is narrowed to int. A null
     * fileAttribute throws inside the try and is reported as SAR_READFILEERR.
     */
    @Override
    public ResultCode SKF_GetFileInfo(String filename, FileAttribute fileAttribute) {
        if (containerDir==null) return ResultCode.SAR_ALREADYCLOSED ;
        File file = new File(containerDir.getAbsolutePath(),filename) ;
        if(!isInContainerDir(file)) return ResultCode.SAR_INVALIDPARAMERR ;
        if(!file.exists())  return ResultCode.SAR_FILENOTEXISTS ;
        try{
            fileAttribute.setFileName(file.getName());
            fileAttribute.setFileSize((int)file.length());
            boolean canRead = file.canRead() ;
            boolean canWrite = file.canWrite() ;
            fileAttribute.setReadRights(canRead?0:1);
            fileAttribute.setWriteRights(canWrite?0:1);
            return ResultCode.SAR_OK ;
        }catch (Throwable e){
            e.printStackTrace();
            return ResultCode.SAR_READFILEERR ;
        }
    }

    /**
     * Returns a buffer of exactly size bytes, read from offset in a single call. A file shorter
     * than offset + size fills only the front of the buffer; reading 65 bytes from a 64-byte file,
     * for example, leaves the last byte 0. Reading at or past the end gets −1 and is reported as
     * SAR_INVALIDPARAMERR.
     */
    @Override
    public byte[] SKF_ReadFile(String password,String filename, int offset, int size) throws SecureCoreException {

        byte[] filedata = new byte[size];
        if (containerDir==null) throw new SecureCoreException(ResultCode.SAR_ALREADYCLOSED.value(),ResultCode.SAR_ALREADYCLOSED.toString()) ;
        File file = new File(containerDir.getAbsolutePath(),filename) ;
        if(!isInContainerDir(file)) throw new SecureCoreException(ResultCode.SAR_INVALIDPARAMERR.value(),ResultCode.SAR_INVALIDPARAMERR.toString());
        PHlog.d(TAG, "SKF_ReadFile: 读取文件路径："+file.getAbsolutePath());
        if(!file.exists()) throw new SecureCoreException(ResultCode.SAR_FILENOTEXISTS.value(),ResultCode.SAR_FILENOTEXISTS.toString());
        RandomAccessFile raf = null ;
        try{
            raf = new RandomAccessFile(file,"r");
            //设置指定偏移量开始读取
            raf.seek(offset);
            //读入字节数组
            int length = raf.read(filedata);
            if(length == -1 ){
                throw new SecureCoreException(ResultCode.SAR_INVALIDPARAMERR.value(),ResultCode.SAR_INVALIDPARAMERR.toString()) ;
            }

            raf.close();
        }catch (FileNotFoundException e){
            e.printStackTrace();
            throw new SecureCoreException(ResultCode.SAR_READFILEERR.value(),ResultCode.SAR_READFILEERR.toString()) ;
        }catch (IOException e){
            e.printStackTrace();
            throw new SecureCoreException(ResultCode.SAR_INVALIDPARAMERR.value(),ResultCode.SAR_INVALIDPARAMERR.toString()) ;
        }
        return filedata;
    }

    /**
     * offset is passed as the array offset to RandomAccessFile.write, not as a file position.
     * Bytes bytedata[offset, offset+filesize) are always written at the start of the file. The
     * file never shrinks, so shorter data leaves the older bytes after it. Every caller in this
     * class passes 0.
     */
    @Override
    public ResultCode SKF_WriteFile(String pin, String filename, int offset, byte[] bytedata, int filesize) {
        if (containerDir == null) return ResultCode.SAR_ALREADYCLOSED;//判断有没有移除
        File file = new File(containerDir.getAbsolutePath(),filename) ;          //先初始化一个文件
        if(!isInContainerDir(file)) return ResultCode.SAR_INVALIDPARAMERR;
        if(!file.exists()) return ResultCode.SAR_FILENOTEXISTS;                        //判断这个文件是否存在
        //获取读写实例
        RandomAccessFile rad = null ;
        try{
            rad = new RandomAccessFile(file,"rw");

            rad.write(bytedata, offset, filesize);
            rad.close();
            return ResultCode.SAR_OK ;
        }catch (FileNotFoundException e){
            e.printStackTrace();
            return ResultCode.SAR_READFILEERR;
        }catch (IOException e){
            e.printStackTrace();
            return ResultCode.SAR_WRITEFILEERR;
        }
    }

    //以下为签名错误日志文件的操作，日志位于容器目录的父目录的父目录下
    public ResultCode SKF_DeleteLOGFile(String filename) {
        // Log files live in the container directory's grandparent, not in the container itself. A
        // missing log gives SAR_FILENOTEXISTS.
        if (containerDir == null) return ResultCode.SAR_ALREADYCLOSED;//判断有没有移除
        File file = new File(containerDir.getParentFile().getParentFile().getAbsolutePath(), filename);
        if (!file.exists()) return ResultCode.SAR_FILENOTEXISTS;//判断文件是否存在
        try {
            if (file.delete()) return ResultCode.SAR_OK;
            else { return ResultCode.SAR_FILEERR; }
        } catch (Throwable e) {
            e.printStackTrace();
            return ResultCode.SAR_FILEERR;
        }
    }

    //读取本地日志文件
    public byte[] SKF_ReadLOGFile(String filename, int offset, int size) throws SecureCoreException {

        // Same read rules as SKF_ReadFile, but relative to the grandparent directory. size fixes
        // the returned length, for example 10000 for errorlog.
        byte[] filedata = new byte[size];
        if (containerDir==null) throw new SecureCoreException(ResultCode.SAR_ALREADYCLOSED.value(),ResultCode.SAR_ALREADYCLOSED.toString()) ;
        File file = new File(containerDir.getParentFile().getParentFile().getAbsolutePath(),filename) ;
        PHlog.d(TAG, "SKF_ReadFile: 读取文件路径："+file.getAbsolutePath());
        if(!file.exists()) throw new SecureCoreException(ResultCode.SAR_FILENOTEXISTS.value(),ResultCode.SAR_FILENOTEXISTS.toString());
        RandomAccessFile raf = null ;
        try{
            raf = new RandomAccessFile(file,"r");
            //设置指定偏移量开始读取
            raf.seek(offset);
            //读入字节数组
            int length = raf.read(filedata);
            if(length == -1 ){
                throw new SecureCoreException(ResultCode.SAR_INVALIDPARAMERR.value(),ResultCode.SAR_INVALIDPARAMERR.toString()) ;
            }

            raf.close();
        }catch (FileNotFoundException e){
            e.printStackTrace();
            throw new SecureCoreException(ResultCode.SAR_READFILEERR.value(),ResultCode.SAR_READFILEERR.toString()) ;
        }catch (IOException e){
            e.printStackTrace();
            throw new SecureCoreException(ResultCode.SAR_INVALIDPARAMERR.value(),ResultCode.SAR_INVALIDPARAMERR.toString()) ;
        }
        return filedata;
    }

    //创建本地日志文件
    public ResultCode SKF_CreateLOGFile(String filename, int filesize) {
        // Like SKF_CreateFile: an existing log is replaced by a new file of filesize bytes.
        if (containerDir == null) return ResultCode.SAR_ALREADYCLOSED;        //判断有没有移除
        File file = new File(containerDir.getParentFile().getParentFile().getAbsolutePath() , filename);
        if (file.exists()){
            file.delete();
        }
        try {
            file.createNewFile();
            RandomAccessFile rf=new RandomAccessFile(file,"rw");
            rf.setLength(filesize);
            rf.close();
            return ResultCode.SAR_OK;
        } catch (IOException e) {
            e.printStackTrace();
            return ResultCode.SAR_FILEERR;
        }
    }

    //向本地日志文件写入数据
    public ResultCode SKF_WritelogFile(String filename, String logdata) {
        // A missing log is first created at 10000 bytes. The text is then written from offset 0 in
        // the platform default charset without truncating the file, which is why callers delete
        // the old log before writing a new one.
        if (containerDir == null) return ResultCode.SAR_ALREADYCLOSED;//判断有没有移除
        PHlog.d(TAG, "containerDir.getAbsolutePath()："+containerDir.getParentFile().getParentFile().getAbsolutePath());
        File file = new File(containerDir.getParentFile().getParentFile().getAbsolutePath(),filename) ;          //先初始化一个文件
        if(!file.exists()) this.SKF_CreateLOGFile(filename,10000) ;                        //日志文件不存在则创建
        //获取读写实例
        RandomAccessFile rad = null ;
        try{
            rad = new RandomAccessFile(file,"rw");
            rad.seek(0);
            byte[] logBytes = logdata.getBytes();
            rad.write(logBytes, 0, logBytes.length);
            rad.close();
            return ResultCode.SAR_OK ;
        }catch (FileNotFoundException e){
            e.printStackTrace();
            return ResultCode.SAR_READFILEERR;
        }catch (IOException e){
            e.printStackTrace();
            return ResultCode.SAR_WRITEFILEERR;
        }
    }

    /**
     * Returns the first 32 bytes of ServerPubkeyID as hex, or null when the file cannot be read.
     */
    @Override
    public String getSignKeyID() {
        String ID = null ;
        try {
            byte[] IDBytes = SKF_ReadFile("" , "ServerPubkeyID" , 0 , 32);
            ID = HextoString.bytes2string(IDBytes) ;
        } catch (SecureCoreException e) {
            e.printStackTrace();
        }
        return ID;
    }

    /**
     * Backup layout is the 32-byte key ID followed by the signing public key; a 65-byte key, for
     * example, gives 97 bytes. restoreSignKey splits the blob at byte 32.
     */
    @Override
    public byte[] backupSignKey() throws SecureCoreException {
        //读取本地的签名公钥和公钥对应的ID，组合一个数组返回
        String signKeyID = this.getSignKeyID() ;
        byte[] signPubKey = this.SKF_ExportPublicKey(true) ;
        byte[] IDBytes = HextoString.string2bytes(signKeyID) ;
        byte[] backUpData = new byte[ 32 + signPubKey.length ] ;
        System.arraycopy(IDBytes , 0, backUpData , 0, IDBytes.length);
        System.arraycopy(signPubKey , 0 , backUpData , IDBytes.length , signPubKey.length);
        return backUpData ;
    }

    /**
     * Authenticates oldPIN with the server, then rewrites ServerPubkey and ServerPubkeyID from a
     * backupSignKey blob into fresh 1000-byte files. The blob must be at least 32 bytes, otherwise
     * the key array size is negative and the allocation throws.
     */
    @Override
    public ResultCode restoreSignKey(String oldPIN, byte[] backupKeyBlob) {
        if(!applicationAndContainerUtils.AuthPIN(serverInfo,applicationAndContainerUtils.getPIN_ID(containerDir.getParentFile().getAbsolutePath()),oldPIN,containerDir.getParentFile().getAbsolutePath())){
            return ResultCode.SAR_PINERR;
        }
        byte[] ID = new byte[32] ;
        byte[] signPubKey = new byte[backupKeyBlob.length-32] ;
        //前32个字节是ID，后面的是签名公钥
        System.arraycopy(backupKeyBlob,0,ID,0,32);
        System.arraycopy(backupKeyBlob,32,signPubKey,0,backupKeyBlob.length-32);
        this.SKF_CreateFile("ServerPubkey", 1000);
        this.SKF_WriteFile(oldPIN, "ServerPubkey", 0, signPubKey, signPubKey.length);
        //保存服务器公钥的ID
        this.SKF_CreateFile("ServerPubkeyID", 1000);
        this.SKF_WriteFile(oldPIN, "ServerPubkeyID", 0, ID, 32);
        return ResultCode.SAR_OK;
    }

    @Override
    public ResultCode changeSignKeyPIN(String oldPIN, String newPIN) {
        return null;
    }

    /**
     * Accepts exactly one server and makes it the target of every later request from this
     * instance. Any other list size returns SAR_INDATALENERR and keeps the current server.
     */
    @Override
    public ResultCode setServerAuthInfo(String pin, String code, List<ServerInfo> servers) {
        if(servers.size()!=1){
            PHlog.d(TAG, "setServerAuthInfo: 目前暂时只支持一个服务器");
            return ResultCode.SAR_INDATALENERR;
        }
        ServerInfo server = servers.get(0);
        ip = server.getIP() ;
        port = String.valueOf(server.getPort()) ;
        serverInfo = server;
        return ResultCode.SAR_OK;
    }

    @Override
    public ResultCode resetSignKeyPIN(byte[] old_rtoken, String newPin) {
        return null;
    }

    @Override
    public String getName() {
        return containerName ;
    }

    /**
     * 用于签名的方法
     * 签名后在本地对签名值进行验证，验证通过则返回成功
     * @param pin
     * @param dataStr 需要签名的原文数据   16进制
     * @param publicKey 验签使用的公钥
     * @param signatureBlob  签名值
     * @return
     */
    @Override
    public ResultCode SKF_ECCHashAndSignData(String pin , String dataStr ,String publicKey,ECCSignatureBlob signatureBlob) {
        //对公钥进行转换为binary格式
        String publicKeyStr = publicKey.substring(2);
        // publicKey is hex with a leading format byte. After its two characters are dropped, the
        // halves are X and Y; 130 characters, for example, give two 64-character halves.
        byte[] publicX_Bytes = HextoString.string2bytes(publicKeyStr.substring(0,publicKeyStr.length()/2));
        byte[] publicY_Bytes = HextoString.string2bytes(publicKeyStr.substring(publicKeyStr.length()/2));
        ECCPublicKeyBlob pubKey = new ECCPublicKeyBlob();
        pubKey.setXCoordinate(publicX_Bytes);
        pubKey.setYCoordinate(publicY_Bytes);


        // The digest comes from an IHashImp built with this public key, so it is tied to the same
        // key used for verification below.
        IHash iHash = new IHashImp(pubKey,null) ;
        try {
            //对原文进行hash
            byte[] hashData = iHash.SKF_Digest(HextoString.string2bytes(dataStr));
            //进行签名验签
            ResultCode returncode = ResultCode.SAR_FAIL;
            int i = 0;
            // Up to six rounds. Each round makes a full SKF_ECCSignData call, with its own three
            // attempts and verify, followed by another verify here. Success or a PIN-related code
            // stops the loop; other results wait one second. After six rounds the last code is
            // returned, not SAR_MAX_TIME. A SecureCoreException from hashing or verifying gives
            // SAR_FAIL.
            while (i<6){
                returncode = this.SKF_ECCSignData(pin, hashData, signatureBlob);
                //签名成功后验证签名
                if(returncode.value==0){
                    returncode = formatUtils.SKF_ECCVerify(pubKey,hashData,signatureBlob);
                }
                if(returncode.value==0 || returncode.value == ResultCode.SAR_PINERR.value() || returncode.value == ResultCode.SAR_SERVER_PININCORRECT.value() || returncode.value == ResultCode.SAR_PININCORRECT.value() || returncode.value == ResultCode.SAR_PINLOCKED.value() || returncode.value == ResultCode.SAR_PININVALID.value()){ // 如果pin码不正确等的直接跳出
                    break;
                }
                try {
                    Thread.sleep(1000);
                } catch (Exception e) {
                }
                i++;
            }
            return returncode;
        } catch (SecureCoreException e) {
            e.printStackTrace();
        }
        return ResultCode.SAR_FAIL;
    }

    /**
     * 生成len字节长度的随机数
     * @param len
     * @return
     */
    public byte[] genRandom(int len){
        // Draws 1000 random hex digits and keeps the first len × 2, which gives len bytes. A len
        // above 500 makes the substring call throw.
        SecureRandom random = new SecureRandom();
        String tempStr = "" ;
        for(int i = 0 ; i < 1000 ; i++){
            int inttemp = random.nextInt(16);
            tempStr += Integer.toHexString(inttemp) ;
        }
        return HextoString.string2bytes(tempStr.substring(0,len*2));
    }

    //###########RSA 相关的方法
    @Override
    public ResultCode SKF_ImportRSACertificate(boolean b, byte[] bytes) {
        // Same rules as SKF_ImportCertificate, with RSAsignCert and RSAencryptCert as the target
        // files.
        if(containerDir==null){
            return ResultCode.SAR_ALREADYCLOSED;
        }
        if(bytes!=null&&bytes.length!=0){
            if(b){
                File signCereDir=new File(containerDir,"RSAsignCert");
                try {
                    FileOutputStream fos=new FileOutputStream(signCereDir);
                    fos.write(bytes);
                    fos.flush();
                    fos.close();
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                    return ResultCode.SAR_FILENOTEXISTS;
                } catch (IOException e) {
                    e.printStackTrace();
                    return ResultCode.SAR_WRITEFILEERR;
                }
                return ResultCode.SAR_OK;
            }else{
                File encCereDir=new File(containerDir,"RSAencryptCert");
                try {
                    FileOutputStream fos=new FileOutputStream(encCereDir);
                    fos.write(bytes);
                    fos.flush();
                    fos.close();
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                    return ResultCode.SAR_FILENOTEXISTS;
                } catch (IOException e) {
                    e.printStackTrace();
                    return ResultCode.SAR_WRITEFILEERR;
                }
                return ResultCode.SAR_OK;
            }
        }else{
            return ResultCode.SAR_INVALIDPARAMERR;
        }
    }

    /**
     * Same reading rules as SKF_ExportCertificate, applied to the RSA certificate files.
     */
    @Override
    public byte[] SKF_ExportRSACertificate(boolean b) throws SecureCoreException {
        StringBuilder sb = new StringBuilder();
        if(containerDir==null){
            throw new SecureCoreException(ResultCode.SAR_ALREADYCLOSED.value());
        }
        if(b){
            File file = new File(containerDir,"RSAsignCert");
            long fileSize=file.length();
            int cert_size=Long.valueOf(fileSize).intValue();
            byte[] cert = new byte[cert_size];
            try {
                FileInputStream fis = new FileInputStream(file);
                int count=fis.read(cert);
                fis.close();
                return cert;
            }catch (FileNotFoundException ex) {
                ex.printStackTrace();
                throw new SecureCoreException(ResultCode.SAR_CERTNOTFOUNDERR.value());
            }catch (IOException ex) {
                ex.printStackTrace();
                throw new SecureCoreException(ResultCode.SAR_READFILEERR.value());
            }catch (Exception ex){
                ex.printStackTrace();
                throw new SecureCoreException(ResultCode.SAR_READFILEERR.value(),ex.getMessage());
            }
        }else{
            File file = new File(containerDir,"RSAencryptCert");
            try {
                FileInputStream fis = new FileInputStream(file);
                int cert_size = (int) file.length();
                byte[] cert = new byte[cert_size];
                fis.read(cert);
                fis.close();
                return cert;
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                throw new SecureCoreException(ResultCode.SAR_CERTNOTFOUNDERR.value());
            }catch (IOException e) {
                e.printStackTrace();
                throw new SecureCoreException(ResultCode.SAR_READFILEERR.value());
            }
        }
    }

    @Override
    public ResultCode SKF_ImportRSAKeyPair(Algorithm algoId, byte[] password, byte[] encryptedPrivateKey) {
        return null;
    }

    //生成RSA签名密钥对
    @Override
    public ResultCode SKF_GenRSAKeyPair(String pin, Algorithm algo, String identifyCode,String authCode, List<ServerInfo> servers, RSAPublicKeyBlob pubKey) throws IOException, NoSuchProviderException, NoSuchAlgorithmException {
        // Creates a software 2048-bit RSA key pair after the same argument, device, lock and
        // PIN-hash checks as the SM2 path. The PKCS#8 private key, its byte length as decimal text
        // and the X.509 public key each go into their own file. pubKey receives the modulus and
        // exponent.
        if(containerDir==null){
            return ResultCode.SAR_ALREADYCLOSED;
        }
        if (pin == null || algo == null || identifyCode == null || authCode == null || servers == null || pubKey==null){    //一旦有一个为空，报对象错误
            return ResultCode.SAR_OBJERR;
        }
        //1.硬件信息判断
        String imie = applicationAndContainerUtils.getImie(context);
        if(imie==null){
            return ResultCode.SAR_HARDWAREERR;
        }
        //2.校验本地PIN码，修改重试信息
        int[] remainigcount = applicationAndContainerUtils.RetryCount(containerDir.getParent());
        if (remainigcount[1] == 0){
            return  ResultCode.SAR_PINLOCKED;
        }
        String localPIN = applicationAndContainerUtils.getLocalPIN(containerDir.getParent());
        if(localPIN==null||localPIN.equals("")) {
            return  ResultCode.SAR_DATAKEYERR;
        }
        String pinHashByLocal = applicationAndContainerUtils.HashDataWithnotPubKey(pin);
        pinHashByLocal = pinHashByLocal.substring(0,pinHashByLocal.length()/2);
        if (!pinHashByLocal.equals(localPIN)) {
            applicationAndContainerUtils.storeretryCount(containerDir.getParent(), remainigcount[0] + 1, remainigcount[1] - 1);
            return ResultCode.SAR_PINERR;
        }
        KeyPairGenerator keyPairGenerator = KeyPairGenerator.getInstance("RSA");    //初始化密钥对生成器，密钥大小为2048位
        keyPairGenerator.initialize(2048);
        KeyPair keyPair = keyPairGenerator.generateKeyPair();                       //生成密匙对象
        PrivateKey privateKey = keyPair.getPrivate();        //得到私钥
        PublicKey publicKey = keyPair.getPublic();           //得到公钥
        byte[] xByte = privateKey.getEncoded();             //得到私钥编码后的字节数组
        byte[] xpubByte = publicKey.getEncoded();
        // The length is stored as decimal text because the size of the private encoding varies
        // slightly between keys. The signing methods read it back as four characters, which fits
        // the PKCS#8 form of a 2048-bit key.
        String xlen = xByte.length+"" ;
        this.SKF_CreateFile("LocalPrivateKeyRSA",xByte.length);
        this.SKF_CreateFile("LocalPrivateKeyRSAL",xlen.getBytes().length);
        // The X.509 SubjectPublicKeyInfo form of a 2048-bit RSA key with the usual exponent is 294
        // bytes, which is the fixed length every reader of LocalPubKeyRSA uses.
        this.SKF_CreateFile("LocalPubKeyRSA",xpubByte.length);
        this.SKF_WriteFile("12345678","LocalPrivateKeyRSA",0,xByte ,xByte.length);
        this.SKF_WriteFile("12345678","LocalPrivateKeyRSAL",0,xlen.getBytes() ,xlen.getBytes().length);
        this.SKF_WriteFile("12345678","LocalPubKeyRSA",0,xpubByte ,xpubByte.length);

        // The public key is unwrapped to its PKCS#1 form and split by ASN1paese into modulus and
        // exponent hex. The first hex byte of the modulus is dropped before decoding.
        List<String> pubkeyParse = ASN1paese.getElementPKCS1RSA(SubjectPublicKeyInfo.getInstance(xpubByte).parsePublicKey().getEncoded());
        String modulusHex = pubkeyParse.get(0);
        modulusHex = modulusHex.substring(2);
        String exponentHex = pubkeyParse.get(1);
        //modulusHex转为二进制
        pubKey.setmCoordinate(Hex.decode(modulusHex));
        pubKey.seteCoordinate(Hex.decode(exponentHex));
        return ResultCode.SAR_OK;
    }

    /**
     * Only the terminal key (b true) is exported. rsaPubKey gets the modulus, the exponent and the
     * 294-byte X.509 form, and the return value is the modulus followed by the exponent. With b
     * false nothing is read and null is returned.
     */
    @Override
    public byte[] SKF_ExportRSAPublicKey(boolean b, RSAPublicKeyBlob rsaPubKey) throws Exception {
        //读取终端公钥
        byte[] rs = null ;
        if(b){
            try {
                byte[] pubkeyX509Temp = this.SKF_ReadFile("12345678", "LocalPubKeyRSA", 0, 294);
                List<String> pubkeyParse = ASN1paese.getElementPKCS1RSA(SubjectPublicKeyInfo.getInstance(pubkeyX509Temp).parsePublicKey().getEncoded());
                String modulusHex = pubkeyParse.get(0);
                modulusHex = modulusHex.substring(2);
                String exponentHex = pubkeyParse.get(1);
                //modulusHex转为二进制
                rsaPubKey.seteCoordinate(Hex.decode(exponentHex));
                rsaPubKey.setmCoordinate(Hex.decode(modulusHex));
                rsaPubKey.setPublicX509(pubkeyX509Temp);
                rs = Hex.decode(modulusHex+exponentHex);
            } catch (Exception e) {
                throw e ;
            }
        }
        return rs;
    }

    @Override
    public byte[] SKF_RSASignData(byte[] bytes) throws SecureCoreException {
        return new byte[0];
    }

    /**
     * 先对数据计算摘要，再用本地RSA私钥签名并用公钥验签
     * @param pin
     * @param hashData
     * @param signaturenData
     * @return
     * @throws Exception
     */
    @Override
    public ResultCode SKF_RSAHASHSignData(String pin, byte[] hashData,RSASignatureBlob signaturenData) throws Exception {
        // Hashes hashData with SHA-1, wraps the digest in a DigestInfo and signs that with the
        // stored RSA private key. The signature is verified with the stored public key before
        // success is reported. It runs the same device, lock and PIN-hash checks as key
        // generation, and success leaves the counters unchanged.
        if(containerDir==null){
            return ResultCode.SAR_ALREADYCLOSED;
        }
        if(pin==null){
            return ResultCode.SAR_OBJERR;
        }
        if(applicationAndContainerUtils.getImie(context)==null){
            return ResultCode.SAR_HARDWAREERR;
        }
        int[] remainigcount = applicationAndContainerUtils.RetryCount(containerDir.getParent());
        if (remainigcount[1] == 0){
            return  ResultCode.SAR_PINLOCKED;
        }
        String localPIN = applicationAndContainerUtils.getLocalPIN(containerDir.getParent());
        if(localPIN==null||localPIN.equals("")) {
            return  ResultCode.SAR_DATAKEYERR;
        }
        String pinHashByLocal = applicationAndContainerUtils.HashDataWithnotPubKey(pin);
        pinHashByLocal = pinHashByLocal.substring(0,pinHashByLocal.length()/2);
        if (!pinHashByLocal.equals(localPIN)) {
            applicationAndContainerUtils.storeretryCount(containerDir.getParent(), remainigcount[0] + 1, remainigcount[1] - 1);
            return ResultCode.SAR_PINERR;
        }
        System.out.println("hashData值====="+Hex.toHexString(hashData));
        //对数据计算SHA-1摘要
        byte[] hashValue = this.SKF_RSAHASHSHA256Data(hashData);
        // DigestInfo is SEQUENCE { SEQUENCE { OID 1.3.14.3.2.26 (SHA-1), NULL }, OCTET STRING
        // digest }. NONEwithRSA applies PKCS#1 v1.5 padding directly to these bytes, so the result
        // has the same form as a SHA1withRSA signature over the original data.
        ASN1EncodableVector encodableVector = new ASN1EncodableVector();
        ASN1EncodableVector encodableVector2 = new ASN1EncodableVector();
        encodableVector2.add(new ASN1ObjectIdentifier("1.3.14.3.2.26"));
        encodableVector2.add(DERNull.INSTANCE);
        encodableVector.add(new DERSequence(encodableVector2));
        encodableVector.add(new DEROctetString(hashValue));
        ASN1Sequence asn1Sequence = new DERSequence(encodableVector);
        //DigestInfo编码
        byte[] hash = asn1Sequence.getEncoded();
        System.out.println("hash值====="+Hex.toHexString(hash));
        // The length file is read as exactly four bytes and parsed as decimal; "1218", for
        // example, selects 1218 bytes of LocalPrivateKeyRSA. A length text of any other size would
        // not yield the stored length.
        byte[] lenBytes = this.SKF_ReadFile(pin,"LocalPrivateKeyRSAL",0,4);  //先读取密钥长度
        System.out.println("intString======="+new String(lenBytes));
        int s = Integer.parseInt(new String(lenBytes));
        System.out.println("s 值====="+s);
        byte[] temppribyte = this.SKF_ReadFile(pin, "LocalPrivateKeyRSA", 0, s);  //读取密钥二进制
        //读取私钥并进行签名
        PKCS8EncodedKeySpec pkcs8EncodedKeySpec = new PKCS8EncodedKeySpec(temppribyte);
        KeyFactory keyFactory = KeyFactory.getInstance("RSA");
        PrivateKey privateKey = keyFactory.generatePrivate(pkcs8EncodedKeySpec);
        // 用私钥对信息生成数字签名
        Signature signet = Signature.getInstance("NONEwithRSA");
        signet.initSign(privateKey);
        signet.update(hash);
        byte[] signBytes = signet.sign();
        signaturenData.setSign(signBytes);
        //从文件中得到公钥进行验签
        byte[] tempbypubByte = this.SKF_ReadFile("12345678","LocalPubKeyRSA", 0, 294);
        X509EncodedKeySpec x509EncodedKeySpec2 = new X509EncodedKeySpec(tempbypubByte);
        KeyFactory keyFactory2 = KeyFactory.getInstance("RSA");
        PublicKey publicKey = keyFactory2.generatePublic(x509EncodedKeySpec2);

        Signature signet2 = Signature.getInstance("NONEwithRSA");
        signet2.initVerify(publicKey);
        signet2.update(hash);
        boolean bverify = signet2.verify(signBytes);
        System.out.println("RSA签名值：==========="+Hex.toHexString(signBytes));
        System.out.println("验证结果:=========="+bverify);
        // A failed verify is reported as SAR_RSASIGN_ERR, even though the signature has already
        // been placed in signaturenData.
        if(!bverify){
            return ResultCode.SAR_RSASIGN_ERR ;
        }else {
            return ResultCode.SAR_OK ;
        }
    }

    /**
     * 对已是摘要值的数据用本地RSA私钥签名并用公钥验签
     *
     * @param pin
     * @param hashData
     * @param signaturenData
     * @return
     * @throws Exception
     */
    @Override
    public ResultCode SKF_RSASignData(String pin, byte[] hashData,RSASignatureBlob signaturenData) throws Exception {
        // Works like SKF_RSAHASHSignData but without hashing. hashData goes into the DigestInfo
        // unchanged, under the SHA-1 identifier, so it must be a 20-byte SHA-1 digest for the
        // signature to match that algorithm. Checks and verification are the same.
        if(containerDir==null){
            return ResultCode.SAR_ALREADYCLOSED;
        }
        if(pin==null){
            return ResultCode.SAR_OBJERR;
        }
        if(applicationAndContainerUtils.getImie(context)==null){
            return ResultCode.SAR_HARDWAREERR;
        }
        int[] remainigcount = applicationAndContainerUtils.RetryCount(containerDir.getParent());
        if (remainigcount[1] == 0){
            return  ResultCode.SAR_PINLOCKED;
        }
        String localPIN = applicationAndContainerUtils.getLocalPIN(containerDir.getParent());
        if(localPIN==null||localPIN.equals("")) {
            return  ResultCode.SAR_DATAKEYERR;
        }
        String pinHashByLocal = applicationAndContainerUtils.HashDataWithnotPubKey(pin);
        pinHashByLocal = pinHashByLocal.substring(0,pinHashByLocal.length()/2);
        if (!pinHashByLocal.equals(localPIN)) {
            applicationAndContainerUtils.storeretryCount(containerDir.getParent(), remainigcount[0] + 1, remainigcount[1] - 1);
            return ResultCode.SAR_PINERR;
        }
        ASN1EncodableVector encodableVector = new ASN1EncodableVector();
        ASN1EncodableVector encodableVector2 = new ASN1EncodableVector();
        encodableVector2.add(new ASN1ObjectIdentifier("1.3.14.3.2.26"));
        encodableVector2.add(DERNull.INSTANCE);
        encodableVector.add(new DERSequence(encodableVector2));
        encodableVector.add(new DEROctetString(hashData));
        ASN1Sequence asn1Sequence = new DERSequence(encodableVector);
        //DigestInfo编码
        byte[] hash = asn1Sequence.getEncoded();
        //取出本地的密钥及密钥长度
        int len = Integer.parseInt(new String(this.SKF_ReadFile(pin,"LocalPrivateKeyRSAL",0,4)));    //读取密钥的长度
        byte[] tempbyte = this.SKF_ReadFile(pin,"LocalPrivateKeyRSA",0,len);
        //读取私钥并进行签名
        PKCS8EncodedKeySpec pkcs8EncodedKeySpec = new PKCS8EncodedKeySpec(tempbyte);
        KeyFactory keyFactory = KeyFactory.getInstance("RSA");
        PrivateKey privateKey = keyFactory.generatePrivate(pkcs8EncodedKeySpec);
        // 用私钥对信息生成数字签名
        Signature signet = Signature.getInstance("NONEwithRSA");
        signet.initSign(privateKey);
        signet.update(hash);
        byte[] signBytes = signet.sign();
        signaturenData.setSign(signBytes);
        byte[] tempbypubByte = this.SKF_ReadFile("12345678","LocalPubKeyRSA", 0, 294);
        X509EncodedKeySpec x509EncodedKeySpec2 = new X509EncodedKeySpec(tempbypubByte);
        KeyFactory keyFactory2 = KeyFactory.getInstance("RSA");
        PublicKey publicKey = keyFactory2.generatePublic(x509EncodedKeySpec2);
        Signature signet2 = Signature.getInstance("NONEwithRSA");
        signet2.initVerify(publicKey);
        signet2.update(hash);
        if(!signet2.verify(signBytes)){
            return ResultCode.SAR_RSASIGN_ERR ;
        }else {
            return ResultCode.SAR_OK ;
        }
    }

    /**
     * 对数据进行SHA-1摘要
     *
     * @param pucData
     * @return
     * @throws Exception
     */
    @Override
    public byte[] SKF_RSAHASHSHA256Data(byte[] pucData) throws Exception {
        // Computes a SHA-1 digest with Bouncy Castle, so the output is always 20 bytes. Both RSA
        // signing paths place this digest under the SHA-1 identifier.
        Digest digest = new SHA1Digest();
        digest.update(pucData, 0, pucData.length);
        byte[] out = new byte[digest.getDigestSize()];
        digest.doFinal(out, 0);
        return out;
    }

    @Override
    public ResultCode SKF_GenRSAKeyPair(long bitsLen, RSAPublicKeyBlob pubKey) {
        return null;
    }

    @Override
    public ISessionKey SKF_GenerateAgreementDataAndKeyWithECC(String pin, Algorithm algoId, ECCPublicKeyBlob sponsorECCPubKeyBlob,
            ECCPublicKeyBlob sponsorTempECCPubKeyBlob, ECCPublicKeyBlob tempECCPubKeyBlob, byte[] id, byte[] sponsorID) throws SecureCoreException {
        return null;
    }

    @Override
    public ILocalAgreement SKF_GenerateAgreementDataWithECC(Algorithm algoId, ECCPublicKeyBlob tempECCPubKeyBlob, byte[] id)
            throws SecureCoreException {
        return null;
    }

    @Override
    public ISessionKey SKF_RSAExportSessionKey(Algorithm algoId, RSAPublicKeyBlob pubKey, byte[] data)
            throws SecureCoreException {
        return null;
    }

    @Override
    public byte[] decryptBySignKey(String pin, ECCCipherBlob cipherTextBlob) {
        return new byte[0];
    }

    @Override
    public byte[] getSignKeyPINInfoCipher() throws SecureCoreException {
        return new byte[0];
    }

    @Override
    public ResultCode restoreSignKey(String oldPIN, String newPIN) {
        return null;
    }
}
