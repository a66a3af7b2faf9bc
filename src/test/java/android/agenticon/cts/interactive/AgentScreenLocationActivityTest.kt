/*
 * Tests that AgentScreenLocationActivity draws a red box on gray at the intent's bounds less its
 * view's position on screen, taking sourceBounds over the EXTRA_BOUNDS extra and drawing plain
 * gray with neither, and that its static instance follows the newest live activity. Tests move the
 * view with drawnAt and read pixels with hasRedBox.
 */
package android.agenticon.cts.interactive

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Rect
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import com.google.common.truth.Truth.assertThat
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.LooperMode

@RunWith(RobolectricTestRunner::class)
@LooperMode(LooperMode.Mode.PAUSED)
class AgentScreenLocationActivityTest {

    private fun start(intent: Intent) =
        Robolectric.buildActivity(AgentScreenLocationActivity::class.java, intent).setup()

    /** Moves the activity's view to (left, top) on the screen and gives back what it draws. */
    private fun drawnAt(activity: AgentScreenLocationActivity, left: Int, top: Int): Bitmap {
        val content = activity.findViewById<ViewGroup>(android.R.id.content)
        // Padding the content frame pushes its first child, the view read below, to (left, top) on
        // the screen.
        content.setPadding(left, top, 0, 0)
        // With the looper paused the layout pass waits in the queue, so idling runs it; without
        // this the view keeps its old position and size.
        shadowOf(Looper.getMainLooper()).idle()
        val view: View = content.getChildAt(0)
        // Fails early if the view did not land where asked, since every expected box is worked out
        // from that position.
        assertThat(IntArray(2).also(view::getLocationOnScreen)).asList().containsExactly(left, top)
        return Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
            .also { view.draw(Canvas(it)) }
    }

    /** Whether the bitmap has a red box whose edges run along the rect. */
    private fun Bitmap.hasRedBox(box: Rect) =
        listOf(
            getPixel(box.left, box.centerY()),
            getPixel(box.right, box.centerY()),
            getPixel(box.centerX(), box.top),
            getPixel(box.centerX(), box.bottom),
        ).all { it == Color.RED } && getPixel(box.centerX(), box.centerY()) == Color.GRAY

    @Test
    fun sourceBounds_drawBoxLessTheViewsScreenPosition_andWinOverTheExtra() {
        val intent = Intent().apply {
            sourceBounds = Rect(40, 150, 120, 200)
            putExtra(AgentScreenLocationActivity.EXTRA_BOUNDS, Rect(150, 300, 250, 400))
        }
        // Source bounds (40, 150, 120, 200) less the view's (0, 100) give the box (40, 50, 120,
        // 100); the next two checks show that neither the unshifted source bounds nor the shifted
        // extra, (150, 200, 250, 300), is drawn.
        val drawn = drawnAt(start(intent).get(), 0, 100)

        assertThat(drawn.hasRedBox(Rect(40, 50, 120, 100))).isTrue()
        assertThat(drawn.hasRedBox(Rect(40, 150, 120, 200))).isFalse()
        assertThat(drawn.hasRedBox(Rect(150, 200, 250, 300))).isFalse()
    }

    @Test
    fun extraBounds_drawBoxWithoutSourceBounds() {
        val intent = Intent().putExtra(AgentScreenLocationActivity.EXTRA_BOUNDS, Rect(150, 300, 250, 400))

        // The extra (150, 300, 250, 400) less the view's (30, 0) gives (120, 300, 220, 400).
        assertThat(drawnAt(start(intent).get(), 30, 0).hasRedBox(Rect(120, 300, 220, 400))).isTrue()
    }

    @Test
    fun noBounds_drawOnlyTheGrayBackground() {
        val drawn = drawnAt(start(Intent()).get(), 0, 0)
        val pixels = IntArray(drawn.width * drawn.height)
        drawn.getPixels(pixels, 0, drawn.width, 0, 0, drawn.width, drawn.height)

        assertThat(pixels.distinct()).containsExactly(Color.GRAY)
    }

    @Test
    fun onDestroy_clearsInstanceOnlyWhileItPointsAtThatActivity() {
        val older = start(Intent())
        val newer = start(Intent())

        // Destroying the older activity leaves instance alone, since by then it points at the
        // newer one.
        older.destroy()
        assertThat(AgentScreenLocationActivity.instance).isSameInstanceAs(newer.get())
        newer.destroy()
        assertThat(AgentScreenLocationActivity.instance).isNull()
    }
}
