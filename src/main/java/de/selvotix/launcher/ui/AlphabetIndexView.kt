/*
 * Draws A to Z evenly spaced down a narrow rail and reports the letter under the finger. Down and
 * move events pick the nearest letter. Each change of letter gives a haptic tick, calls onLetter
 * and redraws with that letter highlighted, while lifting or cancelling clears the highlight.
 */
package de.selvotix.launcher.ui

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import android.util.TypedValue
import android.view.HapticFeedbackConstants
import android.view.MotionEvent
import android.view.View
import de.selvotix.launcher.core.UiKit
import de.selvotix.launcher.core.dp
import kotlin.math.roundToInt

class AlphabetIndexView(
    context: Context,
    private val onLetter: (Char) -> Unit
) : View(context) {
    private val letters = ('A'..'Z').toList()
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = UiKit.TEXT_TERTIARY
        textSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 16.2f, resources.displayMetrics)
        textAlign = Paint.Align.CENTER
        typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)
    }
    private val activePaint = Paint(paint).apply { color = UiKit.ACCENT_LIGHT }
    /**
     * Index of the highlighted letter; -1 means none.
     */
    private var active = -1
    private val density = resources.displayMetrics.density

    init {
        background = UiKit.rounded(Color.parseColor("#33101826"), 10f * density)
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // Always 20 dp wide, and takes the offered height whatever the measure mode.
        setMeasuredDimension(dp(context, 20), MeasureSpec.getSize(heightMeasureSpec))
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val pad = 8f * density
        // Letters span the height minus 8 dp at each end, and 26 letters leave 25 gaps.
        val step = (height - pad * 2) / (letters.size - 1).coerceAtLeast(1)
        letters.forEachIndexed { i, letter ->
            paint.color = if (i == active) UiKit.ACCENT_LIGHT else UiKit.TEXT_TERTIARY
            // Adding a third of the text size lowers the baseline so each glyph sits roughly
            // centred on its slot.
            val y = pad + i * step + paint.textSize / 3f
            canvas.drawText(letter.toString(), width / 2f, y, paint)
        }
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE -> {
                val pad = 8f * density
                val step = (height - pad * 2) / (letters.size - 1).coerceAtLeast(1)
                // Rounds to the nearest slot: at density 1 and height 416 the step is 16, so y =
                // 40 gives index 2, the letter C.
                val idx = ((event.y - pad) / step).roundToInt().coerceIn(0, letters.lastIndex)
                // Moving within one slot does not fire again.
                if (idx != active) {
                    active = idx
                    performHapticFeedback(HapticFeedbackConstants.CLOCK_TICK)
                    onLetter(letters[idx])
                    invalidate()
                }
                return true
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                active = -1
                invalidate()
                return true
            }
        }
        // Other actions are consumed too.
        return true
    }
}
