/*
 * Static builders that return a fresh, empty HashMap of string parameters on every call. They do
 * not read their arguments, so callers may add entries freely.
 */
package ph.a;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

public class RequestParams {
    public RequestParams() {
    }

    public static Map<String, String> buildParams(String appId, String nonceStr, Context context) {
        return new HashMap();
    }

    public static Map<String, String> buildParamsWithExtra(String appId, String method, String extra, Context context) {
        return new HashMap();
    }


}
