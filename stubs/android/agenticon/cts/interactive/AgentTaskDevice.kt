/*
 * Stand-in for the phone's agent-task service and status bar, on the Robolectric host. It keeps
 * the agent setting in Settings.Secure, shows the agent icon (a state's, else the default one)
 * and an event chip beside it in a status bar strip at the top of the display, plays an animated
 * icon on the device clock (main-looper time), and opens what a tap on icon or chip launches.
 * The StatusBarManager extensions hand on to it; the stand-in tester's steps read its screen and
 * tap it. There is one per test application, so none of its state leaks into the next test.
 */
package android.agenticon.cts.interactive

import android.agenticon.AgentTaskEvent
import android.agenticon.AgentTaskOutcome
import android.agenticon.AgentTaskState
import android.agenticon.AgentTaskUpdate
import android.app.Activity
import android.app.ActivityManager
import android.app.Application
import android.app.PendingIntent
import android.content.ComponentName
import android.content.ContentResolver
import android.content.Context
import android.content.Intent
import android.graphics.Rect
import android.graphics.drawable.AnimationDrawable
import android.graphics.drawable.Drawable
import android.graphics.drawable.Icon
import android.os.Handler
import android.os.Looper
import android.os.OutcomeReceiver
import android.provider.Settings
import android.view.Display
import androidx.test.platform.app.InstrumentationRegistry
import java.util.concurrent.Executor
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

class AgentTaskDevice private constructor(private val app: Application) {

    /** The shown event with its background and icons, loaded. */
    class ShownEvent(
        val event: AgentTaskEvent,
        val background: Drawable?,
        val leadingIcons: List<Drawable?>,
        val trailingIcons: List<Drawable?>,
    )

    private val handler = Handler(Looper.getMainLooper())
    private val endOfRun = Runnable { endRun() }

    /** The shown state; null while the default icon shows. */
    @get:Synchronized
    var state: AgentTaskState? = null
        private set

    /** A state that waits for the end of the playing animation. */
    private var waiting: AgentTaskState? = null

    /** The shown icon's animation, while it plays. */
    private var animation: AnimationDrawable? = null

    @get:Synchronized
    var event: ShownEvent? = null
        private set

    /** What became of the shown states, in order: shown, completed, interrupted, restarted. */
    private val history = mutableListOf<Pair<String, AgentTaskState?>>()

    /** What the last tap or start opened; null for nothing, or the home screen. */
    @Volatile
    var opened: Intent? = null
        private set

    /** The activity of this package that the last tap or start opened. */
    @Volatile
    var activity: Activity? = null
        private set

    fun isAgentTaskFeatureSupported() = true

    fun isAgentTaskLaunchSupported() = System.getProperty(LAUNCH_PROPERTY, "true").toBoolean()

    fun setSettingEnabled(enabled: Boolean) {
        Settings.Secure.putInt(app.contentResolver, SETTING, if (enabled) 1 else 0)
    }

    fun isSettingEnabled() = Settings.Secure.getInt(app.contentResolver, SETTING, 0) == 1

    fun canSetTaskAgent(caller: Context) = isSettingEnabled() && agentEntry(caller.packageName) != null

    /** The enabled ACTION_ASSIST activity of the package, if it has one. */
    private fun agentEntry(packageName: String): ComponentName? =
        app.packageManager.queryIntentActivities(Intent(Intent.ACTION_ASSIST).setPackage(packageName), 0)
            .firstOrNull()?.activityInfo?.let { ComponentName(it.packageName, it.name) }

    fun setAgentTask(
        caller: Context,
        update: AgentTaskUpdate?,
        executor: Executor,
        receiver: OutcomeReceiver<AgentTaskOutcome, Throwable>,
    ) {
        val refusal = when {
            caller.user.identifier != ActivityManager.getCurrentUser() ->
                SecurityException("${caller.user} is not the current user")
            !canSetTaskAgent(caller) -> IllegalStateException("${caller.packageName} can't set the agent task")
            else -> null
        }
        if (refusal != null) return executor.execute { receiver.onError(refusal) }
        show(update)
        val outcome = AgentTaskOutcome(update?.agentTaskState != null || update == null, update?.agentTaskEvent != null)
        executor.execute { receiver.onResult(outcome) }
    }

    @Synchronized
    private fun show(update: AgentTaskUpdate?) {
        if (update == null) {
            event = null
            showState(null, interrupt = true)
        }
        update?.agentTaskState?.let { showState(it, it.shouldInterruptPreviousAnimation()) }
        update?.agentTaskEvent?.let {
            event = ShownEvent(it, load(it.background), it.leadingIcons.map(::load), it.trailingIcons.map(::load))
        }
    }

