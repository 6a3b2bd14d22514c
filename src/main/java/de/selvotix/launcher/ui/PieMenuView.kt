package de.selvotix.launcher.ui

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.drawable.Drawable
import android.text.TextPaint
import android.text.TextUtils
import android.util.TypedValue
import android.view.HapticFeedbackConstants
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.animation.DecelerateInterpolator
import de.selvotix.launcher.R
import de.selvotix.launcher.core.Prefs
import de.selvotix.launcher.core.UiKit
import de.selvotix.launcher.core.dpf
import de.selvotix.launcher.data.AppRepository
import de.selvotix.launcher.data.IconLoader
import de.selvotix.launcher.model.InternalItems
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.hypot
import kotlin.math.sin

/**
 * The pie: a half disc on the edge where the swipe began, with [Prefs.pieRingCount] rings of
 * [Prefs.PIE_SLOTS_PER_RING] slots each, spread from top to bottom over the half facing inward.
 * Ring 0 is the inner ring and holds the first keys of [Prefs.pieSlotKeys].
 */
class PieMenuView(
    context: Context,
    private val prefs: Prefs,
    private val apps: AppRepository,
    private val icons: IconLoader,
    private val edge: Int,
    private val centerY: Float,
    private val onLaunch: (String) -> Unit,
) : View(context) {
    private class Slot(val key: String, val label: String, var icon: Drawable?)

    private val perRing = Prefs.PIE_SLOTS_PER_RING
    private val rings = prefs.pieRingCount
    // pieSizeDp is the outer radius of the inner ring; the centre circle takes 35% of it and
    // every ring is as wide as the rest, e.g. 118 dp gives a 41 dp centre and 77 dp rings.
    private val ringWidth = dpf(prefs.pieSizeDp) * 0.65f
    private val centreRadius = dpf(prefs.pieSizeDp) * 0.35f
    private val outerRadius = centreRadius + rings * ringWidth
    private val iconSize = ringWidth * 0.5f * prefs.pieIconSizePercent / 100f
    private val slots: List<Slot?> = prefs.pieSlotKeys().map { slotFor(it) }
    private var highlighted = -1
    private var shown = 1f
    private val openAnimation = prefs.pieAnimation
    private var opener: ValueAnimator? = null

    private val bgPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = try { Color.parseColor(prefs.pieBackgroundColor) } catch (_: IllegalArgumentException) { Color.parseColor("#0E1929") }
        alpha = 255 * prefs.pieOpacity / 100
    }
    private val centrePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = UiKit.SURFACE_HIGHEST }
    private val linePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = UiKit.DIVIDER; style = Paint.Style.STROKE; strokeWidth = dpf(1)
    }
    private val highlightPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.parseColor("#663D8BFF"); style = Paint.Style.STROKE; strokeWidth = ringWidth
    }
    private val labelPaint = TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
        color = UiKit.TEXT; textAlign = Paint.Align.CENTER
        textSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, prefs.pieLabelSizeSp.toFloat(), resources.displayMetrics)
    }

    init {
        if (openAnimation == "slide" || openAnimation == "fade" || openAnimation == "scale") {
            opener = ValueAnimator.ofFloat(0f, 1f).apply {
                duration = 180
                interpolator = DecelerateInterpolator()
                addUpdateListener { shown = it.animatedValue as Float; invalidate() }
                start()
            }
        }
    }

    /** Empty keys and apps that are no longer installed give an empty slot. */
    private fun slotFor(key: String): Slot? {
        if (key.substringBefore('/') == InternalItems.INTERNAL_PACKAGE) {
            val (label, res) = when (key.substringAfter('/')) {
                InternalItems.SETTINGS_ACTIVITY -> "Einstellungen" to R.drawable.ic_settings
                InternalItems.DRAWER_ACTIVITY -> "Alle Apps" to R.drawable.ic_apps
                else -> return null
            }
            return Slot(key, label, context.getDrawable(res)?.mutate()?.apply { setTint(UiKit.TEXT) })
        }
        val app = (if (key.isBlank()) null else apps.find(key)) ?: return null
        return Slot(key, app.label, null).also { slot ->
            slot.icon = icons.load(app.packageName, app.activityName) { slot.icon = it; invalidate() }
        }
    }

    // Touches arrive before the first layout (the opening move), so the parent's size stands in.
    private val viewWidth: Int get() = if (width > 0) width else (parent as? View)?.width ?: 0
    private val viewHeight: Int get() = if (height > 0) height else (parent as? View)?.height ?: 0
    private val cx: Float get() = if (edge == 0) 0f else viewWidth.toFloat()
    // The centre stays far enough from top and bottom for the whole disc, if the view is tall enough.
    private val cy: Float get() {
        val h = viewHeight.toFloat()
        return if (h > 2 * outerRadius) centerY.coerceIn(outerRadius, h - outerRadius) else h / 2f
    }
    // +1 when the inside of the screen lies to the right of the centre, -1 on the right edge.
    private val inward: Float get() = if (edge == 0) 1f else -1f

    /**
     * Slot index under (x, y), or -1 in the centre circle and beyond the outer ring. The angle runs
     * from 0 at the top through the inward side to PI at the bottom.
     */
    private fun slotAt(x: Float, y: Float): Int {
        val dx = (x - cx) * inward
        val dy = y - cy
        val ring = ((hypot(dx, dy) - centreRadius) / ringWidth).let { if (it < 0f) -1 else it.toInt() }
        if (ring !in 0 until rings) return -1
        val angle = atan2(dx, -dy).coerceIn(0f, PI.toFloat())
        return ring * perRing + (angle / (PI.toFloat() / perRing)).toInt().coerceAtMost(perRing - 1)
    }

    fun updateTouch(x: Float, y: Float) {
        val index = slotAt(x, y).takeIf { slots.getOrNull(it) != null } ?: -1
        if (index == highlighted) return
        highlighted = index
        if (index >= 0 && prefs.pieHaptic) performHapticFeedback(HapticFeedbackConstants.CLOCK_TICK)
        invalidate()
    }

    fun release(x: Float, y: Float) {
        val slot = slots.getOrNull(slotAt(x, y))
        cancel()
        slot?.let { onLaunch(it.key) }
    }

    fun cancel() {
        opener?.cancel()
        (parent as? ViewGroup)?.removeView(this)
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE -> updateTouch(event.x, event.y)
            MotionEvent.ACTION_UP -> release(event.x, event.y)
            MotionEvent.ACTION_CANCEL -> cancel()
        }
        return true
    }

    override fun onDraw(canvas: Canvas) {
        val cx = cx
        val cy = cy
        val saved = canvas.save()
        when (openAnimation) {
            "slide" -> canvas.translate(-inward * (1f - shown) * outerRadius, 0f)
            "scale" -> canvas.scale(shown, shown, cx, cy)
            "fade" -> canvas.saveLayerAlpha(null, (255 * shown).toInt())
        }
        // The half outside the view is clipped, which leaves the half disc facing inward.
        canvas.drawCircle(cx, cy, outerRadius, bgPaint)
        for (ring in 1 until rings) canvas.drawCircle(cx, cy, centreRadius + ring * ringWidth, linePaint)
        val step = 180f / perRing
        if (highlighted >= 0) {
            val mid = centreRadius + (highlighted / perRing + 0.5f) * ringWidth
            val from = highlighted % perRing * step
            // Canvas angles run clockwise from 3 o'clock: the top is -90 on the left edge and 270
            // on the right edge, where the slots run counter-clockwise.
            val start = if (edge == 0) from - 90f else 270f - from - step
            canvas.drawArc(RectF(cx - mid, cy - mid, cx + mid, cy + mid), start, step, false, highlightPaint)
        }
        canvas.drawCircle(cx, cy, centreRadius, centrePaint)
        val labelHeight = if (prefs.pieShowLabels) labelPaint.textSize * 1.2f else 0f
        slots.forEachIndexed { index, slot ->
            if (slot == null) return@forEachIndexed
            val radius = centreRadius + (index / perRing + 0.5f) * ringWidth
            val angle = ((index % perRing + 0.5f) * step) * PI.toFloat() / 180f
            val x = cx + inward * sin(angle) * radius
            val y = cy - cos(angle) * radius - labelHeight / 2f
            slot.icon?.apply {
                setBounds((x - iconSize / 2).toInt(), (y - iconSize / 2).toInt(), (x + iconSize / 2).toInt(), (y + iconSize / 2).toInt())
                draw(canvas)
            }
            if (prefs.pieShowLabels) {
                // Near the top and bottom the label is shortened so it does not run off the edge.
                val room = minOf(ringWidth, 2 * abs(x - cx))
                val text = TextUtils.ellipsize(slot.label, labelPaint, room, TextUtils.TruncateAt.END)
                canvas.drawText(text, 0, text.length, x, y + iconSize / 2 + labelPaint.textSize, labelPaint)
            }
        }
        canvas.restoreToCount(saved)
    }
}
