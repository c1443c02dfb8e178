// Stand-in for the DCloud uni-app SDK's module base class (not served here). The host sets
// mUniSDKInstance and forwards its activity results to onActivityResult.
package io.dcloud.feature.uniapp.common;

import android.content.Intent;

import io.dcloud.feature.uniapp.AbsSDKInstance;

public class UniModule {
    public AbsSDKInstance mUniSDKInstance;

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }
}
