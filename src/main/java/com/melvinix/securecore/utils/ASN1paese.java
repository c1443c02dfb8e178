/*
 * Reads a DER-encoded ASN.1 SEQUENCE with BouncyCastle and returns its first two INTEGER elements,
 * in order, as lowercase hex strings. For a PKCS#1 RSA public key these are the modulus and the
 * public exponent. Any parse or cast failure is printed and swallowed. Callers can therefore get a
 * list with zero, one or two entries and must check its size.
 */
package com.melvinix.securecore.utils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1Sequence;

public class ASN1paese {
    /**
     * 解析 ASN.1 序列中的前两个整数，返回其16进制字符串
     *
     * @return 解析失败时返回已取得的元素
     */
    public static List<String> getElementPKCS1RSA(byte [] rsaPublicKeyDer) {
        List<String> bData = new ArrayList<String>();
        ASN1InputStream input = null;
        InputStream in = null;
        try {
             in = new ByteArrayInputStream(rsaPublicKeyDer);

             input = new ASN1InputStream(in);


            // Empty input makes readObject return null, so the next line fails and the list stays
            // empty.
            ASN1Sequence sequence = (ASN1Sequence) input.readObject();

            // If an element is not an INTEGER, or the sequence has fewer than two elements, an
            // exception is thrown before anything is added.
            ASN1Integer param1 = (ASN1Integer) sequence.getObjectAt(0);
            ASN1Integer param2 = (ASN1Integer) sequence.getObjectAt(1);


            // toByteArray gives two's-complement bytes, so a positive value whose top bit is set
            // keeps a leading zero byte. For example, 128 gives bytes 00 80 and the string "0080".
            bData.add(int2HexString(param1.getValue().toByteArray()).toString());
            bData.add(int2HexString(param2.getValue().toByteArray()).toString());

        } catch (Exception e) {
            e.printStackTrace();
        }finally {
            try {
                if (input!=null){
                    input.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            try {
                if (in!=null) in.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return bData;
    }

    /**
     * 字节数组转换为16进制表示的字符串
     *
     * @param bytes
     *            字节数组
     * @return 16进制表示的字符串
     */
    private static StringBuilder int2HexString(byte[] bytes) {

        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            // Bytes 0 to 15 get a leading "0" so that every byte becomes two digits; 0x0A gives
            // "0a", not "a". Negative bytes are masked with 0xFF and already give two digits; -1
            // gives "ff".
            if (b <= 0xF && b >= 0x0) {
                sb.append("0");
            }
            sb.append(Integer.toHexString(b & 0xFF));
        }
        return sb;
    }


}
