/*
 * Shows one entry of a home item's stack at a time (a clock, an app tile or a widget), inside a
 * rounded content host with position dots at the bottom. show() builds a fresh child view for the
 * current index and updates the dots and the accessibility description. advance() works out the
 * neighbouring index and can wrap around. Swipes are recognised either while the gesture is still
 * moving (by taking it over from a child) or when the finger lifts, and then switch entries and
 * restart the timer. A main-thread Handler drives auto-advance while the view is attached; the
 * attach and visibility callbacks restart it, and detaching cancels it.
 */
package de.selvotix.launcher.ui.home

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.Paint
import android.os.Handler
import android.os.Looper
import android.provider.AlarmClock
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.widget.FrameLayout
import android.widget.TextView
import de.selvotix.launcher.core.IconGeometry
import de.selvotix.launcher.core.Prefs
import de.selvotix.launcher.core.UiKit
import de.selvotix.launcher.core.dp
import de.selvotix.launcher.core.dpf
import de.selvotix.launcher.core.toast
import de.selvotix.launcher.data.AppRepository
import de.selvotix.launcher.data.IconLoader
import de.selvotix.launcher.model.HomeItem
import de.selvotix.launcher.model.ItemKind
import de.selvotix.launcher.model.StackEntry
import de.selvotix.launcher.model.StackKind

