/*
 * Drives manual, tester-assisted checks of the status bar agent icon. Each test first puts the
 * agent setting into a known state through interactive steps. It then sends AgentTaskUpdate
 * requests through StatusBarManager.setAgentTask and asks the tester, via Step.execute, to confirm
 * what the status bar shows. After the tester answers, the test waits on a latch paired with an
 * outcome receiver and checks the reported AgentTaskOutcome flags or error. The context,
 * statusBarManager and main-thread executor are shared by all tests, and no test relies on run
 * order because each one sets or toggles the setting itself.
 */
package android.agenticon.cts.interactive

import android.agenticon.AgentTaskEvent
import android.agenticon.AgentTaskOutcome
import android.agenticon.AgentTaskState
import android.agenticon.AgentTaskUpdate
import android.agenticon.cts.interactive.utils.AgentTaskReceiver
import android.app.ActivityOptions
import android.app.StatusBarManager
import android.app.role.RoleManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.drawable.Icon
import android.os.OutcomeReceiver
import android.os.UserHandle
import android.platform.test.annotations.RequiresFlagsEnabled
import android.platform.test.flag.junit.CheckFlagsRule
import android.platform.test.flag.junit.DeviceFlagsValueProvider
import android.view.Display
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.android.bedstead.harrier.DeviceState
import com.android.bedstead.multiuser.additionalUser
import com.android.bedstead.multiuser.annotations.EnsureHasAdditionalUser
import com.android.bedstead.nene.TestApis
import com.android.bedstead.nene.types.OptionalBoolean
import com.android.bedstead.permissions.annotations.EnsureHasPermission
import com.android.compatibility.common.util.ApiTest
import com.android.interactive.Step
import com.android.interactive.annotations.Interactive
import com.android.interactive.steps.agenticon.ConfirmReadyToObserveStateStep
import com.android.interactive.steps.agenticon.EnableSettingStep
import com.android.interactive.steps.agenticon.GetCanSetTaskAgentStep
import com.android.interactive.steps.agenticon.GetSettingValueStep
import com.android.interactive.steps.agenticon.GoToSettingsAndToggleOffStep
import com.android.interactive.steps.agenticon.GoToSettingsAndToggleOnStep
import com.android.interactive.steps.agenticon.VerifyAnimatedIconLoopsStep
import com.android.interactive.steps.agenticon.VerifyAnimatedIconStep
import com.android.interactive.steps.agenticon.VerifyAnimationCompletesBeforeNextStep
import com.android.interactive.steps.agenticon.VerifyAnimationInterruptedStep
import com.android.interactive.steps.agenticon.VerifyBoxSurroundsIconStep
import com.android.interactive.steps.agenticon.VerifyIconAndTextVisibleStep
import com.android.interactive.steps.agenticon.VerifyIconVisibleAfterWaitStep
import com.android.interactive.steps.agenticon.VerifyIconVisibleStep
import com.android.interactive.steps.agenticon.VerifySettingDisabledStep
import com.google.common.truth.Truth.assertThat
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executor
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Assume
import org.junit.Before
import org.junit.ClassRule
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

/**
 * Interactive tests for Agent State APIs:
 *
 *  - [setAgentTask]
 *  - [AgentTaskState]
 *  - [AgentTaskUpdate]
 *  - [getAgentStateScreenLocation]
 *  - [canSetTaskAgent]
 *
 * These tests ask the tester to verify how the agent icon is shown in the status bar.
 */
@RequiresFlagsEnabled("android.app.status_bar_agent_icon")
@RunWith(AndroidJUnit4::class)
class AgentTaskInteractiveTest {

    private companion object {
        /**
         * Upper bound, 10,000 ms (10 seconds), on every latch wait in this class, including the
         * role assignment.
         */
        private const val LATCH_TIMEOUT_MILLIS = 10_000L

        @ClassRule @Rule @JvmField val deviceState = DeviceState()
    }

    @get:Rule val checkFlagsRule: CheckFlagsRule = DeviceFlagsValueProvider.createCheckFlagsRule()

