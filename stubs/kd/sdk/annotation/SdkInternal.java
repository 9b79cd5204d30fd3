// Stand-in for the host platform's class kd.sdk.annotation.SdkInternal.
package kd.sdk.annotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/** Marks a member not meant for SDK users. */
@Retention(RetentionPolicy.RUNTIME)
public @interface SdkInternal {
}
