/*
 * Classifies a collaboration-server reply by transport state only. parseHttpErrorCode reads
 * message_header.ErrorCode, separates unparseable replies from protocol replies, and maps only the
 * communication-error range onto ResultCode constants, leaving business codes to the caller.
 */
package com.melvinix.securecore.utils;

import com.melvinix.securecore.bean.ResultCode;
import com.melvinix.securecore.bean.ReturnHeader;
import com.melvinix.securecore.bean.returnData;

/**
 * Reads the transport state of a collaboration server reply, before the caller looks at the
 * business errorCode in message_header.
 */
public class HttpInfo {

    /**
     * Returns SAR_OK when the reply is a protocol reply without a transport error. A reply with
     * no message_header or no ErrorCode (for example an HTTP error page parsed by Gson) gives
     * SAR_SERVERPARSERESPONSEERR. An ErrorCode (decimal, as the server sends it) equal to one of
     * the server/client communication codes 0x0A0020xx and 0x0A0021xx gives that code. Any other
     * ErrorCode, "0" or a business error, gives SAR_OK and is left to the caller. Never null.
     */
    public static ResultCode parseHttpErrorCode(returnData data) {
        if (data == null) {
            return ResultCode.SAR_SERVERPARSERESPONSEERR;
        }
        ReturnHeader header = data.getMessage_header();
        // Blank or whitespace-only codes count as a reply that is not a protocol reply, the same
        // as a missing header.
        if (header == null || header.getErrorCode() == null || header.getErrorCode().trim().isEmpty()) {
            return ResultCode.SAR_SERVERPARSERESPONSEERR;
        }
        long code;
        try {
            // Trimming lets a code with surrounding spaces still parse as decimal.
            code = Long.parseLong(header.getErrorCode().trim());
        } catch (NumberFormatException e) {
            return ResultCode.SAR_OK;
        }
        // The range check assumes SAR_SERVERCOMMERR and SAR_SERVERPARSERESPONSEERR are the lowest
        // and highest communication codes, so values outside them never reach the scan.
        if (code >= ResultCode.SAR_SERVERCOMMERR.value() && code <= ResultCode.SAR_SERVERPARSERESPONSEERR.value()) {
            // Linear search over all constants. A value inside the range that no constant carries
            // falls through to SAR_OK.
            for (ResultCode resultCode : ResultCode.values()) {
                if (resultCode.value() == code) {
                    return resultCode;
                }
            }
        }
        return ResultCode.SAR_OK;
    }
}