    /**
     * Instrumentation context of this test package; its resources supply every icon, and its
     * package name is the one made assistant role holder.
     */
    private val context: Context = TestApis.context().instrumentationContext()
    /**
     * Every request goes through this manager for the instrumented user, except in the cross-user
     * test, which gets its own manager from a user context.
     */
    private val statusBarManager: StatusBarManager = context.getSystemService(StatusBarManager::class.java)
    /**
     * Outcome callbacks and the role manager callback are delivered on the main thread through
     * this executor, so they can arrive while the test thread is blocked in await.
     */
    private val executor: Executor = context.mainExecutor

    /**
     * Ignores both outcome and error; used only where a request resets the icon and its outcome is
     * not asserted.
     */
    private val emptyReceiver = object : OutcomeReceiver<AgentTaskOutcome, Throwable> {
        override fun onResult(result: AgentTaskOutcome) {}
        override fun onError(error: Throwable) {}
    }

    /**
     * Assume rather than assert, so on devices without the feature every test is reported as
     * skipped instead of failed; each test then starts from the home screen.
     */
    @Before
    fun setUp() {
        Assume.assumeTrue("Agent Task Feature not supported on this device",
            statusBarManager.isAgentTaskFeatureSupported())
        TestApis.ui().goHome()
    }

    /**
     * The tester switches the Settings toggle off and then on, and after each change both the
     * stored setting and canSetTaskAgent must agree; ending with the toggle on leaves the setting
     * enabled.
     */
    @ApiTest(apis = ["android.app.StatusBarManager#canSetTaskAgent"])
    @Interactive
    @Test
    @Throws(Exception::class)
    fun testUserSetting_togglesUnderlyingSetting() {
        Step.execute(GoToSettingsAndToggleOffStep::class.java)

        // GetSettingValueStep reports the stored setting and GetCanSetTaskAgentStep the API's
        // answer; checking both separates a toggle that did not stick from an API that ignores it.
        assertThat(Step.execute(GetSettingValueStep::class.java)).isFalse()
        assertThat(Step.execute(GetCanSetTaskAgentStep::class.java)).isFalse()

        Step.execute(GoToSettingsAndToggleOnStep::class.java)

        assertThat(Step.execute(GetSettingValueStep::class.java)).isTrue()
        assertThat(Step.execute(GetCanSetTaskAgentStep::class.java)).isTrue()
    }

    /**
     * Disabling this package's AgentTaskAlias component must make canSetTaskAgent false and hide
     * the icon, and restoring it must bring both back; the setting is enabled first, so the
     * component state is the only thing that changes.
     */
    @ApiTest(apis = [
        "android.app.StatusBarManager#canSetTaskAgent",
        "android.app.StatusBarManager#setAgentTask"
    ])
    @Interactive
    @Test
    @Throws(Exception::class)
    fun testComponentDisabled_cannotSetAgentTask_andIconNotVisible() {
        Step.execute(EnableSettingStep::class.java)

        assertThat(Step.execute(GetSettingValueStep::class.java)).isTrue()

        val component = ComponentName("android.agenticon.cts.interactive",
            "android.agenticon.cts.interactive.AgentTaskAlias")

        val packageManager = context.packageManager
        // DONT_KILL_APP keeps the test process alive even though the component belongs to its own
        // package. SYNCHRONOUS applies the change before the call returns, so the canSetTaskAgent
        // check right after sees it.
        packageManager.setComponentEnabledSetting(component,
            PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
            PackageManager.DONT_KILL_APP or PackageManager.SYNCHRONOUS)

        try {
            // Checked while the setting is on, so false here can come only from the disabled
            // component.
            assertThat(Step.execute(GetCanSetTaskAgentStep::class.java)).isFalse()

            // This test never calls setAgentTask, so the tester judges whatever icon the system
            // shows on its own.
            val iconVisibleWhenDisabled = Step.execute(VerifyIconVisibleStep::class.java)
            assertFalse("Tester verified that the icon is NOT visible when component disabled",
                iconVisibleWhenDisabled)
        } finally {
            // DEFAULT rather than ENABLED returns the component to what its manifest declares
            // instead of leaving an explicit override, even when a check above fails.
            packageManager.setComponentEnabledSetting(component,
                PackageManager.COMPONENT_ENABLED_STATE_DEFAULT,
                PackageManager.DONT_KILL_APP or PackageManager.SYNCHRONOUS)
        }

        assertThat(Step.execute(GetCanSetTaskAgentStep::class.java)).isTrue()

        val iconVisibleWhenEnabled = Step.execute(VerifyIconVisibleAfterWaitStep::class.java)
        assertTrue("Tester verified that the icon is visible when component re-enabled",
            iconVisibleWhenEnabled)
    }

