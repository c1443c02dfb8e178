/*
 * Holds one int retry count, 0 until set, with plain get and set.
 */
package com.melvinix.securecore.bean;

/**
 * @fn 失败重试次数
 */
public class PLong {

    private  int RetryTime  ; // 重试次数 默认为0

    public void setRetryTime(int RetryTime)
    {
        this.RetryTime = RetryTime;
    }


    public int getRetryTime()
    {
        return RetryTime;
    }

}
