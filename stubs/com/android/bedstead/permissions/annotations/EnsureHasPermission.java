/*
 * Stand-in for the bedstead test library's annotation: the test needs these permissions, which
 * DeviceState grants.
 */
package com.android.bedstead.permissions.annotations;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface EnsureHasPermission {
    String[] value();
}