    /**
     * A state-only update: the tester confirms the static test icon appears, then the outcome must
     * report a state change and no event shown, since the request carries no AgentTaskEvent.
     */
    @ApiTest(apis = [
        "android.app.StatusBarManager#setAgentTask",
        "android.agenticon.AgentTaskOutcome#isStateChanged",
        "android.agenticon.AgentTaskOutcome#isEventShown"
    ])
    @Interactive
    @Test
    fun testSetAgentTaskState_displaysIcon() {
        Step.execute(EnableSettingStep::class.java)

        assertThat(Step.execute(GetSettingValueStep::class.java)).isTrue()

        val icon = Icon.createWithResource(context, R.drawable.ic_test_icon)
        val state = AgentTaskState.Builder(icon, "Test State Description").build()
        val request = AgentTaskUpdate.Builder().setAgentTaskState(state).build()

        val (latch, receiver) = AgentTaskReceiver.createLatchAndReceiver()
        // The outcome arrives asynchronously on executor and is read only after the tester answers
        // and the latch wait, so the visual check does not depend on callback timing.
        statusBarManager.setAgentTask(request, executor, receiver)

        // Verify icon visible in status bar
        val passed = Step.execute(VerifyIconVisibleStep::class.java)
        assertTrue("Tester verified that the icon is visible", passed)

        // Blocks until the paired receiver releases the latch or the timeout passes; the boolean
        // result of await is not used, so the assertions below run in either case.
        latch.await(LATCH_TIMEOUT_MILLIS, TimeUnit.MILLISECONDS)

        // The !! makes a missing outcome fail the test with an exception rather than with an
        // assertion message.
        assertThat(receiver.getResult()!!.isStateChanged()).isTrue()
        assertThat(receiver.getResult()!!.isEventShown()).isFalse()
        assertThat(receiver.getError()).isNull()
    }

    /**
     * Same flow as the static case but with a spinning drawable; the tester is asked whether the
     * icon animates, and the outcome flags are the same because only a state is sent.
     */
    @ApiTest(apis = [
        "android.app.StatusBarManager#setAgentTask",
        "android.agenticon.AgentTaskOutcome#isStateChanged",
        "android.agenticon.AgentTaskOutcome#isEventShown"
    ])
    @Interactive
    @Test
    fun testSetAgentTaskState_displaysAnimatedIcon() {
        Step.execute(EnableSettingStep::class.java)

        assertThat(Step.execute(GetSettingValueStep::class.java)).isTrue()

        val icon = Icon.createWithResource(context, R.drawable.ic_test_spinning)
        val state = AgentTaskState.Builder(icon, "Animated Icon State").build()
        val request = AgentTaskUpdate.Builder().setAgentTaskState(state).build()

        val (latch, receiver) = AgentTaskReceiver.createLatchAndReceiver()
        statusBarManager.setAgentTask(request, executor, receiver)

        // Verify animated icon is visible
        val passed = Step.execute(VerifyAnimatedIconStep::class.java)
        assertTrue("Tester verified that the animated icon is spinning", passed)

        latch.await(LATCH_TIMEOUT_MILLIS, TimeUnit.MILLISECONDS)

        assertThat(receiver.getResult()!!.isStateChanged()).isTrue()
        assertThat(receiver.getResult()!!.isEventShown()).isFalse()
        assertThat(receiver.getError()).isNull()
    }

