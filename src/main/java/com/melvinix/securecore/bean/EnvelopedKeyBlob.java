/*
 * Groups the parts of a digital envelope: a temporary ECC public key, a symmetric algorithm id, a
 * version, the ECC-encrypted symmetric key and the private key encrypted under that symmetric key.
 */
package com.melvinix.securecore.bean;

/**
 * 数字信封结构体
 */
public class EnvelopedKeyBlob
{
	ECCPublicKeyBlob mPubKey = null;           //临时ECC公钥
	int mSymmAlgID;          // 密钥对称加密密钥使用的算法标识
	int mVersion;            // 保存密钥信息的版本号
	ECCCipherBlob mECCCipherBlob = null; //使用ECC算法和公钥加密的对称加密密钥密文
	byte[] mEncryptedPrikey = null;  //由对称密钥加密的密钥对私钥密文

	/**
	 * Empty key and cipher blobs are created up front, so both getters return objects until a
	 * setter replaces them.
	 */
	public EnvelopedKeyBlob()
	{
		mPubKey = new ECCPublicKeyBlob();
		mECCCipherBlob = new ECCCipherBlob();
	}

	public ECCPublicKeyBlob getPubKey() {
		return mPubKey;
	}

	public void setPubKey(ECCPublicKeyBlob mPubKey) {
		this.mPubKey = mPubKey;
	}

	public ECCCipherBlob getECCCipherBlob() {
		return mECCCipherBlob;
	}

	public void setECCCipherBlob(ECCCipherBlob mECCCipherBlob) {
		this.mECCCipherBlob = mECCCipherBlob;
	}

	public int getSymmAlg() {
		return mSymmAlgID;
	}

	/**
	 * Only the int code from algorithm.value() is kept, and getSymmAlg returns that int.
	 */
	public void setSymmAlg(Algorithm algorithm) {
		this.mSymmAlgID = algorithm.value();
	}

	public int getVersion() {
		return mVersion;
	}

	public void setVersion(int mVersion) {
		this.mVersion = mVersion;
	}

	/**
	 * setEncryptedPriKey and setEncryptedPrikey both write the same field.
	 */
	public void setEncryptedPriKey(byte[] mEncryptedPrikey) {
		this.mEncryptedPrikey = mEncryptedPrikey;
	}
	public byte[] getEncryptedPrikey() {
		return mEncryptedPrikey;
	}
	public void setEncryptedPrikey(byte[] mPrikey) {
		this.mEncryptedPrikey = mPrikey;
	}
}
