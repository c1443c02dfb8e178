/*
 * Wraps BASE64Encoder and BASE64Decoder. Encode removes any carriage returns and line feeds from
 * the encoder's output, giving one unbroken string. Decoder passes the string directly to
 * decodeBuffer.
 */
package com.melvinix.securecore.utils;

import java.io.IOException;

/**
 * @ClassName Base64Code
 * @Description 用于Base64编码
 */
public class Base64Code {

    /**
     * 字节数组进行base64编码，去掉换行后返回
     * @param bytes 待编码的字节数组
     * @return base64编码后的字符
     * @throws IOException
     */
    public static String Encode(byte[] bytes) throws IOException {
        return new BASE64Encoder().encode(bytes).replaceAll("\\\r","").replaceAll("\\\n","");
    }

    //Base64解码
    public static byte[] Decoder(String ss) throws IOException {
        return new BASE64Decoder().decodeBuffer(ss);
    }


}
