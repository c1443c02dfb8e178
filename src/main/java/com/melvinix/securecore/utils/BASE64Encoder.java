/*
 * Encodes in MIME form, so long output contains CRLF pairs every 76 characters, with none after
 * the last line.
 */
package com.melvinix.securecore.utils;

import java.util.Base64;

/**
 * Base64 编码（MIME格式，每76字符换行），由平台 java.util.Base64 完成
 */
public class BASE64Encoder {

    public String encode(byte[] bytes) {
        return Base64.getMimeEncoder().encodeToString(bytes);
    }
}
