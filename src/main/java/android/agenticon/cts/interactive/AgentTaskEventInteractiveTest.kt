/*
 * Interactive tests that post an agent task event through StatusBarManager and have a human tester
 * confirm how the status bar draws it. setUp skips the test on devices without the feature. It
 * then turns the agent icon setting on, checks that it reads back true and waits for the tester to
 * be ready. Each test builds an AgentTaskEvent, wraps it in an AgentTaskUpdate and sends it with
 * setAgentTask, then asks the tester for a verdict. Finally it waits on a one-count latch that
 * LatchedReceiver releases when the outcome reports the event shown, so both the tester's answer
 * and the system's outcome must pass.
 */
package android.agenticon.cts.interactive

import android.agenticon.AgentTaskEvent
import android.agenticon.AgentTaskOutcome
import android.agenticon.AgentTaskUpdate
import android.app.StatusBarManager
import android.content.Context
import android.graphics.drawable.Icon
import android.net.Uri
import android.os.OutcomeReceiver
import android.platform.test.annotations.RequiresFlagsEnabled
import android.platform.test.flag.junit.CheckFlagsRule
import android.platform.test.flag.junit.DeviceFlagsValueProvider

import androidx.test.ext.junit.runners.AndroidJUnit4

import com.android.bedstead.nene.TestApis
import com.android.compatibility.common.util.ApiTest
import com.android.interactive.Step.execute
import com.android.interactive.annotations.Interactive
import com.android.interactive.steps.agenticon.EnableSettingStep
import com.android.interactive.steps.agenticon.GetSettingValueStep
import com.android.interactive.steps.agenticon.eventicons.ConfirmReadyToObserveEventStep
import com.android.interactive.steps.agenticon.eventicons.VerifyAllIconsAndTextStep
import com.android.interactive.steps.agenticon.eventicons.VerifyAllIconsNoTextStep
import com.android.interactive.steps.agenticon.eventicons.VerifyAnimatedRainbowBackgroundStep
import com.google.common.truth.Truth.assertThat

import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executor
import java.util.concurrent.TimeUnit

import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Assume.assumeTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
@RequiresFlagsEnabled("android.app.status_bar_agent_icon")
class AgentTaskEventInteractiveTest {

    /**
     * Skips any test whose required flags are off on the device, including the class-level
     * status_bar_agent_icon flag.
     */
    @get:Rule
    val checkFlagsRule: CheckFlagsRule = DeviceFlagsValueProvider.createCheckFlagsRule()

    private val context: Context = TestApis.context().instrumentationContext()
    /**
     * Shared by setUp and every test; all agent task calls in this class go through this manager.
     */
    private val sbm: StatusBarManager = context.getSystemService(StatusBarManager::class.java)
    /**
     * Outcome callbacks therefore run on the main thread, not on the test thread that later awaits
     * the latch.
     */
    private val executor: Executor = context.mainExecutor

    @Before
    fun setUp() {
        // assumeTrue marks the test as skipped rather than failed when the device lacks the
        // feature.
        assumeTrue(
            "Agent Task Feature not supported on this device",
            sbm.isAgentTaskFeatureSupported()
        )
        TestApis.ui().goHome()
        execute(EnableSettingStep::class.java)
        // Setup fails here if the setting does not read back true, so no test runs with the icon
        // turned off.
        assertThat(execute(GetSettingValueStep::class.java)).isTrue()

        // Runs last in setup so that the tester is ready before any test posts its event.
        execute(ConfirmReadyToObserveEventStep::class.java)
    }

    @Test
    @ApiTest(apis = ["android.agenticon.AgentTaskEvent.Builder#setBackground"])
    @Interactive
    fun testSetAgentTaskEvent_background() {
        // Only LatchedReceiver.onResult releases this latch, and only when the outcome says the
        // event was shown.
        val countDownLatch = CountDownLatch(1)

        val receiver = LatchedReceiver(countDownLatch)

        val background = Icon.createWithResource(context, R.drawable.ic_pill_animated_background)
        val event = AgentTaskEvent.Builder("Test").setBackground(background).build()

        val agentTaskUpdate = AgentTaskUpdate.Builder().setAgentTaskEvent(event).build()

        // The call returns before the outcome arrives; the result comes later on the executor and
        // releases the latch.
        sbm.setAgentTask(agentTaskUpdate, executor, receiver)

        // The step's Boolean answer is force-unwrapped, so a null result throws
        // NullPointerException instead of counting as false.
        assertTrue(
            "Tester verified that the background is correct",
            execute(VerifyAnimatedRainbowBackgroundStep::class.java)!!
        )

        // The await comes after the manual check. If the callback already fired, the latch is at
        // zero and await returns true at once. Otherwise it waits up to 10000 ms and returns false
        // on timeout.
        val eventShown = countDownLatch.await(latchTimeOutMillis, TimeUnit.MILLISECONDS)
        assertTrue("Event shown to user", eventShown)
    }

