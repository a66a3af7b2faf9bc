/*
 * Stand-in for the bedstead test library's annotation: the test needs a second user, which
 * DeviceState creates.
 */
package com.android.bedstead.multiuser.annotations;

import com.android.bedstead.nene.types.OptionalBoolean;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface EnsureHasAdditionalUser {
    OptionalBoolean installInstrumentedApp() default OptionalBoolean.ANY;
}
