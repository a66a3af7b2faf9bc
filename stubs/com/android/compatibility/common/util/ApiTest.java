/*
 * Stand-in for the compatibility test utility's annotation naming the APIs a test covers.
 */
package com.android.compatibility.common.util;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface ApiTest {
    String[] apis();
}