    @Test
    @ApiTest(apis = ["android.agenticon.AgentTaskEvent.Builder#setBackground"])
    @Interactive
    fun testSetAgentTaskEvent_background_uri() {
        val countDownLatch = CountDownLatch(1)

        val receiver = LatchedReceiver(countDownLatch)

        // Builds an android.resource URI from the package name and the numeric drawable id. This
        // loads the same drawable as the previous test, but through Icon's content URI path
        // instead of a resource reference.
        val uri =
            Uri.parse(
                "android.resource://" + context.getPackageName() + "/" + R.drawable.ic_pill_animated_background
            )
        val background = Icon.createWithContentUri(uri)
        val event = AgentTaskEvent.Builder("Test").setBackground(background).build()

        val agentTaskUpdate = AgentTaskUpdate.Builder().setAgentTaskEvent(event).build()

        sbm.setAgentTask(agentTaskUpdate, executor, receiver)

        assertTrue(
            "Tester verified that the background is correct",
            execute(VerifyAnimatedRainbowBackgroundStep::class.java)!!
        )

        val eventShown = countDownLatch.await(latchTimeOutMillis, TimeUnit.MILLISECONDS)
        assertTrue("Event shown to user", eventShown)
    }

    @Test
    @ApiTest(
        apis =
            [
                "android.agenticon.AgentTaskEvent.Builder#setLeadingIcons",
                "android.agenticon.AgentTaskEvent.Builder#setTrailingIcons",
            ]
    )
    @Interactive
    fun testSetAgentTaskEvent_leading_trailingIcons() {
        val countDownLatch = CountDownLatch(1)

        val receiver = LatchedReceiver(countDownLatch)

        // A gray background, one leading icon and three trailing icons, shown next to the text
        // "Test".
        val background = Icon.createWithResource(context, R.drawable.bg_gray)
        val leadingIcon = Icon.createWithResource(context, R.drawable.ic_agent_task_play_white)
        val trailingIcon1 = Icon.createWithResource(context, R.drawable.ic_nine_red_target)
        val trailingIcon2 = Icon.createWithResource(context, R.drawable.ic_raster_yellow_star)
        val trailingIcon3 = Icon.createWithResource(context, R.drawable.ic_raster_blue_star)
        val event =
            AgentTaskEvent.Builder("Test")
                .setBackground(background)
                .setLeadingIcons(listOf(leadingIcon))
                .setTrailingIcons(listOf(trailingIcon1, trailingIcon2, trailingIcon3))
                .build()

        val agentTaskUpdate = AgentTaskUpdate.Builder().setAgentTaskEvent(event).build()

        sbm.setAgentTask(agentTaskUpdate, executor, receiver)

        assertTrue(
            "Tester verified that the icons and text are correct",
            execute(VerifyAllIconsAndTextStep::class.java)!!
        )

        val eventShown = countDownLatch.await(latchTimeOutMillis, TimeUnit.MILLISECONDS)
        assertTrue("Event shown to user", eventShown)
    }

    @Test
    @ApiTest(apis = ["android.agenticon.AgentTaskEvent.Builder#Builder"])
    @Interactive
    fun testSetAgentTaskEvent_leading_trailingIcons_noText() {
        val countDownLatch = CountDownLatch(1)

        val receiver = LatchedReceiver(countDownLatch)

        val background = Icon.createWithResource(context, R.drawable.bg_gray)
        val leadingIcon = Icon.createWithResource(context, R.drawable.ic_agent_task_play_white)
        val trailingIcon1 = Icon.createWithResource(context, R.drawable.ic_nine_red_target)
        val trailingIcon2 = Icon.createWithResource(context, R.drawable.ic_raster_yellow_star)
        val trailingIcon3 = Icon.createWithResource(context, R.drawable.ic_raster_blue_star)
        // This Builder form takes only the two icon lists and no text. The no-text verification
        // step then checks that result.
        val event =
            AgentTaskEvent.Builder(
                    listOf(leadingIcon),
                    listOf(trailingIcon1, trailingIcon2, trailingIcon3),
                )
                .setBackground(background)
                .build()

        val agentTaskUpdate = AgentTaskUpdate.Builder().setAgentTaskEvent(event).build()

        sbm.setAgentTask(agentTaskUpdate, executor, receiver)
        assertTrue(
            "Tester verified that the icons and text are correct",
            execute(VerifyAllIconsNoTextStep::class.java)!!
        )

        val eventShown = countDownLatch.await(latchTimeOutMillis, TimeUnit.MILLISECONDS)
        assertTrue("Event shown to user", eventShown)
    }

    private companion object {
        /**
         * Ten seconds in milliseconds, used by every test's latch await.
         */
        const val latchTimeOutMillis = 10000L
    }

    // Counts the latch down once the system reports that the event was shown.
    private class LatchedReceiver(val latch: CountDownLatch) :
        OutcomeReceiver<AgentTaskOutcome, Throwable> {
        /**
         * An outcome that reports the event as not shown goes to fail and never releases the
         * latch.
         */
        override fun onResult(result: AgentTaskOutcome) {
            if (result.isEventShown) {
                latch.countDown()
            } else fail("Event not shown")
        }

        /**
         * An error also goes to fail, and the latch stays unreleased, so the test's await returns
         * false after the timeout.
         */
        override fun onError(error: Throwable) {
            fail("Error on setAgentTask")
        }
    }
}
