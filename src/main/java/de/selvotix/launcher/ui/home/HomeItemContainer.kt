/*
 * Wraps one home item view in a FrameLayout that adds drag start, an edit-mode overlay and a
 * bottom-end resize handle with live size feedback. Every touch passes through dispatchTouchEvent,
 * which records the finger position for the drag origin. When observeLongPress is set and edit
 * mode is off, it also runs its own 520 ms long-press timer that calls onDrag; otherwise
 * setContent installs a long-click listener. The editMode setter switches between a border,
 * overlay and visible 34 dp handle, and a content-only view with a hidden 38 dp handle. Resize
 * callbacks clamp the size, report it to onResize, resize this view's own layout params and show a
 * badge that a delayed runnable removes.
 */
package de.selvotix.launcher.ui.home

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.HapticFeedbackConstants
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.widget.FrameLayout
import android.widget.TextView

import de.selvotix.launcher.core.UiKit
import de.selvotix.launcher.core.dp
import de.selvotix.launcher.core.dpf
import de.selvotix.launcher.model.HomeItem

import kotlin.math.abs
import kotlin.math.roundToInt

/**
 * Wrappt ein Home-Item. Verhalten außerhalb des Edit-Modus:
 * - Mit canResize: 38-dp-Resize-Griff rechts unten, Rand + Größenanzeige nur während des Resize.
 * - Drag per Long-Press.
 */
