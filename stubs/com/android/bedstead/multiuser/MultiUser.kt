/*
 * Stand-in for the bedstead test library's multi-user extensions of DeviceState.
 */
package com.android.bedstead.multiuser

import com.android.bedstead.harrier.DeviceState
import com.android.bedstead.nene.users.UserReference

/** The second user that DeviceState made for a test annotated with EnsureHasAdditionalUser. */
fun DeviceState.additionalUser(): UserReference =
    checkNotNull(createdAdditionalUser) { "The test has no @EnsureHasAdditionalUser" }
