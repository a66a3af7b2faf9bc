/*
 * Interactive tests that post agent task updates to the status bar and ask a human tester, through
 * Step classes, to confirm what appears and what a tap opens. Each test turns the setting on with
 * EnableSettingStep and confirms it with GetSettingValueStep. It then builds an AgentTaskEvent
 * (text) or an AgentTaskState (icon plus text), with or without a PendingIntent click action. The
 * update is wrapped in an AgentTaskUpdate and sent with setAgentTask. Whatever reaches the outcome
 * receiver is ignored, so pass or fail rests only on the booleans the tester's steps return.
 */
package android.agenticon.cts.interactive

import android.agenticon.AgentTaskEvent
import android.agenticon.AgentTaskOutcome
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
import com.android.interactive.Step
import com.android.interactive.annotations.Interactive
import com.android.interactive.steps.agenticon.ClickOnIconStep
import com.android.interactive.steps.agenticon.EnableSettingStep
import com.android.interactive.steps.agenticon.GetSettingValueStep
import com.android.interactive.steps.agenticon.VerifyAliasActivityAfterIconClickStep
import com.android.interactive.steps.agenticon.VerifyAliasActivityOpenedStep
import com.android.interactive.steps.agenticon.VerifyAnimatedIconStep
import com.android.interactive.steps.agenticon.VerifyBoxSurroundsEventAfterClickStep
import com.android.interactive.steps.agenticon.VerifyBoxSurroundsIconAfterClickStep
import com.android.interactive.steps.agenticon.VerifyDefaultEventTextVisibleAndClickStep
import com.android.interactive.steps.agenticon.VerifyEventTextVisibleAndClickStep
import com.android.interactive.steps.agenticon.VerifyExampleActivityAfterIconClickStep
import com.android.interactive.steps.agenticon.VerifyIconVisibleStep
import com.android.interactive.steps.agenticon.VerifyNoAppOpenOnClick
import com.android.interactive.steps.agenticon.VerifySettingsOpenedStep
import com.android.interactive.steps.agenticon.eventicons.ConfirmReadyToObserveEventStep
import com.google.common.truth.Truth.assertThat

import java.util.concurrent.Executor

import org.junit.Assert.assertTrue
import org.junit.Assume
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

/**
 * Interactive tests for clickable Agent Tasks (AgentTaskEvent/AgentTaskState) click actions.
 *
 * <p>Uses interactive test library to check that status bar icon behaves correctly.
 */
@RequiresFlagsEnabled("android.app.status_bar_agent_icon")
@RunWith(AndroidJUnit4::class)
class AgentTaskClickableInteractiveTest {

  /**
   * Skips every test when the flag named in the class annotation is off on the device.
   */
  @get:Rule val checkFlagsRule: CheckFlagsRule = DeviceFlagsValueProvider.createCheckFlagsRule()

  private val context: Context = TestApis.context().instrumentationContext()
  private val statusBarManager: StatusBarManager =
    context.getSystemService(StatusBarManager::class.java)
  /**
   * Passed to every setAgentTask call along with emptyReceiver.
   */
  private val executor: Executor = context.mainExecutor

  /**
   * Drops both the result and the error of setAgentTask, so a rejected request shows up only in
   * what the tester sees on screen.
   */
  private val emptyReceiver =
    object : OutcomeReceiver<AgentTaskOutcome, Throwable> {
      override fun onResult(result: AgentTaskOutcome) {}

      override fun onError(error: Throwable) {}
    }

  @Before
  fun setUp() {
    // assumeTrue marks the test as skipped rather than failed when the device lacks the feature or
    // click launching.
    Assume.assumeTrue(
      "Agent Task Feature not supported on this device",
      statusBarManager.isAgentTaskFeatureSupported,
    )
    Assume.assumeTrue(
      "Agent task feature not clickable",
      statusBarManager.isAgentTaskLaunchSupported,
    )
    // Starting every test from the home screen gives the tester the same status bar view each
    // time.
    TestApis.ui().goHome()
  }