class HomeItemContainer(
    context: Context,
    val item: HomeItem,
    /** true = Resize-Griff anzeigen. */
    private val canResize: Boolean,
    // Aktuelle Obergrenze für Breite/Höhe in dp.
    private val maxSizeDp: () -> Pair<Float, Float>,
    private val onMenu: (HomeItem, View) -> Unit,
    private val onDrag: (HomeItem, View) -> Unit,
    private val onResize: (HomeItem, Float, Float, Boolean) -> Unit,
    private val observeLongPress: Boolean = false,
) : FrameLayout(context) {

    /**
     * Both longPressRunnable and hideFeedbackRunnable are posted on this main-looper handler, and
     * onDetachedFromWindow removes both.
     */
    private val handler = Handler(Looper.getMainLooper())
    private var content: View? = null
    private var border: ItemBorderView? = null
    private var overlay: View? = null
    private var handle: ResizeHandleView? = null
    private var sizeBadge: TextView? = null
    private var resizeBorder: ItemBorderView? = null
    /**
     * Set on ACTION_DOWN when the touch lands on the handle. While it is set, no long-press is
     * armed, so a resize never starts a drag. Both touch branches clear it on UP or CANCEL.
     */
    private var handleDown = false
    /**
     * Stays true from a DOWN outside the handle until the runnable fires, the finger moves beyond
     * tolerance, or UP, CANCEL or detach occurs.
     */
    private var longPressArmed = false

    private val touchSlop = ViewConfiguration.get(context).scaledTouchSlop
    /**
     * Example: a slop of 8 px gives max(12.8, 10) = 12.8 px, and a slop of 2 px gives max(3.2, 4)
     * = 4 px.
     */
    private val longPressTolerance =
        (touchSlop * 1.6f).coerceAtLeast(touchSlop + 2f)
    private val longPressRunnable = Runnable {
        // Checking both the flag and the window attachment keeps a late callback from starting a
        // drag after cancellation or detach.
        if (longPressArmed && isAttachedToWindow) {
            longPressArmed = false
            performHapticFeedback(HapticFeedbackConstants.LONG_PRESS)
            onDrag(item, this)
        }
    }
    private var downRawX = 0f
    private var downRawY = 0f

    /** Roh-Finger-Position beim letzten ACTION_DOWN. */
    var dragStartRawX = 0f
        private set
    var dragStartRawY = 0f
        private set

    // Hit-Test des Resize-Griffs in lokalen Koordinaten, mit wenigen dp Toleranz.
    fun isResizeHandleAt(x: Float, y: Float): Boolean = canResize && isInsideHandle(x, y)
    /**
     * The handle is a direct child, so its bounds are already in this container's coordinates. A
     * handle that has not been laid out yet has zero size and never matches.
     */
    private fun isInsideHandle(x: Float, y: Float): Boolean {
        val h = handle ?: return false
        if (h.width <= 0 || h.height <= 0) return false
        val s = dp(5).toFloat()   // wenige dp Toleranz, damit ein knapp verfehlter Touch noch zählt
        return x >= h.left - s && x <= h.right + s && y >= h.top - s && y <= h.bottom + s
    }

    /**
     * Set on every ACTION_DOWN and never reset here, so it only tells whether dragStartRawX/Y hold
     * a real touch position.
     */
    var dragOriginValid = false
        private set

    // Long-Press wird selbst beobachtet; ein Touch auf dem Resize-Griff startet keinen Drag.
    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        // Recorded before the mode check, so the drag origin is current whichever path starts the
        // drag: the timer, the long-click listener or the edit overlay.
        if (ev.actionMasked == MotionEvent.ACTION_DOWN) {
                dragStartRawX = ev.rawX
                dragStartRawY = ev.rawY
                dragOriginValid = true
                handleDown = canResize && isInsideHandle(ev.x, ev.y)
        }
        if (observeLongPress && !editMode) {
            when (ev.actionMasked) {
                MotionEvent.ACTION_DOWN -> if (!handleDown) {
                    downRawX = ev.rawX
                    downRawY = ev.rawY
                    longPressArmed = true
                    handler.removeCallbacks(longPressRunnable)
                    // Removing the callback first means a repeated DOWN restarts the 520 ms
                    // countdown instead of queueing a second one.
                    handler.postDelayed(longPressRunnable, LONG_PRESS_MS)
                }
                // Distance is measured in raw screen coordinates from the DOWN point. With a
                // tolerance of 12.8 px, a drift of 13 px on either axis cancels the pending drag.
                MotionEvent.ACTION_MOVE -> if (longPressArmed &&
                    (abs(ev.rawX - downRawX) > longPressTolerance ||
                        abs(ev.rawY - downRawY) > longPressTolerance)
                ) {
                    longPressArmed = false
                    handler.removeCallbacks(longPressRunnable)
                }
                MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                    longPressArmed = false
                    handler.removeCallbacks(longPressRunnable)
                    handleDown = false
                }
            }
        } else if (ev.actionMasked == MotionEvent.ACTION_UP ||
            ev.actionMasked == MotionEvent.ACTION_CANCEL
        ) {
            handleDown = false
        }
        // Always delegates, so children still receive every event and the timer runs alongside
        // normal click handling.
        return super.dispatchTouchEvent(ev)
    }

    override fun onDetachedFromWindow() {
        handler.removeCallbacks(longPressRunnable)
        handler.removeCallbacks(hideFeedbackRunnable)
        longPressArmed = false
        super.onDetachedFromWindow()
    }

    /** Setzt den Inhalt des Containers; optional Drag per Long-Press. */
    fun setContent(view: View, longPressDrag: Boolean = true) {
        // The previous content is removed first, so only one content child exists.
        content?.let { removeView(it) }
        content = view
        addView(view, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        // Inhalt absorbiert Touches.
        view.isClickable = true
        // When observeLongPress is set, dispatchTouchEvent already fires onDrag, so a listener
        // here would trigger it twice. Returning false in edit mode leaves the long click
        // unconsumed.
        if (longPressDrag && !observeLongPress) view.setOnLongClickListener {
            if (!editMode) { onDrag(item, this); true } else false
        }
        // Resize-Griff außerhalb des Edit-Modus.
        if (!editMode && canResize) installHandle(floating = false)
    }

    /** Edit-Overlay (Tap → Menü, Long-Press → Drag) + Rahmen über dem Item. */
    var editMode = false
        set(edit) {
            field = edit
            // Each assignment first removes overlay, border and feedback, and installHandle replaces
            // the handle, so toggling repeatedly never stacks views.
            overlay?.let { removeView(it); overlay = null }
            border?.let { removeView(it); border = null }
            hideResizeFeedback()
            // Leaving edit mode restores full content alpha and reinstalls the hidden 38 dp
            // handle.
            if (!edit) {
                content?.alpha = 1f
                installHandle(floating = false)
                return
            }
            // Rahmen + Overlay + Griff liegen über dem Inhalt.
            border = ItemBorderView(context).also { addView(it, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)) }
            overlay = View(context).apply {
                isClickable = true
                setOnClickListener { onMenu(item, this@HomeItemContainer) }
                setOnLongClickListener { onDrag(item, this@HomeItemContainer); true }
                addView(this, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
            }
            // The handle is installed after the overlay, so it sits on top and receives its
            // touches before the overlay.
            installHandle(floating = true)
        }

    /**
     * The floating handle starts fully visible. The non-floating one starts at alpha 0, fades in
     * on onStart and fades out on onEnd.
     */
    private fun installHandle(floating: Boolean) {
        if (!canResize) return
        handle?.let { removeView(it) }
        handle = ResizeHandleView(context).also { h ->
            val s = context.dp(if (floating) 34 else 38)
            addView(h, LayoutParams(s, s).apply { gravity = Gravity.BOTTOM or Gravity.END })
            h.alpha = if (floating) 1f else 0f
            h.onStart = {
                handler.removeCallbacks(hideFeedbackRunnable)
                if (!floating) h.animate().alpha(1f).setDuration(80).start()
                showResizeFeedback(item.wDp, item.hDp)
            }
            // Example: a request of 30 × 500 dp with a maximum of 320 × 400 gives 48 × 400 dp. At
            // density 2.75 this becomes 132 × 1100 px of layout size. Only the clamped values
            // reach onResize.
            h.onResize = { nw, nh, saving ->
                val (maxW, maxH) = maxSizeDp()
                val clampedW = nw.coerceIn(MIN_WIDTH_DP, maxW)
                val clampedH = nh.coerceIn(MIN_HEIGHT_DP, maxH)
                onResize(item, clampedW, clampedH, saving)
                layoutParams = layoutParams.apply {
                    // toInt truncates, so the pixel size can fall short of the exact dp product by
                    // up to one pixel.
                    width = (clampedW * resources.displayMetrics.density).toInt()
                    height = (clampedH * resources.displayMetrics.density).toInt()
                }
                showResizeFeedback(clampedW, clampedH)
                if (saving) scheduleFeedbackHide()
            }
            // Ending a drag uses the same 600 ms delayed cleanup as a saving resize step.
            h.onEnd = {
                if (!floating) h.animate().alpha(0f).setDuration(200).start()
                scheduleFeedbackHide()
            }
        }
    }

    // ---------- Resize-Feedback ----------
    // Während des Resize erscheinen Rand + Größenanzeige in dp.
    // Outside edit mode the handle also fades back out, as after a resize drag.
    private val hideFeedbackRunnable = Runnable {
        // Shared by the resize timeouts and beginResizeMode. In edit mode the handle keeps its
        // alpha.
        hideResizeFeedback()
        if (!editMode) handle?.animate()?.alpha(0f)?.setDuration(200)?.start()
    }

    private fun scheduleFeedbackHide() {
        // Rescheduling resets the countdown, so the feedback stays visible while resize events
        // keep arriving.
        handler.removeCallbacks(hideFeedbackRunnable)
        handler.postDelayed(hideFeedbackRunnable, 600L)
    }

    private fun showResizeFeedback(wDp: Float, hDp: Float) {
        // The badge and border are created lazily, once per show cycle. Later calls only update
        // the text.
        if (sizeBadge == null) {
            sizeBadge = TextView(context).apply {
                setTextColor(UiKit.TEXT)
                textSize = 11.5f
                typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)
                background = UiKit.rounded(Color.parseColor("#E60B1220"), dpf(11), UiKit.ACCENT, 1f)
                setPadding(dp(9), dp(4), dp(9), dp(4))
                // Reine Anzeige, nimmt keine Touches an.
                isClickable = false
                isFocusable = false
                addView(this, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT).apply {
                    gravity = Gravity.TOP or Gravity.START
                    setMargins(this@HomeItemContainer.dp(6), this@HomeItemContainer.dp(6), 0, 0)
                })
            }
        }
        if (resizeBorder == null) {
            resizeBorder = ItemBorderView(context).apply { alpha = 0.9f }.also {
                addView(it, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
            }
        }
        // The lazily added border would otherwise cover the handle.
        handle?.bringToFront()   // Griff bleibt über dem Rand

        sizeBadge?.apply {
            // Example: 120.4 × 87.6 is shown as "120 × 88 dp".
            text = "${wDp.roundToInt()} × ${hDp.roundToInt()} dp"
            alpha = 1f
            visibility = View.VISIBLE
        }
    }

    private fun hideResizeFeedback() {
        // The views are removed and nulled, so the next showResizeFeedback rebuilds them on top of
        // the current children.
        sizeBadge?.let { removeView(it) }
        sizeBadge = null
        resizeBorder?.let { removeView(it) }
        resizeBorder = null
    }

    /** Rahmen voll sichtbar machen. */
    fun flashSelection() {
        // Only affects the edit-mode border. Outside edit mode the border is null and nothing
        // happens.
        border?.alpha = 1f
    }

    // ---------- Resize-Modus ----------
    /** Griff und Größenanzeige sichtbar bis zum ersten Resize-Drag / Timeout. */
    fun beginResizeMode() {
        if (!canResize) return
        // Needs a handle already installed by setContent or the editMode setter.
        val h = handle ?: return
        handler.removeCallbacks(hideFeedbackRunnable)
        h.bringToFront()
        h.alpha = 1f
        showResizeFeedback(item.wDp, item.hDp)
        // A resize drag's onStart cancels this 6 s timeout, and its end schedules the 600 ms hide
        // instead.
        handler.postDelayed(hideFeedbackRunnable, 6000L)   // falls niemand drückt: aufräumen
    }

    companion object {
        private const val LONG_PRESS_MS = 520L
        /**
         * These lower bounds apply before the maxSizeDp upper bounds in the resize clamp.
         */
        private const val MIN_WIDTH_DP = 48f
        private const val MIN_HEIGHT_DP = 40f
    }
}
