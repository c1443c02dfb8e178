// Stand-in for androidx.core.app.ActivityCompat (its library is not served here): only
// checkSelfPermission, answered by the context's own permission check.
package androidx.core.app;

import android.content.Context;
import android.os.Process;

public class ActivityCompat {
    public static int checkSelfPermission(Context context, String permission) {
        return context.checkPermission(permission, Process.myPid(), Process.myUid());
    }
}
