/*
 * Draws a full-screen overlay with the snap grid taken from PageMetrics and a dashed frame marking
 * the current drop target. Each property setter calls invalidate, so changing metrics, showGrid or
 * preview triggers a redraw. Nothing is drawn while metrics is null. The grid depends on showGrid,
 * while the preview frame and its guide lines show whenever preview is set.
 */
package de.selvotix.launcher.ui.home

import android.content.Context
import android.graphics.Canvas
import android.graphics.DashPathEffect
import android.graphics.Paint
import android.graphics.RectF
import android.view.View

/**
 * Zeichnet das Pale-Raster auf den ganzen Screen:
 * Linien und Punkte in jeder Zelle an den Icon-Teilpositionen – das Raster,
 * in dem die Icons angedockt werden. Zusätzlich liegt der Vorschau-
 * Rahmen für das aktuelle Drag-Ziel darüber.
 */
class GridOverlayView(context: Context) : View(context) {

    var metrics: PageMetrics? = null
        set(value) { field = value; invalidate() }
    var showGrid: Boolean = false
        set(value) { field = value; invalidate() }
    /** Bildschirm-Rechteck des Vorschau-Rahmens (null = keiner). */
    var preview: RectF? = null
        set(value) { field = value; invalidate() }

    private val linePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = 0x1A3D8BFF.toInt(); style = Paint.Style.STROKE; strokeWidth = 1f
    }
    private val dotPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = 0x553D8BFF.toInt(); style = Paint.Style.FILL
    }
    // Zwischen-Raster: dezenter als die ganzen Zelllinien.
    private val halfLinePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = 0x103D8BFF.toInt(); style = Paint.Style.STROKE; strokeWidth = 1f
    }
    private val halfDotPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = 0x2E3D8BFF.toInt(); style = Paint.Style.FILL
    }
    private val previewFill = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = 0x333D8BFF.toInt(); style = Paint.Style.FILL
    }
    private val previewStroke = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = 0xCC7DB4FF.toInt(); style = Paint.Style.STROKE
        // Scaled by display density, so the stroke is 1.5 dp wide on any screen.
        strokeWidth = context.resources.displayMetrics.density * 1.5f
        pathEffect = DashPathEffect(floatArrayOf(12f, 8f), 0f)
    }
    // Feine Hilfslinien durch die Mitte des Vorschau-Rahmens.
    private val guidePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = 0x663D8BFF.toInt(); style = Paint.Style.STROKE
        strokeWidth = context.resources.displayMetrics.density * 1f
        pathEffect = DashPathEffect(floatArrayOf(14f, 12f), 0f)
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        // Returning here also skips the preview frame, so a preview set before metrics stays
        // invisible.
        val m = metrics ?: return
        if (showGrid) {
            // Raster-Schritte = Icon-Teilung pro Zelle.
            val div = m.iconDivisions
            val nx = m.columns * div
            val ny = m.rows * div
            for (i in 1 until nx) {
                val x = i * m.cellW / div
                canvas.drawLine(x, 0f, x, height.toFloat(),
                    if (i % div == 0) linePaint else halfLinePaint)
            }
            for (j in 1 until ny) {
                val y = j * m.cellH / div
                canvas.drawLine(0f, y, width.toFloat(), y,
                    if (j % div == 0) linePaint else halfLinePaint)
            }
            // Punkte an den Teilpositionen: Zellecken größer, Zwischenpunkte kleiner.
            val fullR = resources.displayMetrics.density * 2.5f
            val halfR = resources.displayMetrics.density * 1.6f
            // The inclusive ranges also put dots on the screen edges, giving (nx+1)*(ny+1) dots. A
            // dot is large only where both i and j are multiples of div, which means at cell
            // corners.
            for (i in 0..nx) for (j in 0..ny) {
                val px = i * m.cellW / div
                val py = j * m.cellH / div
                val full = i % div == 0 && j % div == 0
                canvas.drawCircle(px, py, if (full) fullR else halfR,
                    if (full) dotPaint else halfDotPaint)
            }
        }
        preview?.let {
            // Works on a copy so that inset does not shrink the preview field.
            val r = RectF(it)
            val cx = r.centerX()
            val cy = r.centerY()
            // Mittelachsen-Hilfslinien über den ganzen Screen.
            canvas.drawLine(cx, 0f, cx, height.toFloat(), guidePaint)
            canvas.drawLine(0f, cy, width.toFloat(), cy, guidePaint)
            // The stroke is centered on the path, so insetting by the full 1.5 dp stroke width
            // keeps the whole dashed border inside the target rectangle.
            r.inset(resources.displayMetrics.density * 1.5f, resources.displayMetrics.density * 1.5f)
            // Fill comes first so the stroke lies on top. The 18 px corner radius does not scale
            // with density.
            canvas.drawRoundRect(r, 18f, 18f, previewFill)
            canvas.drawRoundRect(r, 18f, 18f, previewStroke)
        }
    }
}
