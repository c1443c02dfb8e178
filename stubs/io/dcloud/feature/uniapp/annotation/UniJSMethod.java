// Stand-in for the DCloud uni-app SDK's annotation marking methods callable from JS (not served here).
package io.dcloud.feature.uniapp.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface UniJSMethod {
    /**
     * The uni-app annotation also declares alias; this stub has only uiThread.
     */
    boolean uiThread() default true;
}