    /**
     * Uses setShouldLoopAnimation(true) and a faster spinning drawable; the tester must see the
     * animation repeat rather than stop after one pass.
     */
    @ApiTest(apis = [
        "android.agenticon.AgentTaskState#shouldLoopAnimation",
        "android.app.StatusBarManager#setAgentTask"
    ])
    @Interactive
    @Test
    fun testSetAgentTaskState_displaysLoopingAnimatedIcon() {
        Step.execute(EnableSettingStep::class.java)

        assertThat(Step.execute(GetSettingValueStep::class.java)).isTrue()

        val icon = Icon.createWithResource(context, R.drawable.ic_test_spinning_fast)
        val state = AgentTaskState.Builder(icon, "Looping Animated Icon State")
            .setShouldLoopAnimation(true)
            .build()
        // Confirms the builder stored the flag before the request is sent, so a failure here
        // points at AgentTaskState rather than at the status bar.
        assertThat(state.shouldLoopAnimation()).isTrue()

        val request = AgentTaskUpdate.Builder().setAgentTaskState(state).build()

        val (latch, receiver) = AgentTaskReceiver.createLatchAndReceiver()
        statusBarManager.setAgentTask(request, executor, receiver)

        val passed = Step.execute(VerifyAnimatedIconLoopsStep::class.java)
        assertTrue("Tester verified that the animated icon is continuously looping",
            passed)

        latch.await(LATCH_TIMEOUT_MILLIS, TimeUnit.MILLISECONDS)

        assertThat(receiver.getResult()!!.isStateChanged()).isTrue()
        assertThat(receiver.getResult()!!.isEventShown()).isFalse()
        assertThat(receiver.getError()).isNull()
    }

    /**
     * Sends two states about one second apart: an animated one, then a static one with
     * shouldInterruptPreviousAnimation false; the tester must see the first animation finish
     * before the static icon replaces it.
     */
    @ApiTest(apis = [
        "android.app.StatusBarManager#setAgentTask",
        "android.agenticon.AgentTaskState.Builder#setShouldInterruptPreviousAnimation",
        "android.agenticon.AgentTaskState#shouldInterruptPreviousAnimation",
        "android.agenticon.AgentTaskOutcome#isStateChanged"
    ])
    @Interactive
    @Test
    fun testSetAgentTaskState_playsAnimationToCompletionBeforeNextState() {
        Step.execute(EnableSettingStep::class.java)

        assertThat(Step.execute(GetSettingValueStep::class.java)).isTrue()

        // Icon 1: Animated Icon with default shouldInterruptPreviousAnimation
        val animatedIcon = Icon.createWithResource(context, R.drawable.ic_test_spinning)
        val state1 = AgentTaskState.Builder(animatedIcon, "Animated Icon State 1")
            .build()
        val request1 = AgentTaskUpdate.Builder().setAgentTaskState(state1).build()

        // Icon 2: Static Icon with shouldInterruptPreviousAnimation explicitly set to false
        val staticIcon = Icon.createWithResource(context, R.drawable.ic_agent_task_play_white)
        val state2 = AgentTaskState.Builder(staticIcon, "Static Icon State 2")
            .setShouldInterruptPreviousAnimation(false)
            .build()
        // Confirms the false value survives build() before the visual check relies on it.
        assertFalse(state2.shouldInterruptPreviousAnimation())
        val request2 = AgentTaskUpdate.Builder().setAgentTaskState(state2).build()

        // Each request gets its own latch and receiver, so the two outcomes can be checked
        // independently.
        val (latch1, receiver1) = AgentTaskReceiver.createLatchAndReceiver()
        val (latch2, receiver2) = AgentTaskReceiver.createLatchAndReceiver()

        // Confirm tester is ready to observe
        Step.execute(ConfirmReadyToObserveStateStep::class.java)

        // Sent only after the tester confirms readiness, so the start of the first animation is
        // not missed.
        statusBarManager.setAgentTask(request1, executor, receiver1)

        // Short sleep to let animation initiate before applying the second state
        val latch1000_ms = CountDownLatch(1)
        // Nothing ever counts this latch down, so await always waits the full 1000 ms and works as
        // a timed pause.
        latch1000_ms.await(1000, TimeUnit.MILLISECONDS)

        // The second update lands while the first animation is expected to still be running, which
        // is what makes the interrupt flag matter.
        statusBarManager.setAgentTask(request2, executor, receiver2)

        // Verify animation played to completion and then showed second state
        val passed = Step.execute(VerifyAnimationCompletesBeforeNextStep::class.java)
        assertTrue("Tester verified that the first animation played to completion before switching to the second icon",
            passed)

        // The waits run one after the other, so in the worst case the test blocks for twice
        // LATCH_TIMEOUT_MILLIS, 20 seconds.
        latch1.await(LATCH_TIMEOUT_MILLIS, TimeUnit.MILLISECONDS)
        latch2.await(LATCH_TIMEOUT_MILLIS, TimeUnit.MILLISECONDS)

        // Both outcomes must report a state change, even though the second state is shown only
        // after the first animation ends.
        assertThat(receiver1.getResult()!!.isStateChanged()).isTrue()
        assertThat(receiver2.getResult()!!.isStateChanged()).isTrue()
        assertThat(receiver1.getError()).isNull()
        assertThat(receiver2.getError()).isNull()
    }

