// Stand-in for the Weex SDK's JS callback (not served here): the host passes one to a module
// method and receives the module's answer through invoke.
package com.taobao.weex.bridge;

public interface JSCallback {
    /**
     * Weex's JSCallback also has invokeAndKeepAlive; this stub has only invoke.
     */
    void invoke(Object data);
}
