package com.melvinix.securecore.bean;

/**
 * 容器类型
 */
public enum ContainerType {
    /**
     * SM2 协同签名容器：私钥分量由本地与协作端各持一份
     */
    SM2_COOP
}
