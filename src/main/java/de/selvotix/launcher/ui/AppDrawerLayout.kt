/*
 * The app drawer: a full-screen panel over the home screen with an optional search field, a grid
 * of all launchable apps and an optional A-Z rail. The list shown is the repository's list minus
 * hidden apps, in alphabetical or custom order, optionally headed by the apps installed in the last
 * 7 days. updateApps() keeps the list and re-reads the settings; typing in the search field only
 * filters. A tap launches and closes, a long press opens the app menu and starts a drag to the home
 * screen (the launcher closes the drawer once the finger moves), and a downward swipe while the grid
 * is at its top closes the drawer.
 */
package de.selvotix.launcher.ui

import android.annotation.SuppressLint
import android.app.Dialog
import android.content.Context
import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.view.HapticFeedbackConstants
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import de.selvotix.launcher.R
import de.selvotix.launcher.core.IconGeometry
import de.selvotix.launcher.core.Prefs
import de.selvotix.launcher.core.UiKit
import de.selvotix.launcher.core.dp
import de.selvotix.launcher.core.dpf
import de.selvotix.launcher.core.openAppInfo
import de.selvotix.launcher.data.AppEntry
import de.selvotix.launcher.data.AppRepository
import de.selvotix.launcher.data.IconLoader
import de.selvotix.launcher.ui.home.AppTileView
import de.selvotix.launcher.ui.home.HomeDrag
import kotlin.math.abs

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

    /** Everything the repository last handed to updateApps(), hidden apps included. */
    private var all: List<AppEntry> = emptyList()
    /** The grid's rows: a String is a full-width header, an AppEntry a tile. */
    private val rows = mutableListOf<Any>()
    /** Index in [rows] where the full list starts, after the new-apps section if there is one. */
    private var allStart = 0
    private val search = EditText(context)
    private val grid = GridLayoutManager(context, prefs.drawerColumns)
    private val recycler = RecyclerView(context)
    private val adapter = DrawerAdapter()
    private val rail = AlphabetIndexView(context) { scrollToLetter(it) }
    private val touchSlop = ViewConfiguration.get(context).scaledTouchSlop
    private var downX = 0f
    private var downY = 0f
    /** The app menu of the last long press; closing the drawer closes it too. */
    private var menu: Dialog? = null

    init {
        visibility = GONE
        setBackgroundColor(UiKit.BG)
        // Touches on empty parts of the panel must not fall through to the home screen below.
        isClickable = true

        search.apply {
            setHint(R.string.search_apps)
            setSingleLine()
            inputType = InputType.TYPE_CLASS_TEXT
            setTextColor(UiKit.TEXT)
            setHintTextColor(UiKit.TEXT_TERTIARY)
            background = UiKit.rounded(UiKit.SURFACE, context.dpf(14), UiKit.DIVIDER, 1f)
            setPadding(context.dp(14), context.dp(12), context.dp(14), context.dp(12))
            addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
                override fun afterTextChanged(s: Editable?) = refresh()
            })
        }
        grid.spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
            override fun getSpanSize(position: Int) = if (rows[position] is String) grid.spanCount else 1
        }
        recycler.apply {
            layoutManager = grid
            itemAnimator = null
            overScrollMode = OVER_SCROLL_NEVER
        }
        // A drag on the rail picks letters and must not be taken for the swipe that closes.
        rail.setOnTouchListener { v, e ->
            if (e.actionMasked == MotionEvent.ACTION_DOWN) v.parent.requestDisallowInterceptTouchEvent(true)
            false
        }

        val body = LinearLayout(context).apply {
            orientation = LinearLayout.HORIZONTAL
            // Baseline alignment would first measure the grid without a height limit, and its first
            // rows would take their height from the estimate instead of the grid's real height.
            isBaselineAligned = false
            addView(recycler, LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 1f))
            addView(rail, LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT).apply {
                leftMargin = context.dp(4)
            })
        }
        val column = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(context.dp(12), UiKit.statusBarHeight(context) + context.dp(8),
                context.dp(8), UiKit.navBarHeight(context))
            addView(search, LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT).apply {
                bottomMargin = context.dp(8)
            })
            addView(body, LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f))
        }
        addView(column, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        applyPrefs()
    }

    fun open(focusSearch: Boolean = false) {
        visibility = VISIBLE
        grid.scrollToPosition(0)
        if (focusSearch && search.visibility == VISIBLE) {
            search.requestFocus()
            context.getSystemService(InputMethodManager::class.java)?.showSoftInput(search, 0)
        }
    }

    fun close() {
        visibility = GONE
        menu?.dismiss()
        menu = null
        // The next opening starts unfiltered.
        search.text.clear()
        search.clearFocus()
        context.getSystemService(InputMethodManager::class.java)?.hideSoftInputFromWindow(windowToken, 0)
    }

    fun updateApps(list: List<AppEntry>) {
        all = list
        applyPrefs()
    }

    /** Re-reads the drawer settings; setting the adapter again rebuilds the tiles with them. */
    private fun applyPrefs() {
        search.visibility = if (prefs.drawerSearch) VISIBLE else GONE
        if (!prefs.drawerSearch) search.text.clear()
        rail.visibility = if (prefs.drawerAlphabet) VISIBLE else GONE
        grid.spanCount = prefs.drawerColumns
        recycler.adapter = adapter
        refresh()
    }

    /** Rebuilds [rows] from the kept list, the settings and the search text. */
    private fun refresh() {
        val hidden = prefs.hiddenApps
        // Hidden entries are AppEntry keys, or bare package names from a Nova import.
        var list = all.filter { it.key !in hidden && it.packageName !in hidden }
        if (prefs.drawerSort == "custom") {
            // drawerOrder holds AppEntry.key values joined by "\n", in the user's order. Keys of
            // apps no longer installed are ignored; apps not listed follow in repository (label)
            // order, which the stable sort keeps.
            val rank = prefs.drawerOrder.split("\n").withIndex().associate { it.value to it.index }
            list = list.sortedBy { rank[it.key] ?: Int.MAX_VALUE }
        }
        val query = search.text.toString().trim()
        if (query.isNotEmpty()) list = list.filter { it.label.contains(query, ignoreCase = true) }
        rows.clear()
        // While searching, the matches are shown once, without the new-apps section.
        val since = System.currentTimeMillis() - NEW_APP_MS
        val fresh = if (prefs.drawerNewApps && query.isEmpty()) list.filter { it.firstInstallTime >= since } else emptyList()
        if (fresh.isNotEmpty()) {
            rows.add(context.getString(R.string.new_apps))
            rows.addAll(fresh)
            rows.add(context.getString(R.string.apps))
        }
        allStart = rows.size
        rows.addAll(list)
        adapter.notifyDataSetChanged()
    }

    private fun scrollToLetter(letter: Char) {
        val index = (allStart until rows.size)
            .firstOrNull { (rows[it] as AppEntry).label.startsWith(letter, ignoreCase = true) } ?: return
        grid.scrollToPositionWithOffset(index, 0)
    }

    private fun launch(entry: AppEntry) {
        close()
        onLaunch(entry)
    }

    private fun longPress(entry: AppEntry, view: View, rawX: Float, rawY: Float) {
        view.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS)
        menu = Dialogs.sheet(context, entry.label, entry.packageName, listOf(
            MenuAction(context.getString(R.string.add_to_home), iconRes = R.drawable.ic_add) {
                onAddToHome(entry)
                close()
            },
            MenuAction(context.getString(R.string.app_info), iconRes = R.drawable.ic_info) {
                context.openAppInfo(entry.packageName)
            },
            MenuAction(context.getString(R.string.hide_app), iconRes = R.drawable.ic_visibility_off) {
                prefs.hiddenApps = prefs.hiddenApps + entry.key
                refresh()
            },
            MenuAction(context.getString(R.string.uninstall), iconRes = R.drawable.ic_delete, destructive = true) {
                onUninstall(entry)
            }
        ))
        HomeDrag.startFromDrawer(view, entry, rawX, rawY)
    }

    /** A downward pull while the grid shows its top is taken from the grid and closes the drawer. */
    override fun onInterceptTouchEvent(e: MotionEvent): Boolean {
        when (e.actionMasked) {
            MotionEvent.ACTION_DOWN -> { downX = e.x; downY = e.y }
            MotionEvent.ACTION_MOVE -> {
                val dy = e.y - downY
                return dy > touchSlop && dy > abs(e.x - downX) && !recycler.canScrollVertically(-1)
            }
        }
        return false
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(e: MotionEvent): Boolean {
        if (e.actionMasked == MotionEvent.ACTION_UP && e.y - downY > dp(SWIPE_CLOSE_DP)) close()
        return true
    }

    private class Holder(view: View) : RecyclerView.ViewHolder(view) {
        var downRawX = 0f
        var downRawY = 0f
    }

    private inner class DrawerAdapter : RecyclerView.Adapter<Holder>() {
        override fun getItemCount() = rows.size
        override fun getItemViewType(position: Int) = if (rows[position] is String) HEADER else TILE

        @SuppressLint("ClickableViewAccessibility")
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {
            if (viewType == HEADER) return Holder(UiKit.sectionTitle(context, "").apply {
                layoutParams = RecyclerView.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)
            })
            val rowHeight = drawerRowHeightPx(context, prefs, parent)
            val tile = AppTileView(
                context, icons,
                drawerIconSizeDp(context, prefs, prefs.drawerShowLabels, parent, rowHeight),
                prefs.drawerShowLabels, false, false,
                prefs.labelSizeSp, prefs.labelFont,
                prefs.iconStyle, prefs.iconCornerRadiusDp
            )
            tile.layoutParams = RecyclerView.LayoutParams(LayoutParams.MATCH_PARENT, rowHeight)
            // Only records where the finger went down, for the drag a long press starts.
            return Holder(tile).also { holder ->
                tile.setOnTouchListener { _, e ->
                    if (e.actionMasked == MotionEvent.ACTION_DOWN) {
                        holder.downRawX = e.rawX
                        holder.downRawY = e.rawY
                    }
                    false
                }
            }
        }

        override fun onBindViewHolder(holder: Holder, position: Int) {
            val row = rows[position]
            if (row is String) {
                (holder.itemView as TextView).text = row.uppercase()
                return
            }
            val entry = row as AppEntry
            val tile = holder.itemView as AppTileView
            tile.bind(entry.packageName, entry.activityName, entry.label)
            tile.setOnClickListener { launch(entry) }
            tile.setOnLongClickListener {
                longPress(entry, tile, holder.downRawX, holder.downRawY)
                true
            }
        }
    }

    private companion object {
        const val HEADER = 0
        const val TILE = 1
        const val NEW_APP_MS = 7L * 24 * 60 * 60 * 1000
        const val SWIPE_CLOSE_DP = 72
    }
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