    /**
     * Mirror of the previous test with shouldInterruptPreviousAnimation set to true; the tester
     * must see the static icon cut the first animation short, and both requests must still report
     * a state change.
     */
    @ApiTest(apis = [
        "android.app.StatusBarManager#setAgentTask",
        "android.agenticon.AgentTaskState.Builder#setShouldInterruptPreviousAnimation",
        "android.agenticon.AgentTaskState#shouldInterruptPreviousAnimation",
        "android.agenticon.AgentTaskOutcome#isStateChanged"
    ])
    @Interactive
    @Test
    fun testSetAgentTaskState_shouldInterruptPreviousAnimation_interruptsAnimation() {
        Step.execute(EnableSettingStep::class.java)

        assertThat(Step.execute(GetSettingValueStep::class.java)).isTrue()

        // Icon 1: Animated Icon
        val animatedIcon = Icon.createWithResource(context, R.drawable.ic_test_spinning)
        val state1 = AgentTaskState.Builder(animatedIcon, "Animated Icon State 1")
            .build()
        val request1 = AgentTaskUpdate.Builder().setAgentTaskState(state1).build()

        // Icon 2: Static Icon with shouldInterruptPreviousAnimation explicitly set to true
        val staticIcon = Icon.createWithResource(context, R.drawable.ic_agent_task_play_white)
        val state2 = AgentTaskState.Builder(staticIcon, "Static Icon State 2")
            .setShouldInterruptPreviousAnimation(true)
            .build()
        assertTrue(state2.shouldInterruptPreviousAnimation())
        val request2 = AgentTaskUpdate.Builder().setAgentTaskState(state2).build()

        val (latch1, receiver1) = AgentTaskReceiver.createLatchAndReceiver()
        val (latch2, receiver2) = AgentTaskReceiver.createLatchAndReceiver()

        // Confirm tester is ready to observe
        Step.execute(ConfirmReadyToObserveStateStep::class.java)

        statusBarManager.setAgentTask(request1, executor, receiver1)

        // Short sleep to let animation initiate before applying the second state
        val latch1000_ms = CountDownLatch(1)
        latch1000_ms.await(1000, TimeUnit.MILLISECONDS)

        // Same one-second gap as the completion test, so the two tests differ only in the
        // interrupt flag of the second state.
        statusBarManager.setAgentTask(request2, executor, receiver2)

        // Verify animation was interrupted and then second state showed
        val passed = Step.execute(VerifyAnimationInterruptedStep::class.java)
        assertTrue("Tester verified that the first animation was interrupted when the second icon appeared",
            passed)

        latch1.await(LATCH_TIMEOUT_MILLIS, TimeUnit.MILLISECONDS)
        latch2.await(LATCH_TIMEOUT_MILLIS, TimeUnit.MILLISECONDS)

        assertThat(receiver1.getResult()!!.isStateChanged()).isTrue()
        assertThat(receiver2.getResult()!!.isStateChanged()).isTrue()
        assertThat(receiver1.getError()).isNull()
        assertThat(receiver2.getError()).isNull()
    }

