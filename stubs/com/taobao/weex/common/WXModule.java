// Stand-in for the Weex SDK's module base class (not served here). The host sets mWXSDKInstance
// and calls the lifecycle methods (onActivityResume, onActivityResult) as its activity goes.
package com.taobao.weex.common;

import android.content.Intent;

import com.taobao.weex.WXSDKInstance;

/**
 * Weex's WXModule has more lifecycle hooks, such as pause, stop and destroy; this stub keeps only
 * these two.
 */
public class WXModule {
    public WXSDKInstance mWXSDKInstance;

    public void onActivityResume() {
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }
}
