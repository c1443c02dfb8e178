/*
 * Mutable holder for one server's host string and int port; the no-argument constructor starts
 * with an empty host and port 0.
 */
package com.melvinix.securecore.bean;

public class ServerInfo {
    private String mIP;
    private int mPort;

    public final String getIP() {
        return mIP;
    }

    public final void setIP(String p) {
        mIP = p;
    }

    public final int getPort() {
        return mPort;
    }

    public final void setPort(int p) {
        mPort = p;
    }

    public ServerInfo(String ip, int port) {
        mIP = ip;
        mPort = port;
    }

    public ServerInfo() {
        mIP = "";
        mPort = 0;
    }
}
