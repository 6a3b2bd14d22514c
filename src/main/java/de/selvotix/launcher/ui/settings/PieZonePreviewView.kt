/*
 * Draws a translucent rounded band between two percentages of the view's height, with a line on
 * each edge and a centred badge naming the range. show clamps the percentages, cancels any pending
 * or running fade-out and fades the view in if it was not visible. hide fades it out at once or
 * after a delay and ends at GONE. The view takes no clicks, focus or accessibility role.
 */
package de.selvotix.launcher.ui.settings

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Typeface
import android.util.TypedValue
import android.view.View

/**
 * Transient preview of the pie zone band between two height percentages. It is clickable=false
 * and focusable=false.
 */
class PieZonePreviewView(context: Context) : View(context) {
    /**
     * Both percentages change only through show.
     */
    var topPercent = 6
        private set
    var bottomPercent = 94
        private set
    private val density = resources.displayMetrics.density
    // The delayed fade-out of hide(after), removed by show().
    private var pendingHide: Runnable? = null
    private val fill = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.argb(40, 61, 139, 255) }
    private val edge = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.argb(180, 61, 139, 255)
        style = Paint.Style.STROKE
        strokeWidth = 1.6f * density
    }
    private val badge = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.argb(215, 11, 18, 32)
        style = Paint.Style.FILL
    }
    private val label = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.WHITE
        textSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 12f, resources.displayMetrics)
        textAlign = Paint.Align.CENTER
        typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)
    }

    init {
        visibility = GONE
        isClickable = false
        isFocusable = false
        importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_NO
        setBackgroundColor(Color.TRANSPARENT)
    }

    fun show(top: Int, bottom: Int) {
        // Worked example: show(-5, 50) gives 0 and 50, and show(80, 40) gives 80 and 80. onDraw
        // skips that empty band.
        topPercent = top.coerceIn(0, 99)
        bottomPercent = bottom.coerceIn(topPercent, 100)
        // If a fade-out is running or pending, cancelling it skips its end action, so the view
        // stays VISIBLE.
        removeCallbacks(pendingHide)
        animate().cancel()
        // Fades in only from hidden. A view that is already visible just snaps to full alpha.
        if (visibility != VISIBLE) {
            visibility = VISIBLE
            alpha = 0f
            animate().alpha(1f).setDuration(110L).start()
        } else {
            alpha = 1f
        }
        invalidate()
    }

    fun hide(after: Long = 0L) {
        // Calling hide on a view that is not visible does nothing, so no fade or end action is
        // queued.
        if (visibility != VISIBLE) return
        val action = Runnable {
            animate().cancel()
            animate().alpha(0f).setDuration(170L).withEndAction { visibility = GONE }.start()
        }
        // Only the delayed path records pendingHide, since an immediate fade has nothing left to
        // remove.
        if (after > 0L) postDelayed(action.also { pendingHide = it }, after) else action.run()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        // Nothing is drawn before layout gives the view a size.
        if (width <= 0 || height <= 0) return
        // Worked example: with a height of 2000 px and the defaults 6 and 94, the band runs from
        // 120 to 1880.
        val top = height * topPercent / 100f
        val bottom = height * bottomPercent / 100f
        if (bottom <= top) return
        val inset = 6f * density
        val rect = RectF(inset, top, width - inset, bottom)
        val radius = 12f * density
        canvas.drawRoundRect(rect, radius, radius, fill)
        canvas.drawLine(rect.left, top, rect.right, top, edge)
        canvas.drawLine(rect.left, bottom, rect.right, bottom, edge)

        val text = "Pie-Bereich  $topPercent % – $bottomPercent %"
        // The label baseline sits 14 dp below the top edge, but no lower than 8 dp above the
        // bottom edge in narrow bands.
        val textY = (top + 14f * density).coerceAtMost(bottom - 8f * density)
        val textWidth = label.measureText(text)
        val padH = 10f * density
        val padV = 5f * density
        // The badge is centred horizontally and wraps the measured text plus padding. Its top sits
        // a full text size above the baseline.
        val badgeRect = RectF(
            width / 2f - textWidth / 2f - padH, textY - label.textSize - padV,
            width / 2f + textWidth / 2f + padH, textY + padV)
        canvas.drawRoundRect(badgeRect, 9f * density, 9f * density, badge)
        canvas.drawText(text, width / 2f, textY, label)
    }
}
