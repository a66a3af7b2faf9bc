/*
 * Stand-in for the bedstead test library's TestApis, on the Robolectric host: the instrumentation
 * context, the instrumented user, and the stand-in device's home screen and activity starts.
 */
package com.android.bedstead.nene

import android.agenticon.cts.interactive.AgentTaskDevice
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Process
import androidx.test.platform.app.InstrumentationRegistry
import com.android.bedstead.nene.users.UserReference

object TestApis {
    fun context() = Contexts

    fun ui() = Ui

    fun activities() = Activities

    fun users() = Users

    object Contexts {
        fun instrumentationContext(): Context = InstrumentationRegistry.getInstrumentation().context
    }

    object Ui {
        fun goHome() = AgentTaskDevice.get().goHome()
    }

    object Activities {
        /** The stand-in device has the default display alone, so the options change nothing. */
        fun startActivity(intent: Intent, options: Bundle?) = AgentTaskDevice.get().open(intent)
    }

    object Users {
        fun instrumented() = UserReference(Process.myUserHandle().identifier)
    }
}
