/*
 * Carries a device identifier as a plain string set by the caller.
 */
package com.melvinix.securecore.bean;

/**
 * 设备信息
 */
public class DeviceInfo {
    /**
     * 设备标识（目前为 imie）
     */
    String mDeviceId;

    public void setDeviceId(String deviceId) {
        mDeviceId = deviceId;
    }
}
