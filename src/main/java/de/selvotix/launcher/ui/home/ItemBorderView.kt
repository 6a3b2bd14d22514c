/*
 * Draws a dashed, rounded outline inset from the view's edges. It keeps no state beyond its paint,
 * so it redraws at whatever size its parent gives it.
 */
package de.selvotix.launcher.ui.home

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.DashPathEffect
import android.graphics.Paint
import android.graphics.RectF
import android.view.View

internal class ItemBorderView(context: Context) : View(context) {
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.parseColor("#CC3D8BFF")
        style = Paint.Style.STROKE
        strokeWidth = context.resources.displayMetrics.density * 1.6f
        pathEffect = DashPathEffect(floatArrayOf(9f, 7f), 0f)
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        // The 3dp inset is far larger than half the 1.6dp stroke, so the dashes sit fully inside
        // the view's bounds.
        val m = resources.displayMetrics.density * 3f
        canvas.drawRoundRect(RectF(m, m, width - m, height - m), 16f, 16f, paint)
    }
}
