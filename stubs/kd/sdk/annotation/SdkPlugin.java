// Stand-in for the host platform's class kd.sdk.annotation.SdkPlugin.
package kd.sdk.annotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/** Marks a plug-in base class of the SDK. */
@Retention(RetentionPolicy.RUNTIME)
public @interface SdkPlugin {
	String name() default "";
}
