/*
 * Maps a page of widthPx by heightPx onto a columns-by-rows grid and converts between pixels and
 * dp through density. Derived properties give the cell size in both units, the icon size, and a
 * finer icon step grid that is half a cell when subgrid is on. The snap and placement functions
 * round positions or sizes to those steps, then clamp them so rectangles stay inside the page
 * where they fit. Every value is recomputed from the constructor fields on each access, so a copy
 * with different columns or density changes all results.
 */
package de.selvotix.launcher.ui.home

import android.graphics.RectF
import de.selvotix.launcher.core.IconGeometry
import kotlin.math.abs
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

data class PageMetrics(
    val widthPx: Int,
    val heightPx: Int,
    val density: Float,
    val columns: Int,
    val rows: Int,
    val subgrid: Boolean = true,
    val iconSizePercent: Int = 98
) {
    val widthDp: Float get() = widthPx / density
    val heightDp: Float get() = heightPx / density
    /**
     * max(1, …) avoids dividing by zero when columns or rows are 0.
     */
    val cellW: Float get() = widthPx / max(1, columns).toFloat()
    val cellH: Float get() = heightPx / max(1, rows).toFloat()
    val cellWDp: Float get() = widthDp / max(1, columns).toFloat()
    val cellHDp: Float get() = heightDp / max(1, rows).toFloat()
    /**
     * The percent is clamped to 40..120 and passed on as a fraction; for example, 98 becomes 0.98
     * and 150 becomes 1.2.
     */
    val iconSizeDp: Int get() = IconGeometry.squareDp(cellWDp, cellHDp, iconSizePercent.coerceIn(40, 120) / 100f)
    val iconDivisions: Int get() = if (subgrid) 2 else 1
    val iconStepWDp: Float get() = cellWDp / iconDivisions
    val iconStepHDp: Float get() = cellHDp / iconDivisions
    /**
     * A tile is the cell minus 2dp, but never narrower than 24dp or shorter than 32dp.
     */
    val iconTileWDp: Float get() = (cellWDp - 2f).coerceAtLeast(24f)
    val iconTileHDp: Float get() = (cellHDp - 2f).coerceAtLeast(32f)

    fun pxToDp(px: Float) = px / density
    fun dpToPx(dp: Float) = dp * density

    fun cellCenterPx(cellX: Int, cellY: Int): Pair<Float, Float> =
        ((cellX + 0.5f) * cellW) to ((cellY + 0.5f) * cellH)

    fun cellForCenter(centerX: Float, centerY: Float): Pair<Int, Int> {
        // Floor, then clamp, so a center left of the page or past its far edge still maps to the
        // first or last column or row.
        val x = (floor(centerX / cellW).toInt()).coerceIn(0, columns - 1)
        val y = (floor(centerY / cellH).toInt()).coerceIn(0, rows - 1)
        return x to y
    }

    fun cellForCenterDp(centerXDp: Float, centerYDp: Float): Pair<Int, Int> =
        cellForCenter(dpToPx(centerXDp), dpToPx(centerYDp))

    /**
     * Returns the position in icon steps, rounded half up; with 80dp cells and subgrid on the step
     * is 40dp, so x = 100dp gives 2.5, which rounds to 3.
     */
    fun iconGridLabel(xDp: Float, yDp: Float): Pair<Float, Float> =
        (xDp / iconStepWDp).roundToInt().toFloat() to (yDp / iconStepHDp).roundToInt().toFloat()


    fun appRectForCell(cellX: Int, cellY: Int, wDp: Float, hDp: Float): RectF {
        val w = dpToPx(wDp)
        val h = dpToPx(hDp)
        val center = cellCenterPx(cellX, cellY)
        // The rect is kept within the page; max(0, …) keeps the range valid when the rect is wider
        // or taller than the page, which pins it to 0.
        val left = (center.first - w / 2f).coerceIn(0f, max(0f, widthPx - w))
        val top = (center.second - h / 2f).coerceIn(0f, max(0f, heightPx - h))
        return RectF(left, top, left + w, top + h)
    }

    fun rectCentered(centerX: Float, centerY: Float, wDp: Float, hDp: Float): RectF {
        val w = dpToPx(wDp)
        val h = dpToPx(hDp)
        val left = (centerX - w / 2f).coerceIn(0f, max(0f, widthPx - w))
        val top = (centerY - h / 2f).coerceIn(0f, max(0f, heightPx - h))
        return RectF(left, top, left + w, top + h)
    }

    /**
     * Steps are at least 1dp. For example, with 90dp cells and subgrid the step is 45dp, so xDp 70
     * becomes 1.56 steps, rounds to 2, and snaps to 90dp before clamping to widthDp - wDp.
     */
    fun snapIconPosition(xDp: Float, yDp: Float, wDp: Float, hDp: Float): Pair<Float, Float> {
        val stepW = iconStepWDp.coerceAtLeast(1f)
        val stepH = iconStepHDp.coerceAtLeast(1f)
        val maxX = (widthDp - wDp).coerceAtLeast(0f)
        val maxY = (heightDp - hDp).coerceAtLeast(0f)
        val snappedX = ((xDp / stepW).roundToInt() * stepW).coerceIn(0f, maxX)
        val snappedY = ((yDp / stepH).roundToInt() * stepH).coerceIn(0f, maxY)
        return snappedX to snappedY
    }

    fun snapWidgetSize(rect: RectF): RectF {
        // Spans round to whole cells but never below half a cell; a rect 0.4 cells wide rounds to
        // 0 and becomes 0.5, while 0.6 becomes 1.
        val spanX = max(0.5f, (rect.width() / cellW).roundToInt().toFloat())
        val spanY = max(0.5f, (rect.height() / cellH).roundToInt().toFloat())
        val w = cellW * spanX
        val h = cellH * spanY
        val left = rect.left.coerceIn(0f, max(0f, widthPx - w))
        val top = rect.top.coerceIn(0f, max(0f, heightPx - h))
        return RectF(left, top, left + w, top + h)
    }

    fun snapWidgetSizeDp(wDp: Float, hDp: Float): Pair<Float, Float> {
        val rect = snapWidgetSize(RectF(0f, 0f, dpToPx(wDp), dpToPx(hDp)))
        return pxToDp(rect.width()) to pxToDp(rect.height())
    }

    /**
     * Snaps the rect's position to a pixel step while keeping its size.
     */
    fun snapPositionToPixelStep(rect: RectF, stepPx: Int): RectF {
        // The step is clamped to 1..16px whatever value is passed in.
        val step = stepPx.coerceIn(1, 16).toFloat()
        val w = rect.width()
        val h = rect.height()
        val left = ((rect.left / step).roundToInt() * step).coerceIn(0f, max(0f, widthPx - w))
        val top = ((rect.top / step).roundToInt() * step).coerceIn(0f, max(0f, heightPx - h))
        return RectF(left, top, left + w, top + h)
    }

    fun snapRectToGrid(rect: RectF, snapSize: Boolean = true): RectF {
        // With snapSize false, the same rect instance is returned unchanged.
        if (!snapSize) return rect
        val left = (rect.left / cellW).roundToInt() * cellW
        val top = (rect.top / cellH).roundToInt() * cellH
        // The right edge stays at least half a cell past left, so a rect that rounds to zero width
        // still keeps half a cell.
        val right = max(left + cellW * 0.5f, (rect.right / cellW).roundToInt() * cellW)
        val bottom = max(top + cellH * 0.5f, (rect.bottom / cellH).roundToInt() * cellH)
        return RectF(
            left.coerceIn(0f, max(0f, widthPx - (right - left))),
            top.coerceIn(0f, max(0f, heightPx - (bottom - top))),
            min(widthPx.toFloat(), right),
            min(heightPx.toFloat(), bottom)
        )
    }

    /**
     * Tries every shift of up to two cells each way, 25 candidates including no shift, and keeps
     * the free one with the smallest Manhattan distance in px. The result is returned only if that
     * distance is within thresholdPx, otherwise base. A shift of one whole column costs cellW,
     * which exceeds the default 0.24·cellW, so with the default only the unshifted candidate can
     * pass.
     */
    fun nearestFreeMove(base: RectF, occupied: List<RectF>, thresholdPx: Float = cellW * 0.24f): RectF {
        var best = base
        var bestDistance = Float.MAX_VALUE
        for (dx in -2..2) {
            for (dy in -2..2) {
                val candidate = RectF(
                    (base.left + dx * cellW).coerceIn(0f, max(0f, widthPx - base.width())),
                    (base.top + dy * cellH).coerceIn(0f, max(0f, heightPx - base.height())),
                    (base.right + dx * cellW).coerceIn(base.width(), widthPx.toFloat()),
                    (base.bottom + dy * cellH).coerceIn(base.height(), heightPx.toFloat())
                )
                // RectF.intersects is strict, so candidates that merely touch an occupied rect
                // along an edge count as free. The strict < means ties keep the first candidate
                // found, scanning dx from -2 upward.
                if (occupied.none { RectF.intersects(it, candidate) } && (abs(dx * cellW) + abs(dy * cellH)) < bestDistance) {
                    bestDistance = abs(dx * cellW) + abs(dy * cellH)
                    best = candidate
                }
            }
        }
        return if (bestDistance <= thresholdPx) best else base
    }
}
