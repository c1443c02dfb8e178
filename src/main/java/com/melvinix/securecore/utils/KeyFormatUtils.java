/*
 * Converts SM2 key material between a padded layout and compact forms, and stores or loads keys as
 * files in a local container. The padded layout is a 4-byte header with each 32-byte value
 * preceded by 32 zero bytes; the compact forms are 04||X||Y public keys and 32- or 33-byte private
 * scalars. It also wraps SM2 verification and external encryption: it checks hex lengths before
 * calling the SM2/SignJni layers and repacks the ciphertext into an ECCCipherBlob. parseEncObject
 * cuts a Base64 enveloped-key structure at fixed offsets and fills an EnvelopedKeyBlob using
 * changeFormat4EncValue, changePubKeyNationalFormattoPHFormat and setXandY. The get methods read
 * back files at the fixed lengths that writeSignPubKey and writeSignPriKey are expected to store.
 */
package com.melvinix.securecore.utils;

import com.melvinix.securecore.bean.Algorithm;
import com.melvinix.securecore.bean.ECCCipherBlob;
import com.melvinix.securecore.bean.ECCPublicKeyBlob;
import com.melvinix.securecore.bean.ECCSignatureBlob;
import com.melvinix.securecore.bean.EnvelopedKeyBlob;
import com.melvinix.securecore.bean.PKI_DATA;
import com.melvinix.securecore.bean.ResultCode;
import com.melvinix.securecore.exception.SecureCoreException;
import com.melvinix.securecore.interfaces.ILocalContainer;
import com.melvinix.securecore.interfaces.OriginInterfaces.SM2;
import com.melvinix.securecore.interfaces.OriginInterfaces.SignJni;
import com.melvinix.securecore.interfaces.interfaceimp.ILocalContainerimp;

import java.io.IOException;
import java.util.regex.Pattern;

/**
 * 密钥格式转换工具类
 */
public class KeyFormatUtils {
    /**
     * Passed to PHlog.d, whose body is empty, so none of the log lines in this class produce
     * output.
     */
    public static String TAG = "KeyFormatUtils";
    String pin="12345678";
    /**
     * 公钥String长度
     */
    private final int PubKeyStrLength = 130;
    /**
     * 公钥Byte长度
     */
    private final int PubKeyByteLength = 65;
    /**
     * 公钥Hash ID String长度
     */
    private final int PubKeyHashIDStrLength = 32;
    /**
     * 公钥Hash ID Byte长度
     */
    private final int PubKeyHashIDByteLength = 16;
    /**
     * 私钥String长度
     */
    private final int PriKeyStrLength = 64;
    /**
     * 私钥Byte长度
     */
    private final int PriKeyByteLength = 32;

    public KeyFormatUtils() {

    }

    /**
     * Input must be the 132-byte padded layout: a 4-byte header, 32 zero bytes, X, 32 zero bytes,
     * then Y. The result is the 65-byte 04||X||Y. Shorter input throws
     * StringIndexOutOfBoundsException, and any bytes past Y are carried into Y's part.
     */
    public PKI_DATA changePubKeyNationalFormattoPHFormat(PKI_DATA indata) {
        // 跳过4字节头部及坐标前的补位，取出X和Y坐标，以04开头
        PKI_DATA pki_data = indata;
        String enHexString = HextoString.bytes2string(pki_data.getValue()).substring(8);
        // After the 8-char header is dropped, chars 0–63 are padding, 64–127 are X, 128–191 are
        // padding and Y starts at 192.
        String HexString_X_Y = "04" + enHexString.substring(64, 128) + enHexString.substring(192);
        pki_data = new PKI_DATA(HextoString.string2bytes(HexString_X_Y));

        return pki_data;
    }

