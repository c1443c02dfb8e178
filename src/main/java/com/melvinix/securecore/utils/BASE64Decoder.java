/*
 * Turns Base64 text into bytes and reports malformed input as a checked IOException.
 */
package com.melvinix.securecore.utils;

import java.io.IOException;
import java.util.Base64;

/**
 * Base64 解码，由平台 java.util.Base64 完成；忽略MIME文本中的换行与空白
 */
public class BASE64Decoder {

    /**
     * @throws IOException 输入不是合法的Base64
     */
    public byte[] decodeBuffer(String str) throws IOException {
        try {
            return Base64.getMimeDecoder().decode(str);
        } catch (IllegalArgumentException e) {
            // Wrapping keeps the platform's message as the cause for callers that catch
            // IOException.
            throw new IOException(e);
        }
    }
}
