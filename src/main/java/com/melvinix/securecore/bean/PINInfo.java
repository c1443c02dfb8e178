package com.melvinix.securecore.bean;

/**
 * PIN码信息结构体，ILocalApplication.SKF_GetPINInfo 的参数
 */
public class PINInfo {
}
