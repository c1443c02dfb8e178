// Stand-in for the DCloud uni-app SDK's module instance (not served here): the host creates it
// with its activity as the context and puts it into each module's mUniSDKInstance.
package io.dcloud.feature.uniapp;

import android.content.Context;

public class AbsSDKInstance {
    private final Context context;

    public AbsSDKInstance(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return context;
    }
}
