/*
 * Stand-in for the interactive test library's marker of a test that needs a tester.
 */
package com.android.interactive.annotations;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface Interactive {}