    /**
     * Takes the 36 bytes of header and padding followed by the scalar d, and returns d alone. When
     * d's top bit is set a 00 byte is prepended: for example, a 32-byte d starting A3… becomes
     * 00A3… (33 bytes), while one starting 7F… stays 32 bytes.
     */
    public PKI_DATA changePriKeyNationalFormattoPHFormat(PKI_DATA indata) {
        String HexString_d = "";
        // Matches text whose first hex digit is 8–F, meaning the first byte is at least 0x80; the
        // '.+' also requires at least one more character.
        Pattern pattern2 = Pattern.compile("^[89abcdefABCDEF].+");

        PKI_DATA pki_data = indata;
        String enHexString = HextoString.bytes2string(pki_data.getValue());

        String source = enHexString.substring(8);
        // The first substring drops the 4-byte header and this one drops the 32 padding bytes;
        // whatever remains is treated as d.
        source = source.substring(64);
        // 最高位为1时在前面补00
        if (pattern2.matcher(source).matches()) {
            HexString_d = "00" +  source;
        } else {
            HexString_d =  source;
        }
        pki_data = new PKI_DATA(HextoString.string2bytes(HexString_d));
        return pki_data;
    }

    /**
     * Reverses changePubKeyNationalFormattoPHFormat by rebuilding the header, the padding before X
     * and the padding before Y. It returns null unless the input, minus its first byte, is exactly
     * 64 bytes, so callers must check for null.
     */
    public PKI_DATA changePubKeyPHFormattoNatinalFormat(PKI_DATA indata) {
        String EnString = "";
        PKI_DATA pki_data = null;


        // substring(2) drops the first byte without checking that it is 04.
        String HexString_X_Y = HextoString.bytes2string(indata.getValue()).substring(2);
        if (HexString_X_Y.length() == 2 * 64) {
            EnString = "000100000000000000000000000000000000000000000000000000000000000000000000" + HexString_X_Y.substring(0, 64) + "0000000000000000000000000000000000000000000000000000000000000000" +
                    HexString_X_Y.substring(64);

            pki_data = new PKI_DATA(HextoString.string2bytes(EnString));
        }
        return pki_data;
    }

    /**
     * Accepts a 33-byte scalar led by 00, whose 00 is removed, or a bare 32-byte scalar, and puts
     * the header and padding in front. Every other input returns null, including 33 bytes not
     * starting with 00.
     */
    public PKI_DATA changePriKeyPHFormattoNatinalFormat(PKI_DATA indata) {
            String EnString = "";
            PKI_DATA pki_data = null;
            String HexString_Priv = HextoString.bytes2string(indata.getValue());
            if ((HexString_Priv.startsWith("00")) && (HexString_Priv.length() == 2 * 33)) {
                EnString = "000100000000000000000000000000000000000000000000000000000000000000000000" + HexString_Priv.substring(2);
                pki_data = new PKI_DATA(HextoString.string2bytes(EnString));
            }
            if ((HexString_Priv.length() == 2 * 32)) {
                EnString = "000100000000000000000000000000000000000000000000000000000000000000000000" + HexString_Priv;
                pki_data = new PKI_DATA(HextoString.string2bytes(EnString));
            }

            return pki_data;
    }

    /**
     * Reads exactly 65 bytes (04||X||Y) from ServerPubkey and returns them as hex. A
     * SecureCoreException is rethrown unchanged; any other failure becomes a SecureCoreException
     * with SAR_DATAKEYERR.
     */
    public String getSignPubKey(ILocalContainerimp iLocalContainerimp) throws SecureCoreException {
        byte[] pubkeydata;
        try {
            pubkeydata = iLocalContainerimp.SKF_ReadFile("12345678", "ServerPubkey", 0, PubKeyByteLength);
        } catch (SecureCoreException e) {
            e.printStackTrace();
            throw e;
        } catch (Exception e2) {
            e2.printStackTrace();
            throw new SecureCoreException(ResultCode.SAR_DATAKEYERR.value(),ResultCode.SAR_DATAKEYERR.toString());
        }

        return HextoString.bytes2string(pubkeydata);
    }

    /**
     * Reads one byte of LocalPrivateKey first: 0 means a 33-byte key led by a 00 byte, anything
     * else means a 32-byte key, and the file is then read again at that length. Failures are only
     * printed. The hex therefore comes from the last read that succeeded, and if the first read
     * fails, null is passed to HextoString.bytes2string.
     */
    public String getSignPriKey(ILocalContainer iLocalContainer) {
        byte[] read_prikey_data = null;
        try {
            read_prikey_data = iLocalContainer.SKF_ReadFile(pin, "LocalPrivateKey", 0, 1);
            if (read_prikey_data[0] == 0) {
                read_prikey_data = iLocalContainer.SKF_ReadFile(pin, "LocalPrivateKey", 0, 33);
            } else {
                read_prikey_data = iLocalContainer.SKF_ReadFile(pin, "LocalPrivateKey", 0, PriKeyByteLength);
            }
        } catch (SecureCoreException e) {
            e.printStackTrace();
        }
        return HextoString.bytes2string(read_prikey_data);
    }

