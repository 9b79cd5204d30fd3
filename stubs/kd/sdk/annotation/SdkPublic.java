// Stand-in for the host platform's class kd.sdk.annotation.SdkPublic.
package kd.sdk.annotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/** Marks a class open to SDK users and scripts. */
@Retention(RetentionPolicy.RUNTIME)
public @interface SdkPublic {
	String scriptName() default "";
}
