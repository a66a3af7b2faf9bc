/*
 * Stand-in for the bedstead test library's DeviceState rule, on the Robolectric host. Per test
 * it meets @EnsureHasAdditionalUser by creating a second user and @EnsureHasPermission by
 * granting the named permissions; as a class rule it has nothing to do.
 */
package com.android.bedstead.harrier

import android.os.UserManager
import com.android.bedstead.multiuser.annotations.EnsureHasAdditionalUser
import com.android.bedstead.nene.users.UserReference
import com.android.bedstead.permissions.annotations.EnsureHasPermission
import org.junit.rules.TestRule
import org.junit.runner.Description
import org.junit.runners.model.Statement
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

class DeviceState : TestRule {
    /** The second user made for the running test, if it asked for one. */
    var createdAdditionalUser: UserReference? = null
        private set

    override fun apply(base: Statement, description: Description): Statement {
        if (description.methodName == null) return base
        return object : Statement() {
            override fun evaluate() {
                val app = RuntimeEnvironment.getApplication()
                createdAdditionalUser = description.getAnnotation(EnsureHasAdditionalUser::class.java)?.let {
                    val users = shadowOf(app.getSystemService(UserManager::class.java))
                    UserReference(users.addUser(ADDITIONAL_USER_ID, "Additional user", 0).identifier)
                }
                description.getAnnotation(EnsureHasPermission::class.java)?.let {
                    shadowOf(app).grantPermissions(*it.value)
                }
                base.evaluate()
            }
        }
    }

    private companion object {
        const val ADDITIONAL_USER_ID = 10
    }
}
