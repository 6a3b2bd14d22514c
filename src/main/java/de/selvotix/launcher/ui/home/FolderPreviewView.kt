/*
 * Builds a folder tile as a vertical stack: a framed 2x2 grid with icons for the first entries of
 * item.folder, then an optional one-line name label. rebuild() runs from init and can run again,
 * because it first clears every child. Each icon is an ImageView that IconLoader fills through a
 * callback. FolderGrid then gives every icon the same square size and centers them cell by cell,
 * filling each row before the next.
 */
package de.selvotix.launcher.ui.home

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.text.TextUtils
import android.util.TypedValue
import android.view.Gravity
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import de.selvotix.launcher.SelvotixApp
import de.selvotix.launcher.core.IconGeometry
import de.selvotix.launcher.core.UiKit
import de.selvotix.launcher.core.dp
import de.selvotix.launcher.core.dpf
import de.selvotix.launcher.data.IconLoader
import de.selvotix.launcher.model.HomeItem
import kotlin.math.roundToInt

/**
 * Vorschau-Kachel für einen Ordner: zeigt bis zu vier Icons der ersten Einträge.
 */
class FolderPreviewView(
    context: Context,
    private val item: HomeItem,
    private val icons: IconLoader,
    private val showLabel: Boolean,
    private val labelSizeSp: Int = 12,
    // Schrift für den Ordner-Namen, wie beim App-Namen.
    private val labelFont: String = "sans",
    private val iconStyle: String = runCatching { SelvotixApp.instance.prefs.iconStyle }
        .getOrDefault("system"),
    private val cornerRadiusDp: Int = runCatching { SelvotixApp.instance.prefs.iconCornerRadiusDp }.getOrDefault(5),
) : LinearLayout(context) {

    // Matches the 2x2 grid; FolderGrid hides any child past rows * columns.
    private val previewCount = 4

    init {
        rebuild()
    }

    /** Baut die Vorschau neu – 2x2-Grid. */
    fun rebuild() {
        // Clearing first stops a second call from stacking a second grid and label under the
        // first.
        removeAllViews()
        orientation = VERTICAL
        gravity = Gravity.CENTER_HORIZONTAL
        clipToPadding = false

        val grid = FolderGrid(context).apply {
            columns = 2
            rows = 2
            background = UiKit.rounded(Color.parseColor("#B3101B2E"), dpf(context, 16), UiKit.DIVIDER, 1f)
            setPadding(dp(context, 3), dp(context, 3), dp(context, 3), dp(context, 3))
        }
        // Height 0 with weight 1 gives the grid whatever height the label leaves; without a label
        // it takes the full height.
        addView(grid, LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f))

        // Icons im gewählten Icon-Stil.
        val previewItems = item.folder.take(previewCount)
        // An empty folder leaves the grid with no children, so only its framed background shows.
        for (folderItem in previewItems) {
            val iv = ImageView(context).apply {
                scaleType = ImageView.ScaleType.FIT_CENTER
                IconGeometry.applyCornerRadius(this, iconStyle, cornerRadiusDp)
            }
            // The 1x1 params are never used for size, since FolderGrid.onMeasure measures every
            // child at exactly the cell size.
            grid.addView(iv, ViewGroup.LayoutParams(1, 1)) // Größe setzt das Grid
            // Until the callback delivers a drawable, the cell stays blank.
            icons.load(folderItem.packageName, folderItem.activityName) { iv.setImageDrawable(it) }
        }
        if (showLabel) {
            val label = TextView(context).apply {
                text = item.folderName
                setTextColor(UiKit.TEXT)
                setTextSize(TypedValue.COMPLEX_UNIT_SP, labelSizeSp.toFloat())
                typeface = AppTileView.labelTypeface(labelFont)
                gravity = Gravity.CENTER
                maxLines = 1
                ellipsize = TextUtils.TruncateAt.END
                includeFontPadding = false
                setShadowLayer(6f, 0f, 1.5f, 0xDD000000.toInt())
            }
            addView(label, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT).apply {
                topMargin = dp(context, 3)
            })
        }
        background = UiKit.ripple(ColorDrawable(Color.TRANSPARENT), Color.parseColor("#2A3D8BFF"))
        isClickable = true
        // A blank folder name falls back to the plain word for folder.
        contentDescription = if (item.folderName.isBlank()) "Ordner" else "Ordner ${item.folderName}"
    }

    /** Vorschau-Grid mit quadratischen Zellen. */
    private class FolderGrid(context: Context) : ViewGroup(context) {
        var columns = 2
        var rows = 2

        /**
         * Takes the spec sizes as given and derives the cell from the column count alone. Example:
         * w=100, h=120 and padding 3 on each side give avail = min(94, 114) = 94, cell = 94 / 2 =
         * 47 and csize = round(46.06) = 46. The coerceAtLeast(1) calls keep the size positive when
         * specs or padding leave no room.
         */
        override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
            val w = MeasureSpec.getSize(widthMeasureSpec)
            val h = MeasureSpec.getSize(heightMeasureSpec)
            setMeasuredDimension(w, h)
            val avail = minOf((w - paddingLeft - paddingRight).coerceAtLeast(1),
                (h - paddingTop - paddingBottom).coerceAtLeast(1))
            val cell = avail / columns.coerceAtLeast(1)
            val csize = (cell * 0.98f).roundToInt().coerceAtLeast(1)
            val spec = MeasureSpec.makeMeasureSpec(csize, MeasureSpec.EXACTLY)
            for (i in 0 until childCount) getChildAt(i).measure(spec, spec)
        }

        /**
         * Repeats the cell math from onMeasure and centers a block of cell*columns by cell*rows
         * inside the padding. Continuing the example: usedW = usedH = 94, startX = 3 and startY =
         * 3 + (114 - 94) / 2 = 13. Each 46 px icon sits (47 - 46) / 2 = 0.5 px into its cell, and
         * toInt truncates that offset.
         */
        override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
            val w = r - l
            val h = b - t
            val avail = minOf((w - paddingLeft - paddingRight).coerceAtLeast(1),
                (h - paddingTop - paddingBottom).coerceAtLeast(1))
            val cell = avail / columns.coerceAtLeast(1)
            val usedW = cell * columns
            val usedH = cell * rows
            val startX = paddingLeft + (w - paddingLeft - paddingRight - usedW) / 2
            val startY = paddingTop + (h - paddingTop - paddingBottom - usedH) / 2
            for (i in 0 until childCount) {
                val col = i % columns
                val row = i / columns
                // Children past the last row are set GONE rather than placed, and any child still
                // in range is made VISIBLE again.
                if (row >= rows) { getChildAt(i).visibility = GONE; continue }
                val child = getChildAt(i)
                child.visibility = VISIBLE
                val iw = child.measuredWidth
                val ih = child.measuredHeight
                val x = startX + col * cell + (cell - iw) / 2f
                val y = startY + row * cell + (cell - ih) / 2f
                child.layout(x.toInt(), y.toInt(), x.toInt() + iw, y.toInt() + ih)
            }
        }
    }
}