// Home-Element, das mehrere Eintraege (Uhr, App, Widget) enthaelt und zwischen ihnen
// wechseln kann (per Streifgeste oder per Auto-Fortschalten).
class WidgetStackView(
    context: Context,
    private val item: HomeItem,
    private val prefs: Prefs,
    private val icons: IconLoader,
    private val apps: AppRepository,
    private val onLaunch: (String, String) -> Unit,
    private val onWidgetUnavailable: (HomeItem) -> Unit
) : FrameLayout(context) {

    /**
     * Holds at most one child at a time, because show() clears it before adding the view for the
     * current entry.
     */
    private val contentHost = FrameLayout(context)
    private val dots = StackDotsView(context)
    private var currentIndex = 0
    /**
     * Gates every scheduling path, so no auto-advance callback is posted before attach or after
     * detach.
     */
    private var attached = false

    private val handler = Handler(Looper.getMainLooper())
    /**
     * Reposts itself every interval. It only switches entries while the view is shown and its
     * window is visible, but it keeps rescheduling while hidden. It ends the loop without
     * reposting once the view is detached, auto-advance is turned off or fewer than two entries
     * remain.
     */
    private val autoRunnable = object : Runnable {
        override fun run() {
            if (!attached || !prefs.stackAutoAdvance || item.stack.size < 2) return
            if (isShown && windowVisibility == View.VISIBLE) advance(1, animate = true)
            // The multiplication uses Long, so an interval of 5 seconds becomes 5000 ms.
            handler.postDelayed(this, prefs.stackIntervalSeconds * 1000L)
        }
    }

    // Swipe-Erkennung (Streifgeste wechselt den Eintrag)
    private var downX = 0f
    private var downY = 0f
    private var swiping = false
    /**
     * This is the system drag threshold in pixels; the intercept path requires 1.2 times this
     * distance.
     */
    private val touchSlop = ViewConfiguration.get(context).scaledTouchSlop
    private var swipeHorizontal = true   // Richtung der laufenden Streifgeste (horizontal/vertikal)

    init {
        addView(contentHost, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        UiKit.clipRounded(contentHost, dpf(context, prefs.widgetCornerRadiusDp))
        val dotsLp = LayoutParams(LayoutParams.MATCH_PARENT, dp(context, 12)).apply {
            gravity = Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL; bottomMargin = dp(context, 4)
        }
        addView(dots, dotsLp)
        // currentIndex is still 0 here, so this resolves to 0; an empty stack is handled by show()
        // through emptyView().
        currentIndex = if (item.stack.isEmpty()) 0 else currentIndex.coerceIn(0, item.stack.size - 1)
        show(currentIndex, animate = false)
    }

    /**
     * Called from onTouchEvent after a handled swipe, so the gesture is also reported as a click.
     */
    override fun performClick(): Boolean {
        super.performClick()
        return true
    }

    // Oeffnet die Wecker-Uebersicht der Uhr-App; fehlt sie, erscheint ein Hinweis.
    private fun openAlarms() {
        // FLAG_ACTIVITY_NEW_TASK is required when starting an activity from a non-Activity
        // context. If no app handles the intent, ActivityNotFoundException lands in the catch.
        try {
            context.startActivity(
                Intent(AlarmClock.ACTION_SHOW_ALARMS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            )
        } catch (t: Throwable) {
            toast(context, "Uhr-App nicht gefunden")
        }
    }

    /**
     * Returns null for an empty stack.
     */
    fun currentEntry(): StackEntry? = item.stack.getOrNull(currentIndex)

    // Passt den Index an den aktuellen Stack an und zeigt den Eintrag neu.
    fun rebuild() {
        // Call this after item.stack has changed. For example, index 4 with a stack shrunk to
        // three entries becomes 2.
        currentIndex = if (item.stack.isEmpty()) 0 else currentIndex.coerceIn(0, item.stack.size - 1)
        show(currentIndex, animate = false)
    }

    // Zeigt den Eintrag am Index (optional animiert) und aktualisiert Punkte und Beschreibung.
    private fun show(index: Int, animate: Boolean, direction: Int = 1) {
        // coerceAtLeast(0) keeps the range valid for an empty stack, since coerceIn(0, -1) would
        // throw. The index becomes 0, getOrNull returns null and the empty view is shown.
        currentIndex = index.coerceIn(0, (item.stack.size - 1).coerceAtLeast(0))
        // Every switch discards the previous view and builds a new one; nothing is cached.
        contentHost.removeAllViews()
        val entry = item.stack.getOrNull(currentIndex)
        val v: View = when {
            entry == null -> emptyView()
            entry.kind == StackKind.CLOCK -> {
                // Uhr-Eintrag: eigene Uhr; der Klick oeffnet den Wecker.
                val clockView = ClockWidgetView(context, prefs.widgetCornerRadiusDp)
                clockView.onClockClick = { openAlarms() }
                clockView
            }
            entry.kind == StackKind.APP -> {
                val app = apps.find(entry.packageName, entry.activityName)
                // Kachelgroesse aus der Item-Groesse, berechnet in IconGeometry.
                val appIconSize = IconGeometry.squareDp(item.wDp, item.hDp, prefs.iconSizePercent / 100f)
                val tile = AppTileView(context, icons, appIconSize,
                    true, false, false,
                    labelSizeSp = prefs.labelSizeSp, labelFont = prefs.labelFont,
                    iconStyle = prefs.iconStyle, cornerRadiusDp = prefs.iconCornerRadiusDp)
                // The label falls back from the entry's own label, to the repository's app label,
                // to an empty string.
                tile.bind(entry.packageName, entry.activityName, entry.label.ifBlank { app?.label ?: "" })
                tile.setOnClickListener { onLaunch(entry.packageName, entry.activityName) }
                tile
            }
            else -> {
                // Widget-Eintrag: eigenes Widget-Item mit der Groesse des Stacks
                val wItem = HomeItem(kind = ItemKind.WIDGET, widgetId = entry.widgetId, wDp = item.wDp, hDp = item.hDp, fillWidget = item.fillWidget)
                WidgetFrameView(context, wItem, prefs.widgetCornerRadiusDp).also { frame ->
                    frame.onUnavailable = { onWidgetUnavailable(wItem) }
                }
            }
        }
        contentHost.addView(v, FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        if (animate) {
            v.alpha = 0f
            // The view starts 22 dp to the right for forward moves (direction 1) or to the left
            // for backward moves (-1), then fades in and slides to 0 over 190 ms.
            v.translationX = dp(context, direction * 22).toFloat()
            v.animate().alpha(1f).translationX(0f).setDuration(190).start()
        }
        dots.count = item.stack.size
        dots.index = currentIndex
        contentDescription = stackDescription(entry)
    }

    /**
     * For example, three entries at index 1 with the label "Notes" give "Widget-Stack, Eintrag 2
     * von 3: Notes".
     */
    private fun stackDescription(entry: StackEntry?): String {
        val label = when {
            entry == null -> "leer"
            entry.kind == StackKind.CLOCK -> "Uhr"
            entry.kind == StackKind.APP -> entry.label.ifBlank { apps.find(entry.packageName, entry.activityName)?.label.orEmpty() }.ifBlank { "App" }
            else -> "Widget"
        }
        return if (item.stack.size < 2) "Widget-Stack: $label"
        else "Widget-Stack, Eintrag ${currentIndex + 1} von ${item.stack.size}: $label"
    }

    private fun emptyView(): View = TextView(context).apply {
        text = "Stack leer\nLange drücken zum Bearbeiten"
        setTextColor(UiKit.TEXT_SECONDARY); textSize = 12f; typeface = android.graphics.Typeface.create("sans-serif", android.graphics.Typeface.NORMAL)
        gravity = Gravity.CENTER
        background = UiKit.rounded(Color.parseColor("#66101B2E"), dpf(context, 18), UiKit.DIVIDER, 1f)
    }

    // ── Steuerung ──
    private fun advance(direction: Int, animate: Boolean): Boolean {
        // Returns false and changes nothing when there are fewer than two entries.
        if (item.stack.size < 2) return false
        var n = currentIndex + direction
        // `return false` inside these expressions leaves the whole function. For example, with
        // size 3: index 2 plus 1 gives 0 when looping and false otherwise; index 0 minus 1 gives 2
        // when looping.
        if (n >= item.stack.size) n = if (prefs.stackLoop) 0 else return false
        else if (n < 0) n = if (prefs.stackLoop) item.stack.size - 1 else return false
        show(n, animate, if (direction > 0) 1 else -1)
        return true
    }
    /**
     * The timer restarts only when the entry actually changed, so a full interval passes after a
     * manual switch.
     */
    private fun next() { if (advance(1, true)) scheduleAuto() }
    private fun previous() { if (advance(-1, true)) scheduleAuto() }

    // Streifgesten wechseln den Eintrag: sobald eine deutliche Bewegung in eine erlaubte
    // Richtung erkannt wird, uebernehmen wir die Geste.
    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
        // Does not intercept unless swiping is enabled, the stack has at least two entries and at
        // least one axis is allowed.
        if (!prefs.stackSwipeEnabled || item.stack.size < 2) return false
        if (!prefs.stackSwipeHorizontal && !prefs.stackSwipeVertical) return false
        when (ev.actionMasked) {
            MotionEvent.ACTION_DOWN -> { downX = ev.x; downY = ev.y; swiping = false }
            MotionEvent.ACTION_MOVE -> {
                val dx = ev.x - downX; val dy = ev.y - downY
                // An axis needs a move beyond 1.2 times the slop that also dominates the other
                // axis by 15%. For example, with a slop of 24 px, dx 40 and dy 30 give 40 > 28.8
                // and 40 > 34.5, which counts as horizontal.
                val hMode = prefs.stackSwipeHorizontal && Math.abs(dx) > touchSlop * 1.2f && Math.abs(dx) > Math.abs(dy) * 1.15f
                val vMode = prefs.stackSwipeVertical && Math.abs(dy) > touchSlop * 1.2f && Math.abs(dy) > Math.abs(dx) * 1.15f
                // Returning true cancels the child's gesture and sends the following events to
                // onTouchEvent. ACTION_DOWN is not delivered again there, so downX, downY and
                // swiping keep the values set here.
                if (hMode || vMode) { swiping = true; swipeHorizontal = hMode; return true }
            }
        }
        return false
    }

    override fun onTouchEvent(event: MotionEvent): Boolean = when (event.actionMasked) {
        // This only arrives when no child consumed the down; returning true keeps the rest of the
        // gesture here.
        MotionEvent.ACTION_DOWN -> { downX = event.x; downY = event.y; swiping = false; swipeHorizontal = true; true }
        MotionEvent.ACTION_UP -> {
            val dx = event.x - downX; val dy = event.y - downY
            // This is the fallback when nothing intercepted: a plain 18 dp distance where the
            // larger axis wins.
            val hSwipe = !swiping && prefs.stackSwipeHorizontal && Math.abs(dx) > dp(context, 18) && Math.abs(dx) > Math.abs(dy)
            val vSwipe = !swiping && prefs.stackSwipeVertical && Math.abs(dy) > dp(context, 18) && Math.abs(dy) > Math.abs(dx)
            val gestureHandled = swiping || hSwipe || vSwipe
            if (gestureHandled) {
                val isH = if (swiping) swipeHorizontal else hSwipe
                // dx < 0 means the finger moved left. A left or up swipe goes to the next entry, a
                // right or down swipe to the previous one.
                if (isH) { if (dx < 0) next() else previous() } else { if (dy < 0) next() else previous() }
                // This lets ancestors intercept touch events again after the gesture ends.
                performClick(); parent?.requestDisallowInterceptTouchEvent(false); true
            } else {
                parent?.requestDisallowInterceptTouchEvent(false); true
            }
        }
        MotionEvent.ACTION_CANCEL -> { parent?.requestDisallowInterceptTouchEvent(false); true }
        else -> true
    }

    // ── Auto-Fortschalten ──
    private fun scheduleAuto() {
        // Clearing the pending run first means repeated calls (attach plus the visibility
        // callbacks) leave exactly one run pending and restart its countdown.
        if (!attached || !prefs.stackAutoAdvance || item.stack.size < 2) return
        handler.removeCallbacks(autoRunnable)
        handler.postDelayed(autoRunnable, prefs.stackIntervalSeconds * 1000L)
    }

    override fun onAttachedToWindow() { super.onAttachedToWindow(); attached = true; scheduleAuto() }
    /**
     * Clearing the flag and removing the callback stop the loop, so no run fires after detach.
     */
    override fun onDetachedFromWindow() { attached = false; handler.removeCallbacks(autoRunnable); super.onDetachedFromWindow() }
    /**
     * A change to VISIBLE restarts the countdown from a full interval.
     */
    override fun onVisibilityChanged(changedView: View, visibility: Int) { super.onVisibilityChanged(changedView, visibility); if (visibility == View.VISIBLE) scheduleAuto() }
    override fun onWindowVisibilityChanged(visibility: Int) { super.onWindowVisibilityChanged(visibility); if (visibility == View.VISIBLE) scheduleAuto() }

    // Kleine Positionspunkte fuer den aktuellen Eintrag
    private class StackDotsView(context: Context) : View(context) {
        /**
         * Each setter redraws the view, so show() only has to assign count and index.
         */
        var count = 0; set(v) { field = v; invalidate() }
        var index = 0; set(v) { field = v; invalidate() }
        private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
        private val bgPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.parseColor("#80101826") }
        override fun onDraw(canvas: android.graphics.Canvas) {
            // A single entry or an empty stack draws no dots.
            super.onDraw(canvas); if (count < 2) return
            val d = resources.displayMetrics.density
            val cy = height / 2f
            val gap = 11f * d
            // For example, three dots at density 2 give a 22 px gap and a total width of 44 px,
            // centred on the view. The pill reaches 9 dp past the outer dot centres and is 14 dp
            // tall, and the active dot is 1.25 times larger.
            val totalW = (count - 1) * gap
            val startX = width / 2f - totalW / 2f
            val r = 3.2f * d
            canvas.drawRoundRect(startX - 9f * d, cy - 7f * d, startX + totalW + 9f * d, cy + 7f * d, 7f * d, 7f * d, bgPaint)
            for (i in 0 until count) {
                paint.color = if (i == index) UiKit.ACCENT_LIGHT else Color.parseColor("#66FFFFFF")
                canvas.drawCircle(startX + i * gap, cy, if (i == index) r * 1.25f else r, paint)
            }
        }
    }
}