    /**
     * A null update after a real state must put the default icon back; the reset is itself
     * reported as a state change with no event.
     */
    @ApiTest(apis = [
        "android.app.StatusBarManager#setAgentTask",
        "android.agenticon.AgentTaskOutcome#isStateChanged",
        "android.agenticon.AgentTaskOutcome#isEventShown"
    ])
    @Interactive
    @Test
    fun testSetAgentTaskState_nullRequest_resetsToDefault() {
        Step.execute(EnableSettingStep::class.java)

        assertThat(Step.execute(GetSettingValueStep::class.java)).isTrue()

        // 1. First call with a non-null state
        val icon = Icon.createWithResource(context, R.drawable.ic_test_spinning)
        val state = AgentTaskState.Builder(icon, "Animated Icon State").build()
        val request = AgentTaskUpdate.Builder().setAgentTaskState(state).build()

        val (latch1, receiver1) = AgentTaskReceiver.createLatchAndReceiver()
        statusBarManager.setAgentTask(request, executor, receiver1)

        // Verify animated icon is visible
        val passedAnimated = Step.execute(VerifyAnimatedIconStep::class.java)
        assertTrue("Tester verified that the animated icon is spinning", passedAnimated)

        // The first outcome is fully checked before the null request is sent, so a failure can be
        // traced to one call or the other.
        latch1.await(LATCH_TIMEOUT_MILLIS, TimeUnit.MILLISECONDS)

        assertThat(receiver1.getResult()!!.isStateChanged()).isTrue()
        assertThat(receiver1.getResult()!!.isEventShown()).isFalse()
        assertThat(receiver1.getError()).isNull()

        // 2. Second call with a null state
        val (latch2, receiver2) = AgentTaskReceiver.createLatchAndReceiver()
        // Passing null instead of an AgentTaskUpdate is the reset path; a fresh receiver keeps its
        // outcome apart from the first one.
        statusBarManager.setAgentTask(null, executor, receiver2)

        // Verify the default icon is visible
        val iconVisibleAfterNull = Step.execute(VerifyIconVisibleStep::class.java)
        assertTrue("Tester verified that the icon is visible", iconVisibleAfterNull)

        latch2.await(LATCH_TIMEOUT_MILLIS, TimeUnit.MILLISECONDS)

        assertThat(receiver2.getResult()!!.isStateChanged()).isTrue()
        assertThat(receiver2.getResult()!!.isEventShown()).isFalse()
        assertThat(receiver2.getError()).isNull()
    }

    /**
     * Sends a state and an event in one update; the tester must see the icon and the event text in
     * sequence, and this is the only test where isEventShown must be true.
     */
    @ApiTest(apis = [
        "android.app.StatusBarManager#setAgentTask",
        "android.agenticon.AgentTaskOutcome#isStateChanged",
        "android.agenticon.AgentTaskOutcome#isEventShown"
    ])
    @Interactive
    @Test
    fun testSetAgentTaskStateAndEvent_displaysBoth() {
        Step.execute(EnableSettingStep::class.java)

        assertThat(Step.execute(GetSettingValueStep::class.java)).isTrue()

        val icon = Icon.createWithResource(context, R.drawable.ic_test_icon)
        val state = AgentTaskState.Builder(icon, "State Description").build()
        // The event carries only text and travels in the same update as the state.
        val event = AgentTaskEvent.Builder("Event Text").build()
        val request = AgentTaskUpdate.Builder()
            .setAgentTaskState(state)
            .setAgentTaskEvent(event)
            .build()

        val (latch, receiver) = AgentTaskReceiver.createLatchAndReceiver()
        statusBarManager.setAgentTask(request, executor, receiver)

        // Verify both icon and text are shown in a sequence
        val passed = Step.execute(VerifyIconAndTextVisibleStep::class.java)
        assertTrue("Tester verified that both icon and text are visible in sequence", passed)

        latch.await(LATCH_TIMEOUT_MILLIS, TimeUnit.MILLISECONDS)

        assertThat(receiver.getResult()!!.isStateChanged()).isTrue()
        assertThat(receiver.getResult()!!.isEventShown()).isTrue()
        assertThat(receiver.getError()).isNull()
    }

