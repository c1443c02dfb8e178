/*
 * Exposes the SM3 digest held by the SM2 engine through the IHash interface, either as a one-shot
 * hash or as a streamed sequence of updates closed by a final call. The constructor that takes a
 * public key prepares the digest through hashinit with that key and an identifier. Hashing data
 * after SKF_CloseHandle fails, because the digest reference has been cleared.
 */
package com.melvinix.securecore.interfaces.interfaceimp;

import com.melvinix.securecore.bean.ECCPublicKeyBlob;
import com.melvinix.securecore.bean.ResultCode;
import com.melvinix.securecore.exception.SecureCoreException;
import com.melvinix.securecore.interfaces.IHash;
import com.melvinix.securecore.interfaces.OriginInterfaces.SM2;
import com.melvinix.securecore.interfaces.OriginInterfaces.SM3Digest;
import com.melvinix.securecore.utils.HextoString;

/**
 * IHash接口实现类
 */
public class IHashImp implements IHash {

    SM2 sm2 = SM2.Instance();
    /**
     * Digest state lives in this object, taken from the engine rather than created here. Updates
     * accumulate in it until doFinal.
     */
    SM3Digest sm3Digest = sm2.sm3Digest;
    String TAG = "IHashImp";

    /**
     * 初始化 Hash 实例
     **/

    public IHashImp() {
    }

    /**
     * 初始化 Hash 实例
     */
    public IHashImp(ECCPublicKeyBlob ECC_publickey, byte[] random) {
        String str = ECC_publickey.toString();
        // The key string is given a leading "04", the uncompressed-point prefix, only when it
        // lacks one. For example, "AB12…" becomes "04AB12…".
        if (str.startsWith("04")) {
            str = str;
        } else {
            str = "04" + str;
        }
        if (random == null) {
            // With no random bytes, a fixed identifier string is passed to hashinit instead.
            sm3Digest.hashinit(str, "1234567812345678");
        } else {
            sm3Digest.hashinit(str, HextoString.bytes2string(random));
        }
    }

    @Override
    public byte[] SKF_Digest(byte[] data) throws SecureCoreException {
        byte[] bts = new byte[32];
        // A null data array throws NullPointerException at data.length before anything is hashed.
        sm3Digest.update(data, 0, data.length);
        // SM3 yields 256 bits, so doFinal fills all 32 bytes of bts starting at offset 0.
        sm3Digest.doFinal(bts, 0);
        return bts;
    }


    @Override
    public ResultCode SKF_DigestUpdate(byte[] data) {
        sm3Digest.update(data, 0, data.length);
        return ResultCode.SAR_OK;
    }

    /**
     * 完成密钥摘要运算
     */
    @Override
    public byte[] SKF_DigestFinal() throws SecureCoreException {
        byte[] bts = new byte[32];
        sm3Digest.doFinal(bts, 0);
        return bts;
    }

    @Override
    public ResultCode SKF_CloseHandle() {
        // After this, any update or final call dereferences null and throws NullPointerException.
        sm3Digest = null;
        return ResultCode.SAR_OK;
    }
}