  @Interactive
  @ApiTest(
    apis =
      [
        "android.app.StatusBarManager#setAgentTask",
        "android.app.StatusBarManager#isAgentTaskLaunchSupported",
      ]
  )
  @Test
  fun testSetAgentTaskEvent_displaysText_opensSettingsOnClick() {
    // The setting step runs before any update is posted, and the assertion stops the test if the
    // tester reports the setting is still off.
    Step.execute(EnableSettingStep::class.java)
    assertThat(Step.execute(GetSettingValueStep::class.java)).isTrue()

    // Go back to home screen after enabling the setting
    TestApis.ui().goHome()

    // Create an intent to open settings and wrap it in a PendingIntent
    val openSettingsIntent =
      Intent(Settings.ACTION_SETTINGS).apply {
        // The activity is started from the status bar rather than from an activity, so it needs
        // its own task.
        flags = Intent.FLAG_ACTIVITY_NEW_TASK
      }
    // With request code 0 and FLAG_UPDATE_CURRENT, a later getActivity for an equal intent reuses
    // this PendingIntent and replaces its extras; FLAG_IMMUTABLE stops the sender from filling in
    // the intent.
    val settingsPendingIntent =
      PendingIntent.getActivity(
        context,
        0,
        openSettingsIntent,
        PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
      )

    val eventText = "Tap to open Settings"
    // The click action is what the tester's tap on the event text should fire.
    val taskEvent =
      AgentTaskEvent.Builder(eventText).setClickAction(settingsPendingIntent).build()
    val taskUpdate = AgentTaskUpdate.Builder().setAgentTaskEvent(taskEvent).build()

    // Posting the event makes its text appear in the status bar for the tester to find and tap.
    statusBarManager.setAgentTask(taskUpdate, executor, emptyReceiver)

    // Verify event is visible and its text is correct
    val textVisible = Step.execute(VerifyEventTextVisibleAndClickStep::class.java)
    assertTrue("Tester verified that the event text is visible", textVisible)

    val settingsOpened = Step.execute(VerifySettingsOpenedStep::class.java)
    assertTrue("Tester verified clicking the event opened Settings", settingsOpened)
  }

  @Interactive
  @ApiTest(
    apis =
      [
        "android.app.StatusBarManager#setAgentTask",
        "android.app.StatusBarManager#isAgentTaskLaunchSupported",
      ]
  )
  @Test
  fun testSetAgentTaskEvent_clickable_nullPendingIntent_opensDefault() {
    Step.execute(EnableSettingStep::class.java)
    assertThat(Step.execute(GetSettingValueStep::class.java)).isTrue()

    // Go back to home screen after enabling the setting
    TestApis.ui().goHome()

    // Build an event without a click action
    val eventText = "Tap to open default"
    // Because there is no click action, the test expects the tap to open the Alias activity
    // instead of a supplied target.
    val taskEvent = AgentTaskEvent.Builder(eventText).build() // no pending intent
    val taskUpdate = AgentTaskUpdate.Builder().setAgentTaskEvent(taskEvent).build()

    statusBarManager.setAgentTask(taskUpdate, executor, emptyReceiver)

    // Verify the event text is visible
    val textVisible = Step.execute(VerifyDefaultEventTextVisibleAndClickStep::class.java)
    assertTrue("Tester verified that the event text is visible", textVisible)

    // This only passes if the tap on the event text from the previous step reached the default
    // target.
    val defaultOpened = Step.execute(VerifyAliasActivityOpenedStep::class.java)
    assertTrue("Tester verified clicking the event opened Alias activity", defaultOpened)
  }

