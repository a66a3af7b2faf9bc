/*
 * Shows on screen the rectangle a launch passed in, so a tester can compare it with what was
 * tapped. onCreate records the activity in the companion instance and picks a rectangle: the
 * Intent's source bounds if present, otherwise the EXTRA_BOUNDS extra. The rectangle goes to a
 * full-screen view that strokes it in red over a gray background. The view works out where the box
 * goes at draw time by subtracting its own on-screen position from the screen coordinates.
 */
package android.agenticon.cts.interactive

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.os.Bundle
import android.view.View

/**
 * An activity that draws a red box on the display based on the launching Intent's source bounds,
 * or on its EXTRA_BOUNDS if it has no source bounds.
 */
class AgentScreenLocationActivity : Activity() {

  companion object {
    /** Extra key used to pass the bounding rectangle of the source view in an Intent. */
    const val EXTRA_BOUNDS: String = "extra_bounds"

    /** The currently created instance, or null once it is destroyed. */
    var instance: AgentScreenLocationActivity? = null
  }

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    // Set before the content view is built; onDestroy clears it only while it still points at this
    // activity.
    instance = this
    this.updateBounds(this.intent)
  }

  private fun updateBounds(intent: Intent) {
    val agentIconLocationBounds = intent.sourceBounds
    if (agentIconLocationBounds != null) {
      this.setContentView(BoxDrawingView(this, agentIconLocationBounds))
    } else {
      // If the extra is also missing, bounds is null and the view draws only its gray background
      // with no box.
      val bounds = intent.getParcelableExtra(EXTRA_BOUNDS, Rect::class.java)
      this.setContentView(BoxDrawingView(this, bounds))
    }
  }

  override fun onDestroy() {
    super.onDestroy()
    // Identity check, so an older activity being destroyed after a newer one has started leaves
    // the newer reference in place.
    if (instance === this) {
      instance = null
    }
  }

  /** Custom View for drawing the red bounding box. */
  private class BoxDrawingView(context: Context, private val bounds: Rect?) : View(context) {
    private val paint =
      Paint().apply {
        color = Color.RED
        style = Paint.Style.STROKE
        strokeWidth = 8f
        isAntiAlias = true
      }

    init {
      // Clearing the will-not-draw flag makes sure onDraw runs for this view.
      setWillNotDraw(false)

      this.setBackgroundColor(Color.GRAY)
    }

    override fun onDraw(canvas: Canvas) {
      super.onDraw(canvas)

      bounds?.let { bounds ->
        // The coordinates we receive (source bounds) are relative to the screen's
        // origin (0,0). We need to translate them to be relative to this View's origin.

        val location = IntArray(2)
        this.getLocationOnScreen(location)
        val viewScreenX = location[0].toFloat()
        val viewScreenY = location[1].toFloat()

        // Calculate the rectangle's coordinates relative to this View.
        val drawLeft = bounds.left - viewScreenX
        // For example, a view whose top-left is at screen (0, 100) and bounds of (40, 150, 120,
        // 200) give a box drawn at (40, 50, 120, 100) in view coordinates.
        val drawTop = bounds.top - viewScreenY
        val drawRight = bounds.right - viewScreenX
        val drawBottom = bounds.bottom - viewScreenY

        // Draw the rectangle on the Canvas.
        canvas.drawRect(drawLeft, drawTop, drawRight, drawBottom, paint)
      }
    }
  }
}
