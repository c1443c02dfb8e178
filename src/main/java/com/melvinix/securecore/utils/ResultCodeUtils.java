/*
 * Maps a wide integer error code onto a small sequential number by range. Codes below 167776257 go
 * to dealTraditionalCode, 167776257–167776279 to dealContainerCode, 167776281–167780364 to
 * dealServerCode and 167780609–167784448 to dealClientCode. Everything else returns 95, including
 * exactly 167776280.
 */
package com.melvinix.securecore.utils;

public class ResultCodeUtils {

    public Integer transfromErrorCode(int errorCode){
        if(errorCode < 167776257){
           return dealTraditionalCode(errorCode);
        }
        if(errorCode < 167776280 && errorCode >= 167776257){
            return dealContainerCode(errorCode);
        }
        if(errorCode > 167776280 && errorCode < 167780365){
            return dealServerCode(errorCode);
        }
        if(errorCode < 167784449 && errorCode >= 167780609){
            return dealClientCode(errorCode);
        }else{
            return 95;
        }
    }

    public Integer dealTraditionalCode(int errorCode){
        // 0 maps to 0; other codes count upward from 1 at 167772160, so 167772161 gives 2.
        if(errorCode== 0){
            return 0;
        }else{
            return errorCode - 167772160 + 1;
        }
    }

    public Integer dealContainerCode(int errorCode){
        // 167776257 gives 52; the rest count from 53 at 167776260, so 167776261 gives 54.
        if(errorCode== 167776257){
            return 52;
        }else{
            return errorCode - 167776260 + 53;
        }
    }

    public Integer dealServerCode(int errorCode) {
        // For example, 167780353 gives 74; above 167780358 the offset switches, so 167780361 gives
        // 81.
        Integer transfromErrorCode = errorCode - 167780352 + 73;
        if(errorCode > 167780358) {
            transfromErrorCode = errorCode - 167780360 + 80;
        }
        return transfromErrorCode;
    }

    public Integer dealClientCode(int errorCode){
        // For example, 167780610 gives 84; codes above 167780617 use a separate base.
        Integer transfromErrorCode =errorCode - 167780609 + 83;
        if(errorCode > 167780617){
            transfromErrorCode = errorCode < 167788544 ? errorCode - 167784449 + 92 : 95;
        }
        return transfromErrorCode;
    }
}
