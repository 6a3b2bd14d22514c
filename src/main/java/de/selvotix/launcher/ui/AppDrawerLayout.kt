package de.selvotix.launcher.ui

import android.content.Context
import android.view.ViewGroup
import android.widget.FrameLayout
import de.selvotix.launcher.core.IconGeometry
import de.selvotix.launcher.core.Prefs
import de.selvotix.launcher.core.dp
import de.selvotix.launcher.data.AppEntry
import de.selvotix.launcher.data.AppRepository
import de.selvotix.launcher.data.IconLoader

/** SKELETON - replaced by the full drawer. */
class AppDrawerLayout(
    context: Context,
    private val prefs: Prefs,
    private val apps: AppRepository,
    private val icons: IconLoader,
    private val onLaunch: (AppEntry) -> Unit,
    private val onAddToHome: (AppEntry) -> Unit,
    private val onUninstall: (AppEntry) -> Unit,
) : FrameLayout(context) {
    val isOpen: Boolean get() = visibility == VISIBLE
    init { visibility = GONE }
    fun open(focusSearch: Boolean = false) { visibility = VISIBLE }
    fun close() { visibility = GONE }
    fun updateApps(list: List<AppEntry>) {}
}

private const val DRAWER_MIN_ROW_HEIGHT_DP = 56

internal fun drawerRowHeightPx(context: Context, prefs: Prefs, parent: ViewGroup?): Int {
    // Before layout the parent reports no height, so 62% of the screen height is used as an
    // estimate.
    val height = parent?.height?.takeIf { it > 0 }
        ?: (context.resources.displayMetrics.heightPixels * 0.62f).toInt()
    val topPad = parent?.paddingTop ?: 0
    val bottomPad = parent?.paddingBottom ?: 0
    val rows = prefs.drawerRows.coerceIn(3, 9)
    // For example, 1200 px with no padding and 5 rows gives 240 px, but a row is never below 56dp.
    return ((height - topPad - bottomPad) / rows).coerceAtLeast(dp(context, DRAWER_MIN_ROW_HEIGHT_DP))
}

internal fun drawerIconSizeDp(
    context: Context,
    prefs: Prefs,
    showLabels: Boolean,
    parent: ViewGroup?,
    rowHeight: Int? = null
): Int {
    val density = context.resources.displayMetrics.density
    val parentWidth = parent?.width?.takeIf { it > 0 }
        ?: context.resources.displayMetrics.widthPixels
    val usable = (parentWidth - dp(context, 47)).coerceAtLeast(1)
    val columns = prefs.drawerColumns.coerceAtLeast(1)
    val widthDp = usable.toFloat() / density / columns
    // Space in dp kept below the icon: label size in sp plus 7, or 4 without labels.
    val labelReserve = if (showLabels) prefs.labelSizeSp + 7f else 4f
    // A caller may pass a known row height. The icon area is never below 24dp.
    val rowHeightDp = ((rowHeight ?: drawerRowHeightPx(context, prefs, parent)) / density - labelReserve)
        .coerceAtLeast(24f)
    return IconGeometry.squareDp(widthDp, rowHeightDp, prefs.drawerIconSizePercent / 100f)
}
