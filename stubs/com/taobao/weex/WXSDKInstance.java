// Stand-in for the Weex SDK's instance (not served here): the host creates it with its activity
// as the context and puts it into each module's mWXSDKInstance.
package com.taobao.weex;

import android.content.Context;

public class WXSDKInstance {
    private final Context context;

    public WXSDKInstance(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return context;
    }
}
