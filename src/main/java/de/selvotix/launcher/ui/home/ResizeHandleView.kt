/*
 * A round touch handle that drives resizing of its parent view. On press it records the raw
 * pointer position and the parent's layout size in dp. Each move reports that start size plus the
 * pointer's travel in dp through onResize with false. Release or cancel reports the final size
 * with true, then calls onEnd. The host applies the sizes; this view never changes any layout
 * itself.
 */
package de.selvotix.launcher.ui.home

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.view.HapticFeedbackConstants
import android.view.MotionEvent
import android.view.View

internal class ResizeHandleView(context: Context) : View(context) {
    var onStart: (() -> Unit)? = null
    var onResize: ((Float, Float, Boolean) -> Unit)? = null
    var onEnd: (() -> Unit)? = null

    private val density = resources.displayMetrics.density
    private var active = false
    /**
     * These are set on ACTION_DOWN and read by every later event of the same gesture.
     */
    private var startRawX = 0f
    private var startRawY = 0f
    private var startW = 0f
    private var startH = 0f

    private val fill = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.parseColor("#E63D8BFF")
        style = Paint.Style.FILL
    }
    private val line = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.WHITE
        strokeWidth = 1.6f * density
        strokeCap = Paint.Cap.ROUND
    }

    init { isClickable = true }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val d = density
        canvas.drawCircle(width / 2f, height / 2f, width * 0.42f, fill)
        val cx = width / 2f
        val cy = height / 2f
        // Two parallel diagonal strokes form the grip mark.
        canvas.drawLine(cx - 2f * d, cy + 5f * d, cx + 5f * d, cy - 2f * d, line)
        canvas.drawLine(cx - 6f * d, cy + 2f * d, cx + 2f * d, cy - 6f * d, line)
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                active = true
                startRawX = event.rawX
                startRawY = event.rawY
                // Expects the parent's layoutParams to hold explicit pixel sizes; px divided by
                // density gives dp.
                startW = (parent as View).layoutParams.width / density
                startH = (parent as View).layoutParams.height / density
                performHapticFeedback(HapticFeedbackConstants.CLOCK_TICK)
                // Asks ancestors not to intercept the drag, so a scrolling container cannot take
                // over the gesture.
                parent?.requestDisallowInterceptTouchEvent(true)
                onStart?.invoke()
                return true
            }
            MotionEvent.ACTION_MOVE -> {
                // Moves that arrive without a preceding press on this handle are consumed and
                // ignored.
                if (!active) return true
                // For example, with startW = 100dp, a pointer moved 60px right at density 2 gives
                // 130dp.
                val w = startW + (event.rawX - startRawX) / density
                val h = startH + (event.rawY - startRawY) / density
                onResize?.invoke(w, h, false)
                return true
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                if (!active) return true
                active = false
                val w = startW + (event.rawX - startRawX) / density
                val h = startH + (event.rawY - startRawY) / density
                onResize?.invoke(w, h, true)
                onEnd?.invoke()
                // The intercept lock is released only after both callbacks have run.
                parent?.requestDisallowInterceptTouchEvent(false)
                return true
            }
        }
        return super.onTouchEvent(event)
    }
}