    /**
     * Reads the 16-byte hash ID that writeSignPubKey stores. As in getSignPriKey, a failure is
     * printed and null is then converted.
     */
    public String getSignPubKeyID(ILocalContainerimp iLocalContainerimp) {
        byte[] read_pubkeyid_data = null;
        try {
            read_pubkeyid_data = iLocalContainerimp.SKF_ReadFile(pin, "ServerPubkeyID", 0, PubKeyHashIDByteLength);
        } catch (SecureCoreException e) {
            e.printStackTrace();
        }
        return HextoString.bytes2string(read_pubkeyid_data);
    }

    /**
     * 设置公钥中的 X 值和 Y 值
     *
     * @param pubkey 公钥原始数据
     * @return ECCPublicKeyBlob ECC结构体
     */
    public ECCPublicKeyBlob setXandY(String pubkey) {
        // Expects hex of at least 65 bytes. Byte 0, the 04 prefix, is skipped; bytes 1–32 become X
        // and bytes 33–64 become Y. Shorter input makes System.arraycopy throw
        // IndexOutOfBoundsException.
        ECCPublicKeyBlob publicKeyBlob = new ECCPublicKeyBlob();
        byte[] x = new byte[32];
        byte[] y = new byte[32];
        byte[] pubkeyBytes = HextoString.string2bytes(pubkey);
        System.arraycopy(pubkeyBytes, 1, x, 0, 32);
        System.arraycopy(pubkeyBytes, 33, y, 0, 32);
        publicKeyBlob.setXCoordinate(x);
        publicKeyBlob.setYCoordinate(y);
        return publicKeyBlob;
    }

    /**
     * Verifies a signature over a precomputed hash. The native result 0 maps to SAR_OK, any other
     * value to SAR_FAIL, and an IOException to SAR_SM2_COMPUTEERR. The key text comes from the
     * blob's toString and gets a 04 prefix when it lacks one. Empty key text, a null or empty
     * hash, or an empty signature returns SAR_OBJERR; wrong lengths return SAR_INVALIDPARAMERR.
     */
    public ResultCode SKF_ECCVerify(ECCPublicKeyBlob eccPublicKeyBlob, byte[] inHash, ECCSignatureBlob eccSignatureBlob) {
        String inPubkey = eccPublicKeyBlob.toString();
        String inSignData = HextoString.bytes2string(eccSignatureBlob.getSigndata().getValue());
        if (!inPubkey.startsWith("04")) {
            inPubkey = "04" + inPubkey;
        }
        if (eccPublicKeyBlob.toString() != null && 0 != eccPublicKeyBlob.toString().length()) {
            if (inHash != null && 0 != inHash.length) {
                if (eccSignatureBlob != null && 0 != eccSignatureBlob.getSigndata().getSize()) {
                    // After prefixing, the key text must be 128–130 hex chars.
                    if (inPubkey.length() > PubKeyStrLength || inPubkey.length() < PubKeyStrLength - 2) {
                        return ResultCode.SAR_INVALIDPARAMERR;
                    }
                    // The hash-ID byte length doubled gives the 32 bytes required of the hash.
                    if (inHash.length != PubKeyHashIDByteLength * 2) {
                        return ResultCode.SAR_INVALIDPARAMERR;
                    }
                    // The private-key hex length doubled gives 128 hex chars, so the signature
                    // must be 64 bytes.
                    if (inSignData.length() != (PriKeyStrLength * 2)) {
                        return ResultCode.SAR_INVALIDPARAMERR;
                    }

                    String realPubkey = "";
                    if (128 == inPubkey.length()){
                        realPubkey = "04" + inPubkey;
                    }else {
                        realPubkey = inPubkey;
                    }
                    PHlog.d(TAG, "SKF_ECCVerify: 哈希值：" + HextoString.bytes2string(inHash));
                    PKI_DATA pki_hash = new PKI_DATA(inHash);
                    PKI_DATA pki_pubkey = new PKI_DATA(HextoString.string2bytes(realPubkey));
                    PKI_DATA pki_signdata = eccSignatureBlob.getSigndata();
                    PHlog.d(TAG, "SKF_ECCVerify1: inSignData：" + HextoString.bytes2string(pki_signdata.getValue()));
                    PHlog.d(TAG, "SKF_ECCVerify1: inPubKey：" + HextoString.bytes2string(pki_pubkey.getValue()));
                    PHlog.d(TAG, "SKF_ECCVerify1: inHash：" + HextoString.bytes2string(pki_hash.getValue()));

                    SM2 sm2 = SM2.Instance();
                    int result = 0;
                    try {
                        // 0：验签成功    其他：验签失败
                        result = sm2.sm2Sign.verifySignData(pki_hash, pki_pubkey, pki_signdata);
                        PHlog.d(TAG, "SKF_ECCVerify: 验签结果：" + result);
                        if (0 == result) {
                            return ResultCode.SAR_OK;
                        } else {
                            return ResultCode.SAR_FAIL;
                        }
                    } catch (IOException e) {
                        return ResultCode.SAR_SM2_COMPUTEERR;
                    }
                }
                return ResultCode.SAR_OBJERR;
            }
            return ResultCode.SAR_OBJERR;
        }
        return ResultCode.SAR_OBJERR;
    }