    /**
     * Resets to the default icon, asks for its screen bounds on the default display, and opens
     * AgentScreenLocationActivity with those bounds; the tester then confirms that a box surrounds
     * the icon.
     */
    @ApiTest(apis = [
        "android.app.StatusBarManager#setAgentTask",
        "android.app.StatusBarManager#getAgentStateScreenLocation"
    ])
    @Interactive
    @Test
    fun testSetAgentTaskState_getAgentStateScreenLocation_boxSurroundsIcon() {
        Step.execute(EnableSettingStep::class.java)

        assertThat(Step.execute(GetSettingValueStep::class.java)).isTrue()

        // First reset to the default icon
        statusBarManager.setAgentTask(null, executor, emptyReceiver)
        // The reset's outcome is not awaited; the tester's confirmation that the icon is visible
        // is what gates the location query.
        val iconVisible = Step.execute(VerifyIconVisibleStep::class.java)
        assertTrue("Tester verified that the icon is visible", iconVisible)

        val displayId = Display.DEFAULT_DISPLAY

        // The non-null check is the only automatic assertion on the bounds; their position is
        // judged by the tester.
        val bounds = statusBarManager.getAgentStateScreenLocation(displayId)
        assertThat(bounds).isNotNull()

        // setLaunchDisplayId pins the activity to the same display the bounds were requested for.
        val options = ActivityOptions.makeBasic().setLaunchDisplayId(displayId)
        val intent = Intent(context, AgentScreenLocationActivity::class.java).apply {
            // Needed because the activity is started from a context that is not an activity.
            flags = Intent.FLAG_ACTIVITY_NEW_TASK
            // The bounds are passed under the key the activity reads them from.
            putExtra(AgentScreenLocationActivity.EXTRA_BOUNDS, bounds)
        }

        // Launch the activity on the default display
        TestApis.activities().startActivity(intent, options.toBundle())

        // The finally block runs whether or not the tester passes the step, so the activity is
        // closed, the icon reset and the home screen restored before the next test.
        try {
            val boxVisible = Step.execute(VerifyBoxSurroundsIconStep::class.java)
            assertTrue("Tester verified that the box surrounds the agent icon", boxVisible)
        } finally {
            // Finish the activity so other tests can run cleanly
            AgentScreenLocationActivity.instance?.finish()
            // The activity instance is reached with ?., so cleanup continues even when it is null;
            // this reset, like the first, uses the ignoring receiver and is not awaited.
            statusBarManager.setAgentTask(null, executor, emptyReceiver)
            TestApis.ui().goHome()
        }
    }

    /**
     * Turns the setting off through Settings, then sends a normal state update; the icon must not
     * appear in the status bar or shade, and the call must end in an error with no result. The
     * setting is left off, which is why the other tests enable it themselves.
     */
    @ApiTest(apis = [
        "android.app.StatusBarManager#setAgentTask"
    ])
    @Interactive
    @Test
    fun testSetAgentTaskState_settingDisabled_iconNotVisibleInStatusBarAndShade() {
        Step.execute(GoToSettingsAndToggleOffStep::class.java)

        // Verify setting is disabled
        assertThat(Step.execute(GetSettingValueStep::class.java)).isFalse()

        val icon = Icon.createWithResource(context, R.drawable.ic_test_icon)
        val state = AgentTaskState.Builder(icon, "Test State Description").build()
        val request = AgentTaskUpdate.Builder().setAgentTaskState(state).build()

        // The true argument appears only where a request is expected to fail, here and in the
        // cross-user test.
        val (latch, receiver) = AgentTaskReceiver.createLatchAndReceiver(true)
        statusBarManager.setAgentTask(request, executor, receiver)

        // Verify icon is NOT present
        val isIconVisible = Step.execute(VerifySettingDisabledStep::class.java)
        assertFalse("Tester verified that the icon is NOT visible in Status Bar and Shade when setting is disabled",
            isIconVisible)

        latch.await(LATCH_TIMEOUT_MILLIS, TimeUnit.MILLISECONDS)

        // A rejected request is expected to reach the receiver as an error, leaving the result
        // unset.
        assertThat(receiver.getResult()).isNull()
        assertThat(receiver.getError()).isNotNull()
    }