  @Interactive
  @ApiTest(
    apis =
      [
        "android.app.StatusBarManager#setAgentTask",
        "android.app.StatusBarManager#isAgentTaskLaunchSupported",
      ]
  )
  @Test
  fun testSetAgentTaskState_opensExampleActivityOnClick() {
    Step.execute(EnableSettingStep::class.java)
    assertThat(Step.execute(GetSettingValueStep::class.java)).isTrue()

    // Create an intent to open the example activity and wrap it in a PendingIntent
    val openActivityIntent =
      Intent(context, ExampleActivity::class.java).apply { flags = Intent.FLAG_ACTIVITY_NEW_TASK }
    val activityPendingIntent =
      PendingIntent.getActivity(
        context,
        0,
        openActivityIntent,
        PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
      )

    // The same spinning drawable is used by every state test, and some steps also check that it
    // animates.
    val iconDrawable = Icon.createWithResource(context, R.drawable.ic_test_spinning)
    val taskState =
      AgentTaskState.Builder(iconDrawable, "Tap to open Example Activity")
        .setClickAction(activityPendingIntent)
        .build()
    val taskUpdate = AgentTaskUpdate.Builder().setAgentTaskState(taskState).build()

    // The state's icon, not event text, is the element the tester taps here.
    statusBarManager.setAgentTask(taskUpdate, executor, emptyReceiver)

    // Verify icon is visible
    val iconVisible = Step.execute(VerifyIconVisibleStep::class.java)
    assertTrue("Tester verified that the icon is visible", iconVisible)

    // Verify the correct activity opened
    val activityOpened = Step.execute(VerifyExampleActivityAfterIconClickStep::class.java)
    assertTrue("Tester verified clicking icon opened ExampleActivity", activityOpened)
  }

  @Interactive
  @ApiTest(
    apis =
      [
        "android.app.StatusBarManager#setAgentTask",
        "android.app.StatusBarManager#isAgentTaskLaunchSupported",
      ]
  )
  @Test
  fun testSetAgentTaskState_nullPendingIntent_noActivityOpenOnClick() {
    Step.execute(EnableSettingStep::class.java)
    assertThat(Step.execute(GetSettingValueStep::class.java)).isTrue()

    val iconDrawable = Icon.createWithResource(context, R.drawable.ic_test_spinning)
    // No click action here; unlike the event case, a tap on the icon is expected to open nothing.
    val taskState =
      AgentTaskState.Builder(iconDrawable, "Tap to open Default Activity").build()
    val taskUpdate = AgentTaskUpdate.Builder().setAgentTaskState(taskState).build()

    statusBarManager.setAgentTask(taskUpdate, executor, emptyReceiver)

    // Verify state is visible and is animated
    val iconVisible = Step.execute(VerifyAnimatedIconStep::class.java)
    assertTrue("Tester verified that the icon is visible", iconVisible)

    // The tap is a separate step, so the next step only has to confirm that nothing opened.
    Step.execute(ClickOnIconStep::class.java)

    val noAppOpened = Step.execute(VerifyNoAppOpenOnClick::class.java)
    assertTrue("Tester verified that no app was opened", noAppOpened)
  }

  @Interactive
  @ApiTest(apis = ["android.app.StatusBarManager#setAgentTask"])
  @Test
  fun testSetAgentTaskState_nullRequest_resetsToDefault() {
    Step.execute(EnableSettingStep::class.java)
    assertThat(Step.execute(GetSettingValueStep::class.java)).isTrue()

    val openActivityIntent =
      Intent(context, ExampleActivity::class.java)

    val activityPendingIntent = PendingIntent.getActivity(context, 0, openActivityIntent, PendingIntent.FLAG_IMMUTABLE)

    // 1. Set a state with an action
    val iconDrawable = Icon.createWithResource(context, R.drawable.ic_test_spinning)
    val taskStateWithIntent =
      AgentTaskState.Builder(iconDrawable, "Animated Icon State")
        .setClickAction(activityPendingIntent)
        .build()
    val updateWithIntent = AgentTaskUpdate.Builder().setAgentTaskState(taskStateWithIntent).build()
    // This first update installs a click action, so the null update that follows has something to
    // clear.
    statusBarManager.setAgentTask(updateWithIntent, executor, emptyReceiver)

    val animatedIconVisible = Step.execute(VerifyAnimatedIconStep::class.java)
    assertTrue("Tester verified that the animated icon is spinning", animatedIconVisible)

    // 2. Set to null
    statusBarManager.setAgentTask(null, executor, emptyReceiver)

    // 3. Verify it's the default again and the old intent is gone
    val iconVisible = Step.execute(VerifyIconVisibleStep::class.java)
    // After the null update the icon is expected to be shown again, and the next step's tap should
    // reach the Alias activity instead of ExampleActivity, which shows that the earlier click
    // action was dropped.
    assertTrue("Tester verified that the icon is visible", iconVisible)

    // 4. Verify the default action opens Alias Activity
    val defaultActionPerformed =
      Step.execute(VerifyAliasActivityAfterIconClickStep::class.java)
    assertTrue("Tester verified clicking icon opened ExampleActivity", defaultActionPerformed)
  }