    /**
     * Encrypts inData under an external public key through SignJni.SDF_ExternalEncrypt_ECC and
     * splits the native output into the caller's ECCCipherBlob, filling it in place. The key text
     * must be 128–130 hex chars, and a 128-char key gets a 04 prefix. Empty key text, empty data
     * or a null cipher blob returns SAR_OBJERR. Any Throwable during encryption or splitting
     * returns SAR_ENCRYPTERR.
     */
    public ResultCode SKF_ExtECCEncrypt(ECCPublicKeyBlob ecc_pubkey_structure, byte[] inData, ECCCipherBlob ecc_cipher_structure) {
        String pubkey = ecc_pubkey_structure.toString();
        if (ecc_pubkey_structure.toString() != null && 0 != ecc_pubkey_structure.toString().length()) {
            if (inData != null && 0 != inData.length) {
                if (ecc_cipher_structure != null) {
                    if (pubkey.length() > PubKeyStrLength || pubkey.length() < PubKeyStrLength - 2) {
                        return ResultCode.SAR_INVALIDPARAMERR;
                    } else {
                        if (128 == pubkey.length()) {
                            pubkey = "04" + pubkey;
                        }
                        SM2.Instance();
                        byte[] PubKeyByte = HextoString.string2bytes(pubkey);
                        try {
                            SignJni signJni = new SignJni();
                            PKI_DATA pki_rawdata = new PKI_DATA(inData);
                            PKI_DATA pki_enData = new PKI_DATA();
                            PKI_DATA pki_pubData = new PKI_DATA(PubKeyByte);

                            signJni.SDF_ExternalEncrypt_ECC(0l, 0x00020100, pki_pubData, pki_rawdata, pki_enData);
                            PHlog.d(TAG, "SKF_ExtECCEncrypt: 加密密文数据：" + HextoString.bytes2string(pki_enData.getValue()));

                            // 密文格式：04 + X + Y + 密文 + HASH
                            byte[] X = new byte[32];
                            byte[] Y = new byte[32];
                            byte[] HASH = new byte[32];
                            // The cipher part gets what is left after 65 bytes of prefix and
                            // coordinates and 32 bytes of hash: a 113-byte output holds a 16-byte
                            // cipher. Output shorter than 97 bytes gives a negative size, and the
                            // resulting exception ends in SAR_ENCRYPTERR.
                            byte[] EncData = new byte[pki_enData.getSize() - 65 - 32];
                            System.arraycopy(pki_enData.getValue(), 1, X, 0, X.length);
                            System.arraycopy(pki_enData.getValue(), 1 + X.length, Y, 0, Y.length);
                            System.arraycopy(pki_enData.getValue(), 1 + X.length + Y.length, EncData, 0, EncData.length);
                            System.arraycopy(pki_enData.getValue(), 1 + X.length + Y.length + EncData.length, HASH, 0, HASH.length);

                            PHlog.d(TAG, "SKF_ExtECCEncrypt: XBytes：" + HextoString.bytes2string(X));
                            PHlog.d(TAG, "SKF_ExtECCEncrypt: YBytes：" + HextoString.bytes2string(Y));
                            PHlog.d(TAG, "SKF_ExtECCEncrypt: HashBytes：" + HextoString.bytes2string(HASH));
                            PHlog.d(TAG, "SKF_ExtECCEncrypt: CipherBytes：" + HextoString.bytes2string(EncData));

                            ecc_cipher_structure.setXCoordinate(X);
                            ecc_cipher_structure.setYCoordinate(Y);
                            ecc_cipher_structure.setHash(HASH);
                            ecc_cipher_structure.setCipher(EncData);
                            return ResultCode.SAR_OK;
                        } catch (Throwable e) {
                            e.printStackTrace();
                            return ResultCode.SAR_ENCRYPTERR;
                        }
                    }
                }
                return ResultCode.SAR_OBJERR;
            }
            return ResultCode.SAR_OBJERR;
        }
        return ResultCode.SAR_OBJERR;
    }

