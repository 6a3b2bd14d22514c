/*
 * Transparent overlay that turns an inward swipe from the left or right screen edge into a pie
 * menu. A touch starts a gesture only inside an enabled edge strip and the vertical zone set in
 * prefs. The menu is created by createPie once the swipe goes far enough, and each later move is
 * forwarded to it. Lifting releases the pie at the finger, while cancelling cancels it. Both reset
 * the gesture state.
 */
package de.selvotix.launcher.ui

import android.content.Context
import android.graphics.Color
import android.graphics.Rect
import android.os.Build
import android.view.HapticFeedbackConstants
import android.view.MotionEvent
import android.view.View
import de.selvotix.launcher.core.Prefs
import de.selvotix.launcher.core.dp
import de.selvotix.launcher.core.dpf
import kotlin.math.abs

class PieEdgeOverlay(
    context: Context,
    private val prefs: Prefs,
    private val createPie: (edge: Int, startY: Float) -> PieMenuView
) : View(context) {
    private var pie: PieMenuView? = null
    /**
     * 0 is the left edge, 1 the right, and -1 means no gesture; each touch branch checks this
     * first.
     */
    private var activeEdge = -1
    private var downX = 0f
    private var downY = 0f
    /**
     * Stays true until up or cancel, so createPie runs at most once per gesture.
     */
    private var triggered = false

    /**
     * Getters, so pref changes apply on the next touch without recreating the view.
     */
    private val edgeWidth: Float get() = dpf(context, prefs.pieEdgeWidthDp)
    private val triggerDistance: Float get() = dpf(context, prefs.pieTriggerDistanceDp)

    init {
        isClickable = false
        isFocusable = false
        setBackgroundColor(Color.TRANSPARENT)
        importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_NO
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        refreshExclusion()
    }

    fun setPieAvailable(available: Boolean) {
        visibility = if (available) VISIBLE else GONE
        refreshExclusion()
    }

    // Keeps the system back gesture from stealing swipes on both edge strips.
    fun refreshExclusion() {
        // The API exists only from Q on, and the right rect needs a real width, so onSizeChanged
        // calls this again after layout.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q || width <= 0) return
        // The excluded strip is at least 24 dp even when the touch strip is narrower.
        val exclusionWidth = dp(context, prefs.pieEdgeWidthDp.coerceAtLeast(24))
        systemGestureExclusionRects = listOf(
            Rect(0, 0, exclusionWidth, height),
            Rect(width - exclusionWidth, 0, width, height)
        )
    }

    private fun leftEnabled() = prefs.pieTrigger == "edges" || prefs.pieTrigger == "left"
    private fun rightEnabled() = prefs.pieTrigger == "edges" || prefs.pieTrigger == "right"

    private fun insideZone(y: Float): Boolean {
        // Percentages of the view height: with 10 and 90 on a 2000 px view, y from 200 to 1800 is
        // accepted.
        val top = height * prefs.pieZoneTopPercent / 100f
        val bottom = height * prefs.pieZoneBottomPercent / 100f
        return y in top..bottom
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                if (!prefs.pieEnabled || !insideZone(event.y)) return false
                activeEdge = when {
                    leftEnabled() && event.x <= edgeWidth -> 0
                    rightEnabled() && event.x >= width - edgeWidth -> 1
                    else -> -1
                }
                if (activeEdge < 0) return false
                downX = event.x
                downY = event.y
                triggered = false
                pie = null
                return true
            }
            MotionEvent.ACTION_MOVE -> {
                if (activeEdge < 0) return false
                if (!triggered) {
                    // Measured from the touched edge, not from downX. With 100 px of vertical
                    // drift, the swipe must also exceed 35 px inward.
                    val inward = if (activeEdge == 0) event.x else width - event.x
                    val vertical = abs(event.y - downY)
                    // Open only once the swipe goes far enough inward and is mostly horizontal.
                    if (inward > triggerDistance && inward > vertical * 0.35f) {
                        triggered = true
                        if (prefs.pieHaptic) performHapticFeedback(HapticFeedbackConstants.CLOCK_TICK)
                        pie = createPie(activeEdge, downY)
                    }
                }
                pie?.updateTouch(event.x, event.y)
                return true
            }
            MotionEvent.ACTION_UP -> {
                if (activeEdge < 0) return false
                // State is cleared before the pie is released, so the overlay is ready for a new
                // touch either way.
                val active = pie
                val wasTriggered = triggered
                activeEdge = -1
                triggered = false
                pie = null
                // A swipe that never triggered ends silently but still consumes the up.
                if (wasTriggered) active?.release(event.x, event.y)
                return true
            }
            MotionEvent.ACTION_CANCEL -> {
                if (activeEdge < 0) return false
                val active = pie
                activeEdge = -1
                triggered = false
                pie = null
                active?.cancel()
                return true
            }
        }
        return false
    }
}
