// Stand-in for the host platform's class kd.sdk.annotation.SdkModule.
package kd.sdk.annotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/** Describes an SDK module: its name and the packages it holds. */
@Retention(RetentionPolicy.RUNTIME)
public @interface SdkModule {
	String name();

	String desc() default "";

	String[] includePackages() default {};
}
