/*
 * Draws a centered row of page markers, one per page, and highlights the marker at index. The
 * "lines" style draws short bars; any other style draws dots, with the current page stretched into
 * a pill. Setting index or style only redraws, while setting count also re-measures. Height is
 * fixed at 22dp and width follows the parent's spec. Nothing is drawn when there is one page or
 * fewer.
 */
package de.selvotix.launcher.ui.home

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.view.View
import de.selvotix.launcher.core.UiKit
import de.selvotix.launcher.core.dp

class PageIndicatorView(context: Context) : View(context) {
    var index: Int = 0
        set(value) { field = value; invalidate() }

    var count: Int = 1
        set(value) { field = value; requestLayout(); invalidate() }

    var style: String = "dots"
        set(value) { field = value; invalidate() }

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), context.dp(22))
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        if (count <= 1) return
        val d = resources.displayMetrics.density
        val gap = 8f * d
        val centerY = height / 2f
        if (style == "lines") {
            val activeWidth = 20f * d
            val inactiveWidth = 9f * d
            val h = 2.2f * d
            val widths = List(count) { if (it == index) activeWidth else inactiveWidth }
            // Start x centers the whole row of bars plus gaps; for example, three pages at density
            // 1 give 20+9+9+2·8 = 54, so the row starts 27px left of center.
            var left = width / 2f - (widths.sum() + gap * (count - 1)) / 2f
            widths.forEachIndexed { i, w ->
                paint.color = if (i == index) UiKit.ACCENT else Color.parseColor("#66FFFFFF")
                // The active bar is 1.35 times thicker, and a corner radius of half the bar's
                // thickness gives it fully rounded ends.
                val hh = if (i == index) h * 1.35f else h
                canvas.drawRoundRect(left, centerY - hh / 2f, left + w, centerY + hh / 2f, hh / 2f, hh / 2f, paint)
                left += w + gap
            }
        } else {
            val dot = 5.2f * d
            val activeWidth = 18f * d
            // The row width counts count-1 dots plus one wider pill, joined by count-1 gaps.
            val totalW = dot * (count - 1) + gap * (count - 1) + activeWidth
            var left = width / 2f - totalW / 2f
            for (i in 0 until count) {
                paint.color = if (i == index) UiKit.ACCENT else Color.parseColor("#66FFFFFF")
                if (i == index) {
                    canvas.drawRoundRect(left, centerY - dot / 2f, left + activeWidth, centerY + dot / 2f, dot / 2f, dot / 2f, paint)
                    left += activeWidth + gap
                } else {
                    canvas.drawCircle(left + dot / 2f, centerY, dot / 2f, paint); left += dot + gap
                }
            }
        }
    }
}
