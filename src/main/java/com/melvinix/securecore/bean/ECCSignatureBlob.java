/*
 * Holds an elliptic-curve signature as R and S byte arrays, set from bytes, from hex strings, or
 * by splitting one hex string. It renders them as a raw R||S buffer in a PKI_DATA, as labelled
 * hex, or as hex of a DER SEQUENCE of two INTEGERs.
 */
package com.melvinix.securecore.bean;

import com.melvinix.securecore.utils.HextoString;

/**
 * ECC签名结构体
 */
public class ECCSignatureBlob {
    byte[] R;
    byte[] S;

    /*
     * 签名值（R||S）
     * @return 签名值
     */
    public PKI_DATA getSigndata() {
        // Both R and S must be set. The result holds R then S, and its size is their combined
        // length, for example 64 for two 32-byte parts.
        int size = R.length + S.length;
        byte[] rs = new byte[size];
        PKI_DATA data = new PKI_DATA();
        System.arraycopy(R, 0, rs, 0, R.length);
        System.arraycopy(S, 0, rs, R.length, S.length);
        data.setValue(rs);
        data.setSize(size);
        return data;
    }

    public byte[] getR() {
        return R;
    }

    public void setR(byte[] r) {
        R = r;
    }

    public byte[] getS() {
        return S;
    }

    public void setS(byte[] s) {
        S = s;
    }

    public void setRString(String R) {
        this.R = HextoString.string2bytes(R);
    }

    public void setSString(String S) {
        this.S = HextoString.string2bytes(S);
    }

    public void setSignature(String signature) {
        // The first 64 hex characters (32 bytes) become R and the rest become S. A string shorter
        // than 64 characters throws.
        String R = new String(signature.substring(0, 64));
        String S = new String(signature.substring(64, signature.length()));
        setRString(R);
        setSString(S);

    }

    @Override
    public String toString() {
        String str_R = "R:" + HextoString.bytes2string(R);
        String str_S = ",S:" + HextoString.bytes2string(S);
        return str_R + str_S;
    }

    public String toGMString() {
        String lenR;
        String lenS;
        String dataR;
        String dataS;
        // A top bit that is set makes the byte negative, so a 00 byte is prepended to keep the
        // INTEGER positive, and the length becomes hex 21. The lengths 20 and 21 assume 32-byte
        // parts.
        if (R[0] < 0) {
            lenR = "21";
            dataR = "00" + HextoString.bytes2string(R);
        } else {
            lenR = "20";
            dataR = HextoString.bytes2string(R);
        }

        if (S[0] < 0) {
            lenS = "21";
            dataS = "00" + HextoString.bytes2string(S);
        } else {
            lenS = "20";
            dataS = HextoString.bytes2string(S);
        }

        StringBuffer GMSignature = new StringBuffer();
        GMSignature.append("02");//R标志
        GMSignature.append(lenR);
        GMSignature.append(dataR);
        GMSignature.append("02");//S标志
        GMSignature.append(lenS);
        GMSignature.append(dataS);

        // The outer length is half the hex length. Two unpadded parts give 2+32+2+32 = 68 bytes
        // (hex 44), and two padded parts give 70 (hex 46).
        String lenG = HextoString.byte2string((byte) (GMSignature.length() / 2), 1);
        return "30" + lenG + GMSignature.toString();
    }
}