  @Interactive
  @ApiTest(apis = ["android.app.StatusBarManager#setAgentTask"])
  @Test
  fun testSetAgentTaskState_getsScreenBoundsOnClick() {
    Step.execute(EnableSettingStep::class.java)
    assertThat(Step.execute(GetSettingValueStep::class.java)).isTrue()

    // Create an intent to open the bounds activity and wrap it in a PendingIntent
    val openActivityIntent =
      Intent(context, AgentScreenLocationActivity::class.java).apply { flags = Intent.FLAG_ACTIVITY_NEW_TASK }
    // getActivity also accepts Intent.fillIn flags. FILL_IN_SOURCE_BOUNDS lets the sender add the
    // tapped element's screen bounds to the launch Intent, and FLAG_MUTABLE allows that fill-in.
    // AgentScreenLocationActivity then draws those bounds.
    val activityPendingIntent =
      PendingIntent.getActivity(
        context,
        0,
        openActivityIntent,
        PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE or Intent.FILL_IN_SOURCE_BOUNDS,
      )

    val iconDrawable = Icon.createWithResource(context, R.drawable.ic_test_spinning)
    val taskState =
      AgentTaskState.Builder(iconDrawable, "Tap to open Bounds activity")
        .setClickAction(activityPendingIntent)
        .build()
    // Same state shape as the other icon tests; only the click target differs.
    val taskUpdate = AgentTaskUpdate.Builder().setAgentTaskState(taskState).build()

    statusBarManager.setAgentTask(taskUpdate, executor, emptyReceiver)

    // Verify icon is visible
    val iconVisible = Step.execute(VerifyIconVisibleStep::class.java)
    assertTrue("Tester verified that the icon is visible", iconVisible)

    // Verify the correct activity opened
    val activityOpened = Step.execute(VerifyBoxSurroundsIconAfterClickStep::class.java)
    assertTrue("Tester verified clicking icon opened new activity that shows the bounds", activityOpened)
  }


  @Interactive
  @ApiTest(apis = ["android.app.StatusBarManager#setAgentTask"])
  @Test
  fun testSetAgentTaskEvent_getsScreenBoundsOnClick() {
    // Unlike the state tests, the event tests go home again after the setting is changed, before
    // posting the update.
    Step.execute(EnableSettingStep::class.java)
    assertThat(Step.execute(GetSettingValueStep::class.java)).isTrue()

    // Go back to the home screen after enabling the setting
    TestApis.ui().goHome()

    // Create an intent to open the bounds activity and wrap it in a PendingIntent
    val openActivityIntent =
      Intent(context, AgentScreenLocationActivity::class.java).apply { flags = Intent.FLAG_ACTIVITY_NEW_TASK }
    val activityPendingIntent =
      PendingIntent.getActivity(
        context,
        0,
        openActivityIntent,
        PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE or Intent.FILL_IN_SOURCE_BOUNDS,
      )

    // Confirm with the tester that the device is ready to observe the status bar icon
    Step.execute(ConfirmReadyToObserveEventStep::class.java)

    // Build the task event
    val eventText = "Tap to open"
    // Uses the same bounds-filling PendingIntent as the state test, so this time the box should
    // frame the event text.
    val taskEvent =
      AgentTaskEvent.Builder(eventText).setClickAction(activityPendingIntent).build()
    val taskUpdate = AgentTaskUpdate.Builder().setAgentTaskEvent(taskEvent).build()

    // Set the task and verify it opens the bounds activity
    statusBarManager.setAgentTask(taskUpdate, executor, emptyReceiver)
    // Asking for readiness before setAgentTask means the tester is already watching the status bar
    // when the event is posted. This single step then covers the tap and the check that the box
    // surrounds the event.
    val activityOpened = Step.execute(VerifyBoxSurroundsEventAfterClickStep::class.java)
    assertTrue("Tester verified clicking event opened new activity that shows the bounds", activityOpened)
  }
}
