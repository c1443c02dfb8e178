/*
 * Offers SM3 in one call through SKF_Digest, or in steps of SKF_DigestUpdate then SKF_DigestFinal.
 * SKF_CloseHandle ends the object's use.
 */
package com.melvinix.securecore.interfaces;

import com.melvinix.securecore.bean.ResultCode;
import com.melvinix.securecore.exception.SecureCoreException;

/**
 * Digest (SM3) operations, as returned by ILocalDevice.SKF_DigestInit.
 */
public interface IHash {
    public byte[] SKF_Digest(byte[] data) throws SecureCoreException;

    public ResultCode SKF_DigestUpdate(byte[] data);

    public byte[] SKF_DigestFinal() throws SecureCoreException;

    public ResultCode SKF_CloseHandle();
}
