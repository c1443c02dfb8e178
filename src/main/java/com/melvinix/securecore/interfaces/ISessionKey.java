/*
 * Describes a symmetric key used in init-then-data sequences. An init call takes a
 * BlockCipherParam. Then comes either one single-shot call, or update calls closed by a final
 * call. SKF_CloseHandle comes last. setSymmeKey takes the key as text.
 */
package com.melvinix.securecore.interfaces;

import com.melvinix.securecore.bean.BlockCipherParam;
import com.melvinix.securecore.bean.ResultCode;
import com.melvinix.securecore.exception.SecureCoreException;

/**
 * Session key (symmetric) operations. Init and close return a ResultCode; the data operations
 * throw SecureCoreException.
 */
public interface ISessionKey {
    public void setSymmeKey(String key);

    public ResultCode SKF_EncryptInit(BlockCipherParam blockCipherParam);

    public byte[] SKF_Encrypt(byte[] byData) throws SecureCoreException;

    public byte[] SKF_EncryptUpdate(byte[] byData) throws SecureCoreException;

    public byte[] SKF_EncryptFinal() throws SecureCoreException;

    public ResultCode SKF_DecryptInit(BlockCipherParam blockCipherParam);

    public byte[] SKF_Decrypt(byte[] byEncData) throws SecureCoreException;

    public byte[] SKF_DecryptUpdate(byte[] byEncData) throws SecureCoreException;

    public byte[] SKF_DecryptFinal() throws SecureCoreException;

    public IMac SKF_MacInit(BlockCipherParam blockCipherParam) throws SecureCoreException;

    public ResultCode SKF_CloseHandle();
}
