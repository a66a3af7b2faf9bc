/*
 * Stand-in for the bedstead test library's three-way boolean of annotation parameters.
 */
package com.android.bedstead.nene.types;

public enum OptionalBoolean {
    TRUE,
    FALSE,
    ANY
}
