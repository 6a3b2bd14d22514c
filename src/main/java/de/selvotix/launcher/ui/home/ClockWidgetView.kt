/*
 * Shows the current time and a German-formatted date in a translucent rounded panel, and keeps
 * them current only while the view is attached to a window. A self-reposting Runnable on the main
 * looper calls update every 15 seconds. Attaching starts that chain and detaching removes it, so
 * no ticks are queued for a detached view. onSizeChanged rescales the time text to the panel's
 * height, and onDraw adds a rail on the left edge.
 */
package de.selvotix.launcher.ui.home

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import android.os.Handler
import android.os.Looper
import android.util.TypedValue
import android.view.Gravity
import android.widget.LinearLayout
import android.widget.TextView
import de.selvotix.launcher.core.UiKit
import de.selvotix.launcher.core.dp
import de.selvotix.launcher.core.dpf
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/** A big clock + date block, built to sit on top of the wallpaper. */
class ClockWidgetView(context: Context, cornerRadiusDp: Int = 18) : LinearLayout(context) {

    var onClockClick: (() -> Unit)? = null

    /**
     * Locale.GERMAN fixes weekday and month names to German whatever the device locale is, so the
     * date reads like "Montag, 3. März".
     */
    private val timeFormat = SimpleDateFormat("HH:mm", Locale.GERMAN)
    private val dateFormat = SimpleDateFormat("EEEE, d. MMMM", Locale.GERMAN)

    private val timeView = TextView(context).apply {
        setTextColor(UiKit.TEXT)
        setTextSize(TypedValue.COMPLEX_UNIT_SP, 52f)
        typeface = Typeface.create("sans-serif-light", Typeface.NORMAL)
        includeFontPadding = false
        letterSpacing = -0.02f
    }

    private val dateView = TextView(context).apply {
        setTextColor(UiKit.ACCENT_LIGHT)
        setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f)
        typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)
        includeFontPadding = false
        letterSpacing = 0.03f
    }

    private val handler = Handler(Looper.getMainLooper())
    private val ticker = object : Runnable {
        override fun run() {
            update()
            // The 15 s interval means a new minute can appear up to 15 s late on screen.
            handler.postDelayed(this, 15_000L)
        }
    }

    init {
        orientation = VERTICAL
        gravity = Gravity.CENTER_VERTICAL
        setPadding(context.dp(20), context.dp(8), context.dp(20), context.dp(8))
        // Translucent rounded panel behind the clock.
        background = UiKit.rounded(Color.parseColor("#33101B2E"), context.dpf(cornerRadiusDp), null, 0f)
        UiKit.clipRounded(this, context.dpf(cornerRadiusDp))

        addView(timeView)
        addView(dateView, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT).apply {
            topMargin = context.dp(2)
        })

        // Taps are forwarded to onClockClick.
        isClickable = true
        // When onClockClick is null, a tap does nothing beyond the click feedback.
        setOnClickListener { onClockClick?.invoke() }

        update()
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // Removing before posting keeps a repeated attach from starting a second ticker chain that
        // would tick twice as often.
        handler.removeCallbacks(ticker)
        handler.post(ticker)
    }

    override fun onDetachedFromWindow() {
        handler.removeCallbacks(ticker)
        super.onDetachedFromWindow()
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        // Scale the time text with the tile height, clamped to 26–64 sp.
        val density = resources.displayMetrics.density
        // For example, h = 300 px at density 2.5 gives 120 dp and 55.2 sp; a 40 dp panel gives
        // 18.4 sp, which is raised to 26.
        val heightDp = h / density
        timeView.setTextSize(TypedValue.COMPLEX_UNIT_SP, (heightDp * 0.46f).coerceIn(26f, 64f))
    }

    private fun update() {
        val now = Date()
        // The system replaces the default zone when the user changes it.
        timeFormat.timeZone = TimeZone.getDefault()
        dateFormat.timeZone = TimeZone.getDefault()
        timeView.text = timeFormat.format(now)
        dateView.text = dateFormat.format(now).let { d ->
            // Capitalise the first letter of the date.
            if (d.isEmpty()) d else d[0].uppercase() + d.substring(1)
        }
    }

    // A short accent rail along the left edge of the clock.
    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val p = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = UiKit.ACCENT
            alpha = 160
        }
        val d = resources.displayMetrics.density
        // The rail is 3 dp wide with 2 dp corners, so it keeps the same size at any screen
        // density.
        val railW = 3f * d
        // The rail covers the middle 64% of the height, e.g. 18 px to 82 px on a 100 px view.
        val top = height * 0.18f
        val bottom = height * 0.82f
        canvas.drawRoundRect(0f, top, railW, bottom, 2f * d, 2f * d, p)
    }
}
