package app.coroutine;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Where a coroutine class comes from: source file, suspension lines, method and class name.
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface DebugMetadata {
	String f() default "";

	int[] l() default {};

	String m() default "";

	String c() default "";
}