    /**
     * Needs a second user with this package installed, plus cross-user and role-management
     * permissions for the user context and role assignment below; setAgentTask sent through that
     * user's manager must end in an error.
     */
    @EnsureHasAdditionalUser(installInstrumentedApp = OptionalBoolean.TRUE)
    @EnsureHasPermission(
        "android.permission.INTERACT_ACROSS_USERS_FULL",
        "android.permission.MANAGE_ROLE_HOLDERS",
        "android.permission.INTERACT_ACROSS_USERS"
    )
    @ApiTest(apis = [
        "android.app.StatusBarManager#setAgentTask"
    ])
    @Interactive
    @Test
    fun testRequestMadeForNotCurrentUser_error() {
        Step.execute(EnableSettingStep::class.java)

        assertThat(Step.execute(GetSettingValueStep::class.java)).isTrue()

        val secondaryUser = deviceState.additionalUser()
        // Skips instead of failing when the provided additional user is the instrumented user,
        // since the test needs two distinct users.
        Assume.assumeTrue("Test requires an additional user different from the primary user.",
            secondaryUser != TestApis.users().instrumented())

        // Get a StatusBarManager for the second user without switching the active user context
        val secondaryUserContext = context.createContextAsUser(secondaryUser.userHandle(), 0)
        val userHandle = secondaryUser.userHandle()
        // The assistant role is granted to this package for the secondary user before that user's
        // manager is obtained and the request is sent.
        setSecondaryUserAsAssistantRole(userHandle)
        // System services from this context act for the secondary user, while the current user
        // stays the instrumented one.
        val secondaryUserSBM = secondaryUserContext.getSystemService(StatusBarManager::class.java)

        val icon = Icon.createWithResource(context, R.drawable.ic_test_icon)
        val state = AgentTaskState.Builder(icon, "Test State Description").build()
        val request = AgentTaskUpdate.Builder().setAgentTaskState(state).build()

        val (latch, receiver) = AgentTaskReceiver.createLatchAndReceiver(true)
        // The outcome still comes back on the instrumented context's main executor; only the error
        // is asserted, and the result is not checked.
        secondaryUserSBM.setAgentTask(request, executor, receiver)

        latch.await(LATCH_TIMEOUT_MILLIS, TimeUnit.MILLISECONDS)

        assertThat(receiver.getError()).isNotNull()
    }

    /**
     * Makes this package the assistant role holder for the given user and waits for the
     * role manager to report back.
     */
    @Throws(InterruptedException::class)
    private fun setSecondaryUserAsAssistantRole(userHandle: UserHandle) {
        // Released by the role manager callback, so the method returns only after the role request
        // completes or the timeout passes.
        val latch = CountDownLatch(1)
        val roleManager = context.getSystemService(RoleManager::class.java)
        // Flags 0 requests no extra options; the callback's success value is ignored, so a refused
        // assignment still releases the latch.
        roleManager.addRoleHolderAsUser(RoleManager.ROLE_ASSISTANT,
            context.packageName, 0, userHandle, executor) { latch.countDown() }
        // The return value is ignored, so after LATCH_TIMEOUT_MILLIS the test continues even if no
        // answer came.
        latch.await(LATCH_TIMEOUT_MILLIS, TimeUnit.MILLISECONDS)
    }
}
