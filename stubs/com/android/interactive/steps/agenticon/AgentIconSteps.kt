/*
 * Stand-in for the interactive test library's agent-icon steps. The tester is a stand-in too:
 * each step acts on, or answers from, the stand-in device (AgentTaskDevice) at the moment it
 * runs, and a step that watches lets device time pass.
 */
package com.android.interactive.steps.agenticon

import android.agenticon.cts.interactive.AgentTaskDevice
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Rect
import android.os.Looper
import android.provider.Settings
import androidx.test.platform.app.InstrumentationRegistry
import com.android.interactive.Step
import java.time.Duration
import org.robolectric.Shadows.shadowOf

/**
 * Each step reads or changes the shared AgentTaskDevice when interact runs, rather than asking a
 * person. Steps that watch advance the Robolectric main looper's clock. Box checks draw the
 * on-screen activity's window into a bitmap and sample its red pixels.
 */
private val device get() = AgentTaskDevice.get()

private const val PACKAGE = "android.agenticon.cts.interactive"

/** Lets device time pass, running what falls due on the main looper. */
private fun watch(millis: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

private fun iconVisible() = device.iconBounds() != null

private fun eventTextVisible() = device.eventBounds() != null && !device.event?.event?.text.isNullOrEmpty()

private fun opened(activityName: String) = device.activity?.componentName?.className == "$PACKAGE.$activityName"

/** Watches until no state waits, then tells how the animation before the last shown state ended. */
private fun endBeforeLastShownState(): String? {
    repeat(100) { if (device.hasWaitingState()) watch(100) }
    val history = device.history()
    val shown = history.indexOfLast { it.first == "shown" }
    return history.getOrNull(shown - 1)?.takeIf { it.second !== history[shown].second }?.first
}

/** Looks at what the activity on the screen draws: a red box whose edges run along [bounds]. */
private fun drawsBoxAround(bounds: Rect?): Boolean {
    val view = device.activity?.window?.decorView ?: return false
    if (bounds == null) return false
    var seen = false
    InstrumentationRegistry.getInstrumentation().runOnMainSync {
        if (view.width == 0 || view.height == 0) return@runOnMainSync
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        val origin = IntArray(2).also(view::getLocationOnScreen)
        fun red(x: Int, y: Int) =
            runCatching { bitmap.getPixel(x - origin[0], y - origin[1]) == Color.RED }.getOrDefault(false)
        seen = red(bounds.left, bounds.centerY()) && red(bounds.right, bounds.centerY()) &&
            red(bounds.centerX(), bounds.top) && red(bounds.centerX(), bounds.bottom) &&
            !red(bounds.centerX(), bounds.centerY())
    }
    return seen
}

class EnableSettingStep : Step<Unit>() {
    override fun interact() = device.setSettingEnabled(true)
}

class GoToSettingsAndToggleOnStep : Step<Unit>() {
    override fun interact() = device.setSettingEnabled(true)
}

class GoToSettingsAndToggleOffStep : Step<Unit>() {
    override fun interact() = device.setSettingEnabled(false)
}

class GetSettingValueStep : Step<Boolean>() {
    override fun interact() = device.isSettingEnabled()
}

class GetCanSetTaskAgentStep : Step<Boolean>() {
    override fun interact() = device.canSetTaskAgent(InstrumentationRegistry.getInstrumentation().context)
}

/**
 * This answers true at once, without waiting, unlike the interactive library's step, which waits
 * for a human tester to confirm being ready.
 */
class ConfirmReadyToObserveStateStep : Step<Boolean>() {
    override fun interact() = true
}

open class VerifyIconVisibleStep : Step<Boolean>() {
    override fun interact() = iconVisible()
}

class VerifySettingDisabledStep : VerifyIconVisibleStep()

class VerifyIconVisibleAfterWaitStep : Step<Boolean>() {
    override fun interact(): Boolean {
        watch(1000)
        return iconVisible()
    }
}

class VerifyAnimatedIconStep : Step<Boolean>() {
    override fun interact() = iconVisible() && device.isAnimating()
}

class VerifyAnimatedIconLoopsStep : Step<Boolean>() {
    override fun interact(): Boolean {
        watch(device.animationLength() ?: return false)
        return device.isAnimating() && device.history().last() == "restarted" to device.state
    }
}

class VerifyAnimationCompletesBeforeNextStep : Step<Boolean>() {
    override fun interact() = endBeforeLastShownState() == "completed"
}

class VerifyAnimationInterruptedStep : Step<Boolean>() {
    override fun interact() = endBeforeLastShownState() == "interrupted"
}

class VerifyIconAndTextVisibleStep : Step<Boolean>() {
    override fun interact() = iconVisible() && eventTextVisible()
}

class VerifyBoxSurroundsIconStep : Step<Boolean>() {
    override fun interact() = drawsBoxAround(device.iconBounds())
}

class ClickOnIconStep : Step<Unit>() {
    override fun interact() = device.tapIcon()
}

open class VerifyEventTextVisibleAndClickStep : Step<Boolean>() {
    override fun interact(): Boolean {
        val visible = eventTextVisible()
        device.tapEvent()
        return visible
    }
}

class VerifyDefaultEventTextVisibleAndClickStep : VerifyEventTextVisibleAndClickStep()

class VerifySettingsOpenedStep : Step<Boolean>() {
    override fun interact() = device.opened?.action == Settings.ACTION_SETTINGS
}

class VerifyAliasActivityOpenedStep : Step<Boolean>() {
    override fun interact() = opened("AgentTaskAlias")
}

class VerifyNoAppOpenOnClick : Step<Boolean>() {
    override fun interact() = device.opened == null
}

class VerifyExampleActivityAfterIconClickStep : Step<Boolean>() {
    override fun interact(): Boolean {
        device.tapIcon()
        return opened("ExampleActivity")
    }
}

class VerifyAliasActivityAfterIconClickStep : Step<Boolean>() {
    override fun interact(): Boolean {
        device.tapIcon()
        return opened("AgentTaskAlias")
    }
}

class VerifyBoxSurroundsIconAfterClickStep : Step<Boolean>() {
    override fun interact(): Boolean {
        device.tapIcon()
        return drawsBoxAround(device.iconBounds())
    }
}

class VerifyBoxSurroundsEventAfterClickStep : Step<Boolean>() {
    override fun interact(): Boolean {
        device.tapEvent()
        return drawsBoxAround(device.eventBounds())
    }
}
