/*
 * Interactive tests for devices where the agent task feature exists but launching from it is not
 * supported. A click action is attached to an event or a state, and the tester confirms that
 * tapping it opens nothing. setUp skips the class unless isAgentTaskFeatureSupported is true and
 * isAgentTaskLaunchSupported is false. Each test enables the agent icon setting, checks that it
 * reads back true, builds an immutable PendingIntent and posts it inside an AgentTaskUpdate
 * through setAgentTask. It then runs the tester's checks in order. System outcomes are ignored
 * through emptyReceiver.
 */
package android.agenticon.cts.interactive

import android.agenticon.AgentTaskOutcome
import android.agenticon.AgentTaskEvent
import android.agenticon.AgentTaskState
import android.agenticon.AgentTaskUpdate
import android.app.PendingIntent
import android.app.StatusBarManager
import android.content.Context
import android.content.Intent
import android.graphics.drawable.Icon
import android.os.OutcomeReceiver
import android.platform.test.annotations.RequiresFlagsEnabled
import android.platform.test.flag.junit.CheckFlagsRule
import android.platform.test.flag.junit.DeviceFlagsValueProvider
import android.provider.Settings

import androidx.test.ext.junit.runners.AndroidJUnit4

import com.android.bedstead.nene.TestApis
import com.android.compatibility.common.util.ApiTest
import com.android.interactive.Step.execute
import com.android.interactive.annotations.Interactive
import com.android.interactive.steps.agenticon.ClickOnIconStep
import com.android.interactive.steps.agenticon.EnableSettingStep
import com.android.interactive.steps.agenticon.GetSettingValueStep
import com.android.interactive.steps.agenticon.VerifyAnimatedIconStep
import com.android.interactive.steps.agenticon.VerifyEventTextVisibleAndClickStep
import com.android.interactive.steps.agenticon.VerifyNoAppOpenOnClick
import com.google.common.truth.Truth.assertThat

import java.util.concurrent.Executor

import org.junit.Assert.assertTrue
import org.junit.Assume.assumeFalse
import org.junit.Assume.assumeTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
@RequiresFlagsEnabled("android.app.status_bar_agent_icon")
class AgentTaskNotClickableInteractiveTest {

    @get:Rule
    val checkFlagsRule: CheckFlagsRule = DeviceFlagsValueProvider.createCheckFlagsRule()

    private val context: Context = TestApis.context().instrumentationContext()
    private val sbm: StatusBarManager = context.getSystemService(StatusBarManager::class.java)
    private val executor: Executor = context.mainExecutor
    /**
     * Discards both result and error, so these tests rest only on the tester's answers, never on
     * the system's outcome.
     */
    private val emptyReceiver =
        object : OutcomeReceiver<AgentTaskOutcome, Throwable> {
            override fun onResult(result: AgentTaskOutcome) {}

            override fun onError(error: Throwable) {}
        }

    @Before
    fun setUp() {
        assumeTrue(
            "Agent Task Feature not supported on this device",
            sbm.isAgentTaskFeatureSupported(),
        )
        // Skips devices that report launch support, since these tests pass only when a click opens
        // nothing.
        assumeFalse("Agent task feature clickable", sbm.isAgentTaskLaunchSupported())
        TestApis.ui().goHome()
    }

    @Test
    @Interactive
    @ApiTest(
        apis =
            [
                "android.app.StatusBarManager#setAgentTask",
                "android.app.StatusBarManager#isAgentTaskLaunchSupported",
            ]
    )
    fun testSetAgentTaskEvent_displaysText_notClickable() {
        execute(EnableSettingStep::class.java)
        assertThat(execute(GetSettingValueStep::class.java)).isTrue()

        // Returns home after the setting steps, so that Settings opening on a click would be a
        // visible change rather than the screen already shown.
        TestApis.ui().goHome()
        // FLAG_ACTIVITY_NEW_TASK is set because the activity would be started from outside any
        // activity context.
        val intent = Intent(Settings.ACTION_SETTINGS).apply { flags = Intent.FLAG_ACTIVITY_NEW_TASK }
        // Request code 0 with FLAG_UPDATE_CURRENT reuses and refreshes a matching PendingIntent.
        // FLAG_IMMUTABLE keeps the sender from filling in the intent.
        val pendingIntent =
            PendingIntent.getActivity(
                context,
                0,
                intent,
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
            )

        val agentTaskEventText = "Tap to open Settings"
        val agentTaskEvent =
            AgentTaskEvent.Builder(agentTaskEventText).setClickAction(pendingIntent).build()
        val agentTaskUpdate = AgentTaskUpdate.Builder().setAgentTaskEvent(agentTaskEvent).build()

        sbm.setAgentTask(agentTaskUpdate, executor, emptyReceiver)

        // Each step's Boolean is force-unwrapped, so a null answer throws NullPointerException
        // rather than failing the assertion.
        assertTrue(
            "Tester verified that the event text is visible",
            execute(VerifyEventTextVisibleAndClickStep::class.java)!!,
        )
        assertTrue(
            "Tester verified that no app was opened",
            execute(VerifyNoAppOpenOnClick::class.java)!!,
        )
    }

    @Test
    @Interactive
    @ApiTest(
        apis =
            [
                "android.app.StatusBarManager#setAgentTask",
                "android.app.StatusBarManager#isAgentTaskLaunchSupported",
            ]
    )
    fun testSetAgentTaskState_notClickable_noActivityOpenOnClick() {
        execute(EnableSettingStep::class.java)
        assertThat(execute(GetSettingValueStep::class.java)).isTrue()

        // Targets this package's ExampleActivity, so any screen opened by a click would be easy to
        // recognize.
        val intent =
            Intent(context, ExampleActivity::class.java).apply {
                flags = Intent.FLAG_ACTIVITY_NEW_TASK
            }
        val pendingIntent =
            PendingIntent.getActivity(
                context,
                0,
                intent,
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
            )

        // Unlike the event test, the state carries an icon and a content description instead of
        // visible text.
        val agentTaskSpinningIcon = Icon.createWithResource(context, R.drawable.ic_test_spinning)

        val contentDescriptionText = "Tap to open Example Activity"
        val agentTaskState =
            AgentTaskState.Builder(agentTaskSpinningIcon, contentDescriptionText)
                .setClickAction(pendingIntent)
                .build()
        val agentTaskUpdate =
            AgentTaskUpdate.Builder().setAgentTaskState(agentTaskState).build()

        sbm.setAgentTask(agentTaskUpdate, executor, emptyReceiver)

        assertTrue(
            "Tester verified that the icon is visible",
            execute(VerifyAnimatedIconStep::class.java)!!,
        )
        // The step's return value is not checked; it only performs the click that the next step
        // judges.
        execute(ClickOnIconStep::class.java)

        assertTrue(
            "Tester verified that no app was opened",
            execute(VerifyNoAppOpenOnClick::class.java)!!,
        )
    }
}
