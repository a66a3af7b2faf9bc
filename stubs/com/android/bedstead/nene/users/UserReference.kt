/*
 * Stand-in for the bedstead test library's reference to a user of the device, by its id.
 */
package com.android.bedstead.nene.users

import android.os.UserHandle

data class UserReference(val id: Int) {
    fun userHandle(): UserHandle = UserHandle.of(id)
}
