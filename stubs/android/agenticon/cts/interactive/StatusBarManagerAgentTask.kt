/*
 * Stand-in for the agent-task calls of android.app.StatusBarManager, which SDK 35 lacks.
 * Robolectric loads StatusBarManager itself from android-all, so these are extension members in
 * the suites' own package. Each hands on to the device stand-in, AgentTaskDevice, together with
 * the manager's own context, which carries the user the manager acts for.
 */
package android.agenticon.cts.interactive

import android.agenticon.AgentTaskOutcome
import android.agenticon.AgentTaskUpdate
import android.app.StatusBarManager
import android.content.Context
import android.graphics.Rect
import android.os.OutcomeReceiver
import java.util.concurrent.Executor

/** The context the manager was made with. */
private val StatusBarManager.context: Context
    get() = StatusBarManager::class.java.getDeclaredField("mContext")
        .apply { isAccessible = true }.get(this) as Context

fun StatusBarManager.setAgentTask(
    update: AgentTaskUpdate?,
    executor: Executor,
    receiver: OutcomeReceiver<AgentTaskOutcome, Throwable>,
) = AgentTaskDevice.get().setAgentTask(context, update, executor, receiver)

fun StatusBarManager.isAgentTaskFeatureSupported(): Boolean =
    AgentTaskDevice.get().isAgentTaskFeatureSupported()

@get:JvmName("agentTaskFeatureSupported")
val StatusBarManager.isAgentTaskFeatureSupported: Boolean
    get() = isAgentTaskFeatureSupported()

fun StatusBarManager.isAgentTaskLaunchSupported(): Boolean =
    AgentTaskDevice.get().isAgentTaskLaunchSupported()

@get:JvmName("agentTaskLaunchSupported")
val StatusBarManager.isAgentTaskLaunchSupported: Boolean
    get() = isAgentTaskLaunchSupported()

fun StatusBarManager.getAgentStateScreenLocation(displayId: Int): Rect? =
    AgentTaskDevice.get().getAgentStateScreenLocation(displayId)

fun StatusBarManager.canSetTaskAgent(): Boolean = AgentTaskDevice.get().canSetTaskAgent(context)
