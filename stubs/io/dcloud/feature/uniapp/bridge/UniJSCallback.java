// Stand-in for the DCloud uni-app SDK's JS callback (not served here): the host passes one to a
// module method and receives the module's answer through invoke.
package io.dcloud.feature.uniapp.bridge;

public interface UniJSCallback {
    /**
     * The uni-app UniJSCallback also has invokeAndKeepAlive; this stub has only invoke.
     */
    void invoke(Object data);
}
