package de.selvotix.launcher.ui.home

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.ColorDrawable
import android.text.TextUtils
import android.util.TypedValue
import android.view.Gravity
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import de.selvotix.launcher.SelvotixApp
import de.selvotix.launcher.core.IconGeometry
import de.selvotix.launcher.core.UiKit
import de.selvotix.launcher.core.dp
import de.selvotix.launcher.data.IconLoader

/**
 * A single icon + optional label tile.
 */
class AppTileView(
    context: Context,
    private val icons: IconLoader,
    iconSizeDp: Int = 58,
    /** Controls whether the icon's label is drawn under it. */
    private val showLabel: Boolean = true,
    /** Allow the label to wrap onto a second line instead of being cut off
     *  after one line with an ellipsis. */
    private val twoLines: Boolean = false,
    /** Compact variant — picks the smaller default label size. */
    private val compact: Boolean = false,
    labelSizeSp: Int = if (compact) 11 else 12,
    /** "sans" | "medium" | "condensed" | "mono" | "light" | "serif". */
    labelFont: String = "sans",
    /** Icon shape style, read from Prefs at construction; falls back to
     *  "system" when Prefs can't be read. */
    private val iconStyle: String =
        runCatching { SelvotixApp.instance.prefs.iconStyle }
            .getOrElse { "system" },
    /** Corner radius in dp handed to IconGeometry; read from Prefs at
     *  construction, 5 when Prefs can't be read. */
    private val cornerRadiusDp: Int =
        runCatching { SelvotixApp.instance.prefs.iconCornerRadiusDp }
            .getOrElse { 5 },
) : LinearLayout(context) {

    val iconView: ImageView
    val labelView: TextView
    // Null until the first bind; holds the last key requested, which may not match the icon shown
    // yet.
    private var currentKey: String? = null

    init {
        orientation = VERTICAL
        gravity = Gravity.CENTER
        clipToPadding = false
        isClickable = true
        isFocusable = true
        setPadding(context.dp(2), context.dp(2), context.dp(2), context.dp(2))

        iconView = ImageView(context).apply {
            scaleType = ImageView.ScaleType.FIT_CENTER
            layoutParams = LayoutParams(context.dp(iconSizeDp), context.dp(iconSizeDp)).apply {
                gravity = Gravity.CENTER_HORIZONTAL
            }
        }
        addView(iconView)

        labelView = TextView(context).apply {
            setTextSize(TypedValue.COMPLEX_UNIT_SP, labelSizeSp.toFloat())
            setTextColor(UiKit.TEXT)
            gravity = Gravity.CENTER_HORIZONTAL
            maxLines = if (twoLines) 2 else 1
            ellipsize = TextUtils.TruncateAt.END
            // Without font padding, the 3 dp top margin is the visible gap between icon and text.
            includeFontPadding = false
            typeface = labelTypeface(labelFont)
            // Soft black halo so labels stay legible against any wallpaper
            // without painting an opaque background.
            setShadowLayer(6f, 0f, 1.5f, 0xDD000000.toInt())
            setPadding(context.dp(2), context.dp(2), context.dp(2), 0)
            layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT).apply {
                topMargin = context.dp(3)
            }
        }
        addView(labelView)
        if (!showLabel) labelView.visibility = GONE

        // Blue-tinted ripple over a transparent background.
        background = UiKit.ripple(
            ColorDrawable(Color.TRANSPARENT),
            Color.parseColor("#2A3D8BFF")
        )

        // iconStyle and cornerRadiusDp are fixed at construction, so a changed preference only
        // affects tiles built afterwards.
        applyIconShape()
    }

    fun bind(packageName: String, activityName: String, label: CharSequence) {
        labelView.text = label
        // Example key: "com.example.app/com.example.app.MainActivity"; two activities of one
        // package get separate icons.
        val key = "$packageName/$activityName"
        // Rebinding the same package/activity keeps the current drawable and starts no new load;
        // label and content description are still refreshed.
        if (key != currentKey) {
            currentKey = key
            // Cleared first so the previous app's icon is not shown beside the new label while the
            // load is pending.
            iconView.setImageDrawable(null)
            icons.load(packageName, activityName) { drawable ->
                // Guard against stale async results when the view is rebound.
                if (currentKey == key) iconView.setImageDrawable(drawable)
            }
        }
        // The icon gets no description of its own, so the whole tile is announced by its label.
        contentDescription = label
    }

    /** Applies the configured icon style and corner radius to the icon. */
    fun applyIconShape() {
        IconGeometry
            .applyCornerRadius(iconView, iconStyle, cornerRadiusDp)
    }

    /** Override the shape for THIS tile only: circle when [round] is set,
     *  otherwise the configured style. */
    fun applyIconShape(round: Boolean) {
        // The override leaves iconStyle untouched; a later applyIconShape() call returns the tile
        // to the configured style.
        val style = if (round) "circle" else iconStyle
        IconGeometry.applyCornerRadius(iconView, style, cornerRadiusDp)
    }

    fun setLabelVisible(visible: Boolean) {
        labelView.visibility = if (visible) VISIBLE else GONE
    }

    fun setIconSizeDp(sizeDp: Int) {
        // A new LayoutParams replaces the old one, so gravity is set again here; any margins set
        // elsewhere are dropped.
        iconView.layoutParams =
            LayoutParams(context.dp(sizeDp), context.dp(sizeDp)).apply {
                gravity = Gravity.CENTER_HORIZONTAL
            }
        iconView.requestLayout()
    }

    companion object {
        /** Maps a font key to a Typeface; unknown keys fall back to the
         *  stock sans. */
        fun labelTypeface(font: String): Typeface = when (font) {
            "medium" -> Typeface.create("sans-serif-medium", Typeface.NORMAL)
            "condensed" -> Typeface.create("sans-serif-condensed", Typeface.NORMAL)
            "mono" -> Typeface.create("monospace", Typeface.NORMAL)
            "light" -> Typeface.create("sans-serif-light", Typeface.NORMAL)
            "serif" -> Typeface.create("serif", Typeface.NORMAL)
            else -> Typeface.create("sans-serif", Typeface.NORMAL)
        }
    }
}
