/*
 * Plain holder for two public string fields; no logic or validation.
 */
package com.example.bean;

public class QRcode {

    public String random;
    public String sysName;
}