    /**
     * 以String类型保存签名公钥
     */
    public void writeSignPubKey(String hexString, ILocalContainer iLocalContainer, String authPubKeyHashID) {
        byte[] writekeydata = HextoString.string2bytes(hexString);
        // The key is written at offset 0 at its full length. getSignPubKey reads back exactly 65
        // bytes, so hexString should encode 04||X||Y.
        iLocalContainer.SKF_WriteFile("12345678", "ServerPubkey", 0, writekeydata, writekeydata.length);

        byte[] writepubkeyiddata = HextoString.string2bytes(authPubKeyHashID);
        // The hash ID goes to its own file, ServerPubkeyID, which getSignPubKeyID reads back as 16
        // bytes.
        iLocalContainer.SKF_WriteFile("12345678", "ServerPubkeyID", 0, writepubkeyiddata, writepubkeyiddata.length);
    }

    public void writeSignPriKey(String hexString, ILocalContainer iLocalContainer) {
        byte[] writekeydata = HextoString.string2bytes(hexString);
        // getSignPriKey reads this file back as 33 bytes when the first byte is 0 and as 32 bytes
        // otherwise. The hex should therefore be a 32-byte scalar, or a 33-byte one led by 00.
        iLocalContainer.SKF_WriteFile("12345678", "LocalPrivateKey", 0, writekeydata, writekeydata.length);
    }

