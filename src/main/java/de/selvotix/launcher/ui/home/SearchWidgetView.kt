/*
 * Builds a tappable rounded bar with a tinted search icon followed by a hint label in one
 * horizontal row. Tapping anywhere on the bar calls onClickAction when one is set. The background
 * is assigned twice: first the rounded shape, then a ripple that wraps that shape, so the ripple
 * step has to come after the rounded background exists.
 */
package de.selvotix.launcher.ui.home

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.view.Gravity
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import de.selvotix.launcher.R
import de.selvotix.launcher.core.UiKit
import de.selvotix.launcher.core.dp
import de.selvotix.launcher.core.dpf

/** Die Such-Leiste auf dem Homescreen; beim Tippen wird onClickAction ausgelöst. */
class SearchWidgetView(
    context: Context,
    cornerRadiusDp: Int = 26
) : FrameLayout(context) {

    /**
     * Assigned by the owner after construction; while it is null a tap still shows the ripple but
     * has no further effect.
     */
    var onClickAction: (() -> Unit)? = null

    init {
        background = UiKit.rounded(Color.parseColor("#CC101B2E"), dpf(context, cornerRadiusDp), UiKit.ACCENT_DARK, 1f)
        // Clipping uses the same corner radius as the background, so the two stay matched.
        UiKit.clipRounded(this, dpf(context, cornerRadiusDp))
        setPadding(dp(context, 18), 0, dp(context, 18), 0)

        val row = LinearLayout(context).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.CENTER_VERTICAL
        }
        row.addView(
            ImageView(context).apply {
                setImageResource(R.drawable.ic_search)
                setColorFilter(UiKit.ACCENT_LIGHT)
            },
            LinearLayout.LayoutParams(dp(context, 22), dp(context, 22))
        )
        // A zero width with weight 1 lets the label take all the space left after the 22 dp icon
        // and the 12 dp gap.
        row.addView(
            TextView(context).apply {
                text = context.getString(R.string.search_apps)
                setTextColor(UiKit.TEXT_SECONDARY)
                textSize = 15f
                typeface = Typeface.create("sans-serif", Typeface.NORMAL)
                includeFontPadding = false
            },
            LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f).apply { leftMargin = dp(context, 12) }
        )
        addView(row, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT).apply {
            gravity = Gravity.CENTER_VERTICAL
        })

        isClickable = true
        // The hint text doubles as the content description so accessibility services can announce
        // the bar.
        contentDescription = context.getString(R.string.search_apps)
        // Reads the rounded background set in the first line of init and wraps it, so the order of
        // these two assignments matters.
        background = UiKit.ripple(this.background, Color.parseColor("#333D8BFF"))
        setOnClickListener { onClickAction?.invoke() }
    }
}
