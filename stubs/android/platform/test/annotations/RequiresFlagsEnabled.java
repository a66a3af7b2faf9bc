/*
 * Stand-in for the platform test library's annotation: the test, or every test of the class,
 * needs these flags on. CheckFlagsRule enforces it.
 */
package android.platform.test.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.METHOD, ElementType.TYPE})
public @interface RequiresFlagsEnabled {
    String[] value();
}