    /**
     * 解析获取对应私钥、公钥、对称密钥
     */
    public EnvelopedKeyBlob parseEncObject(String ckSignature, EnvelopedKeyBlob encObject) {
        // The decoded data must hold at least 400 bytes: 12 leading bytes are skipped and the next
        // 388 form the structure. Too-short input throws IndexOutOfBoundsException out of this
        // method, because only IOException is caught. encObject is filled in place and also
        // returned.
        byte[] cksignatureBase64Data = null;
        byte[] encNewObject = new byte[388];
        byte[] encPri = new byte[64];
        byte[] pubKey = new byte[132];
        byte[] symmKeyEnc = new byte[180];
        BASE64Decoder decoder = new BASE64Decoder();
        try {
            // 对签名数据进行Base64解码
            cksignatureBase64Data = decoder.decodeBuffer(ckSignature);
            PHlog.d(TAG, "parseEncObject: base64解密：" + HextoString.bytes2string(cksignatureBase64Data));

            int bslen = 12;
            // Base64值去除头部的12个字节，截取出能代表EnvelopeKeyBlob字段
            System.arraycopy(cksignatureBase64Data, bslen, encNewObject, 0, encNewObject.length);
            PHlog.d(TAG, "parseEncObject: 矫正结构体：" + HextoString.bytes2string(encNewObject));

            // 结构体布局：12byte头部 + 64byte加密私钥 + 132byte公钥 + 180byte加密对称密钥
            // 获取结构体中加密私钥信息
            System.arraycopy(encNewObject, bslen, encPri, 0, 64);
            PHlog.d(TAG, "parseEncObject: 对称加密后的加密私钥:" + HextoString.bytes2string(encPri));

            // 获取结构体中公钥信息
            int encPriBsLen = bslen + 64;
            // The public key starts at 12 + 64 = 76 within the structure.
            System.arraycopy(encNewObject, encPriBsLen, pubKey, 0, 132);
            PHlog.d(TAG, "parseEncObject: 加密公钥：" + HextoString.bytes2string(pubKey));

            // 获取结构体中公钥加密后的对称密钥
            int encPubLen = encPriBsLen + 132;
            // The wrapped key starts at 76 + 132 = 208, and 208 + 180 ends exactly at 388.
            System.arraycopy(encNewObject, encPubLen, symmKeyEnc, 0, 180);
            PHlog.d(TAG, "parseEncObject: 公钥加密后的对称密钥" + HextoString.bytes2string(symmKeyEnc));
            ECCCipherBlob new_eccchiperblob = new ECCCipherBlob();
            // The 180-byte padded wrapped key is repacked into the 113-byte 04||X||Y||C||H form
            // before it is stored as the cipher. The blob's X, Y and hash fields are not set here.
            new_eccchiperblob.setCipher(changeFormat4EncValue(symmKeyEnc));

            encObject.setECCCipherBlob(new_eccchiperblob);
            // The symmetric algorithm is always SGD_SM4_ECB; it is never read from the decoded
            // data.
            encObject.setSymmAlg(Algorithm.SGD_SM4_ECB);

            ECCPublicKeyBlob pubBlob = new ECCPublicKeyBlob();
            PKI_DATA pki_data = new PKI_DATA(pubKey);
            // The 132-byte public key is in the padded layout, so it is first reduced to 04||X||Y
            // and then split by setXandY.
            String XandY = HextoString.bytes2string(changePubKeyNationalFormattoPHFormat(pki_data).getValue());
            pubBlob = setXandY(XandY);

            encObject.setPubKey(pubBlob);
            encObject.setEncryptedPriKey(encPri);

            return encObject;
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Reached only when Base64 decoding throws IOException.
        return null;
    }

    /**
     * Repacks a 180-byte padded ciphertext into 04||X||Y||C||H, which is 1+32+32+16+32 = 113
     * bytes. This is the same part order that SKF_ExtECCEncrypt splits native output in.
     */
    public byte[] changeFormat4EncValue(byte[] symmKeyEnc) {
        byte[] x = new byte[32];
        byte[] y = new byte[32];
        byte[] h = new byte[32];
        // Input offsets: X at 32, Y at 96 (the sum of three 32-byte lengths), H at 128 (4 × 32),
        // four skipped bytes at 160–163, then C at 164–179. C is therefore always 16 bytes, and
        // input under 180 bytes throws IndexOutOfBoundsException.
        byte[] c = new byte[16];

        // 跳过前32字节，取X坐标
        System.arraycopy(symmKeyEnc, 32, x, 0, x.length);
        // 跳过X后的32字节补位，取Y坐标
        System.arraycopy(symmKeyEnc, x.length + y.length + h.length, y, 0, y.length);
        // Y之后为散列值
        System.arraycopy(symmKeyEnc, x.length * 4, h, 0, h.length);
        // 跳过散列值后的4字节，取密文
        System.arraycopy(symmKeyEnc, x.length * 4 + h.length + 4, c, 0, c.length);

        // 使用04前缀，按X、Y、C、H顺序拼接
        String HexString_XYCH = "04" + HextoString.bytes2string(x) + HextoString.bytes2string(y) + HextoString.bytes2string(c)
                + HextoString.bytes2string(h);
        PHlog.d(TAG, "changeFormat4EncValue: c2:" + HextoString.bytes2string(c));
        PHlog.d(TAG, "changeFormat4EncValue: c3:" + HextoString.bytes2string(h));
        PHlog.d(TAG, "changeFormat4EncValue: 待签名私钥解密的加密值：" + HexString_XYCH);
        return HextoString.string2bytes(HexString_XYCH);
    }
}
