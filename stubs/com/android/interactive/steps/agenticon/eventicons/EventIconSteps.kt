/*
 * Stand-in for the interactive test library's event-icon steps. The tester is a stand-in too:
 * each step answers from the event that the stand-in device (AgentTaskDevice) shows.
 */
package com.android.interactive.steps.agenticon.eventicons

import android.agenticon.cts.interactive.AgentTaskDevice
import android.graphics.drawable.AnimationDrawable
import com.android.interactive.Step

private val shownEvent get() = AgentTaskDevice.get().run { if (eventBounds() != null) event else null }

/** The shown event has its background, one leading and three trailing icons loaded. */
private fun allIconsShown() = shownEvent?.run {
    background != null && leadingIcons.size == 1 && trailingIcons.size == 3 &&
        (leadingIcons + trailingIcons).all { it != null }
} ?: false

class ConfirmReadyToObserveEventStep : Step<Boolean>() {
    override fun interact() = true
}

class VerifyAllIconsAndTextStep : Step<Boolean>() {
    override fun interact() = allIconsShown() && !shownEvent?.event?.text.isNullOrEmpty()
}

class VerifyAllIconsNoTextStep : Step<Boolean>() {
    override fun interact() = allIconsShown() && shownEvent?.event?.text.isNullOrEmpty()
}

class VerifyAnimatedRainbowBackgroundStep : Step<Boolean>() {
    override fun interact() = ((shownEvent?.background as? AnimationDrawable)?.numberOfFrames ?: 0) > 1
}
