/*
 * Holds a symmetric session key and an algorithm name, and sends encrypt and decrypt calls through
 * an SM4Utils instance that is chosen by that name. The constructor stores the algorithm and a
 * random key from StringUtils.GenerateRandom(32). setSymmeKey may replace that key.
 * SKF_EncryptInit or SKF_DecryptInit must run before any data call, because they build the sm4
 * field that those calls use. SKF_CloseHandle drops that field again. Data crosses the SM4Utils
 * boundary as strings: input bytes go through HextoString.bytes2string, and the result comes back
 * through string2bytes.
 */
package com.melvinix.securecore.interfaces.interfaceimp;

import com.melvinix.securecore.bean.BlockCipherParam;
import com.melvinix.securecore.bean.ResultCode;
import com.melvinix.securecore.exception.SecureCoreException;
import com.melvinix.securecore.interfaces.IMac;
import com.melvinix.securecore.interfaces.ISessionKey;
import com.melvinix.securecore.interfaces.OriginInterfaces.SM4Utils;
import com.melvinix.securecore.utils.HextoString;
import com.melvinix.securecore.utils.PHlog;
import com.melvinix.securecore.utils.StringUtils;

/**
 * SM4 会话密钥，支持 SGD_SM4_CBC 和 SGD_SM4_ECB
 */
public class ISessionKeyimp implements ISessionKey {
    String TAG = "ISessionKeyimp";
    /**
     * Compared by exact match against "SGD_SM4_CBC" and "SGD_SM4_ECB". Any other value makes the
     * init calls return SAR_NOTSUPPORTALG and makes the data calls throw. A null value throws
     * NullPointerException at the first equals.
     */
    private String alg;
    private String key;
    /**
     * Null until an init call succeeds, and null again after SKF_CloseHandle. The data methods use
     * it without a check, so calling them before init throws NullPointerException.
     */
    SM4Utils sm4;

    public ISessionKeyimp(String alg) {
        this.alg = alg;
        key = StringUtils.GenerateRandom(32);
        PHlog.d(TAG, "ISessionKeyimp: 随机数已生成");
    }
    @Override
    public void setSymmeKey(String key) {
        // Takes effect only at the next init call, because an existing sm4 was built with the
        // previous key string.
        this.key =key;
        PHlog.d(TAG, "ISessionKeyimp: 已设置");

    }
    @Override
    public ResultCode SKF_EncryptInit(BlockCipherParam blockCipherParam) {
        // The IV is read even for ECB, so a null blockCipherParam throws here whatever the
        // algorithm is.
        byte[] iv = blockCipherParam.getIV();
        if (alg.equals("SGD_SM4_CBC")) {
            // Only CBC uses the IV, which is passed as a string from bytes2string.
            sm4=new SM4Utils(key,true, HextoString.bytes2string(iv));
        } else if (alg.equals("SGD_SM4_ECB")) {
            // ECB passes an empty IV string.
            sm4=new SM4Utils(key,true,"");
        } else {
            return ResultCode.SAR_NOTSUPPORTALG;
        }
        return ResultCode.SAR_OK;
    }

    @Override
    public byte[] SKF_Encrypt(byte[] byData) throws SecureCoreException {
      String result;
        if (alg.equals("SGD_SM4_ECB")) {
            result = sm4.encryptData_ECB(HextoString.bytes2string(byData));
        } else if (alg.equals("SGD_SM4_CBC")) {
            // SKF_EncryptUpdate repeats this same conversion and SM4Utils call; the only
            // difference is that this method also logs the result.
            result = sm4.encryptData_CBC(HextoString.bytes2string(byData));
        } else {
            throw new SecureCoreException(ResultCode.SAR_NOTSUPPORTALG.value());
        }
        PHlog.d(TAG, "SKF_Encrypt: 加密结果："+result);
        return HextoString.string2bytes(result);
    }

    @Override
    public byte[] SKF_EncryptUpdate(byte[] byData) throws SecureCoreException {
        String result;

        if (alg.equals("SGD_SM4_ECB")) {
            result = sm4.encryptData_ECB(HextoString.bytes2string(byData));
        } else if (alg.equals("SGD_SM4_CBC")) {
            result = sm4.encryptData_CBC(HextoString.bytes2string(byData));
        } else {
            throw new SecureCoreException(ResultCode.SAR_NOTSUPPORTALG.value());
        }
        return HextoString.string2bytes(result);
    }

    @Override
    public byte[] SKF_EncryptFinal() throws SecureCoreException {
        // Output is returned in full by SKF_Encrypt and SKF_EncryptUpdate, and nothing is buffered
        // between calls, so this always returns an empty array.
        return new byte[0];
    }

    @Override
    public ResultCode SKF_DecryptInit(BlockCipherParam blockCipherParam) {
        byte[] iv = blockCipherParam.getIV();
        if (alg.equals("SGD_SM4_CBC")) {
            // Uses the same constructor arguments as SKF_EncryptInit, including true as the second
            // argument.
            sm4=new SM4Utils(key,true, HextoString.bytes2string(iv));
        } else if (alg.equals("SGD_SM4_ECB")) {
            sm4=new SM4Utils(key,true,"");
        } else {
            return ResultCode.SAR_NOTSUPPORTALG;
        }
        return ResultCode.SAR_OK;
    }

    @Override
    public byte[] SKF_Decrypt(byte[] byEncData) throws SecureCoreException {
        String result;
        if (alg.equals("SGD_SM4_CBC")) {
            result = sm4.decryptData_CBC(HextoString.bytes2string(byEncData));
        } else if (alg.equals("SGD_SM4_ECB")) {
            result = sm4.decryptData_ECB(HextoString.bytes2string(byEncData));
        } else {
            throw new SecureCoreException(ResultCode.SAR_NOTSUPPORTALG.value());
        }

        return HextoString.string2bytes(result);
    }

    @Override
    public byte[] SKF_DecryptUpdate(byte[] byEncData) throws SecureCoreException {
        String result;
        if (alg.equals("SGD_SM4_CBC")) {
            result = sm4.decryptData_CBC(HextoString.bytes2string(byEncData));
        } else if (alg.equals("SGD_SM4_ECB")) {
            result = sm4.decryptData_ECB(HextoString.bytes2string(byEncData));
        } else {
            throw new SecureCoreException(ResultCode.SAR_NOTSUPPORTALG.value());
        }
        return HextoString.string2bytes(result);
    }

    @Override
    public byte[] SKF_DecryptFinal() throws SecureCoreException {
        return new byte[0];
    }

    @Override
    public IMac SKF_MacInit(BlockCipherParam blockCipherParam) throws SecureCoreException {
        // 未实现
        return null;
    }

    @Override
    public ResultCode SKF_CloseHandle() {
        // The key and alg fields are kept, so a fresh init call reuses the same key.
        sm4 = null;
        return ResultCode.SAR_OK;
    }
    public String getKey() {
        return key;
    }
}