    private fun showState(next: AgentTaskState?, interrupt: Boolean) {
        if (animation != null) {
            if (!interrupt) {
                waiting = next
                return
            }
            handler.removeCallbacks(endOfRun)
            history += "interrupted" to state
        }
        waiting = null
        state = next
        history += "shown" to next
        animation = next?.icon?.loadDrawable(app) as? AnimationDrawable
        animation?.let { handler.postDelayed(endOfRun, runLength(it)) }
    }

    /** At the end of a run the animation starts again, unless it doesn't loop or a state waits. */
    @Synchronized
    private fun endRun() {
        val next = waiting
        if (next == null && state?.shouldLoopAnimation() == true) {
            history += "restarted" to state
            handler.postDelayed(endOfRun, runLength(animation!!))
            return
        }
        history += "completed" to state
        animation = null
        if (next != null) showState(next, interrupt = true)
    }

    private fun runLength(animation: AnimationDrawable) =
        (0 until animation.numberOfFrames).sumOf { animation.getDuration(it) }.toLong()

    /** An android.resource URI loads as that resource; any other icon loads as the platform does. */
    private fun load(icon: Icon?): Drawable? = when {
        icon == null -> null
        icon.type == Icon.TYPE_URI && icon.uri.scheme == ContentResolver.SCHEME_ANDROID_RESOURCE ->
            app.contentResolver.getResourceId(icon.uri).let { it.r.getDrawable(it.id, null) }
        else -> icon.loadDrawable(app)
    }

    @Synchronized
    fun isAnimating() = animation != null

    @Synchronized
    fun hasWaitingState() = waiting != null

    @Synchronized
    fun animationLength(): Long? = animation?.let(::runLength)

    @Synchronized
    fun history(): List<Pair<String, AgentTaskState?>> = history.toList()

    private fun dp(value: Int) = (value * app.resources.displayMetrics.density).toInt()

    /** The icon's rect on the screen, in the status bar strip; null while the icon is hidden. */
    fun iconBounds(): Rect? = if (canSetTaskAgent(app)) Rect(dp(16), dp(4), dp(44), dp(32)) else null

    /** The event chip's rect, beside the icon; null while no event shows. */
    fun eventBounds(): Rect? = if (event != null && iconBounds() != null) Rect(dp(52), dp(4), dp(172), dp(32)) else null

    fun getAgentStateScreenLocation(displayId: Int): Rect? =
        if (displayId == Display.DEFAULT_DISPLAY) iconBounds() else null

    fun tapIcon() {
        val shown = state
        tap(iconBounds(), shown?.clickAction, openEntry = shown == null)
    }

    fun tapEvent() = tap(eventBounds(), event?.event?.clickAction, openEntry = true)

    /**
     * Sends the click action with the tapped rect filled in as source bounds; without one, opens
     * the agent entry with those bounds where [openEntry]. Without launch support nothing opens.
     */
    private fun tap(bounds: Rect?, clickAction: PendingIntent?, openEntry: Boolean) {
        opened = null
        activity = null
        if (bounds == null || !isAgentTaskLaunchSupported()) return
        val launch = when {
            clickAction != null -> {
                shadowOf(app).clearNextStartedActivities()
                clickAction.send(app, 0, Intent().apply { sourceBounds = bounds })
                shadowOf(app).nextStartedActivity
            }
            openEntry -> agentEntry(app.packageName)?.let {
                Intent(Intent.ACTION_ASSIST).setComponent(it).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    .apply { sourceBounds = bounds }
            }
            else -> null
        }
        launch?.let(::open)
    }

    /**
     * Runs the intent through the host: an activity of this package really starts, another app's
     * intent becomes the foreground app.
     */
    fun open(intent: Intent) {
        activity = if (intent.component?.packageName == app.packageName) {
            InstrumentationRegistry.getInstrumentation().startActivitySync(intent)
        } else {
            null
        }
        opened = intent
    }

    fun goHome() {
        opened = null
        activity = null
    }

    companion object {
        /** The Settings.Secure key of the agent setting. */
        const val SETTING = "agent_task_icon_enabled"

        /** The system property of the run that says whether the device supports launch. */
        const val LAUNCH_PROPERTY = "agenticon.launch"

        private var current: AgentTaskDevice? = null

        /** The device of the running test's application. */
        @JvmStatic
        @Synchronized
        fun get(): AgentTaskDevice {
            val app = RuntimeEnvironment.getApplication()
            return current?.takeIf { it.app === app } ?: AgentTaskDevice(app).also { current = it }
        }
    }
}
