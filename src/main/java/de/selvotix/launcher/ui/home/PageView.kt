/*
 * Shows one home-screen page as a FrameLayout. `bind` stores the page model, metrics, index and
 * edit mode, then `rebuild` clears all children, re-adds the grid overlay and wraps each item in a
 * HomeItemContainer placed by dp-to-px margins. Containers are indexed by item id in `containers`,
 * and each container's tag holds that id so the hit-test methods can map a child back to its model
 * item. During a drag, `geometryForDrop` turns a touch point into a snapped, rounded rect plus
 * cell, and `previewDrop` converts that back to px for the grid preview. Taps, menus, resizes and
 * launches all leave through the nullable `callbacks`.
 */
package de.selvotix.launcher.ui.home

import android.content.Context
import android.graphics.RectF
import android.view.HapticFeedbackConstants
import android.view.View
import android.widget.FrameLayout
import de.selvotix.launcher.core.Prefs
import de.selvotix.launcher.core.toast
import de.selvotix.launcher.data.AppRepository
import de.selvotix.launcher.data.IconLoader
import de.selvotix.launcher.model.HomeItem
import de.selvotix.launcher.model.ItemKind
import de.selvotix.launcher.model.PageModel
import kotlin.math.roundToInt

class PageView(
    context: Context,
    private val prefs: Prefs,
    private val icons: IconLoader,
    private val apps: AppRepository
) : FrameLayout(context) {

    /**
     * Null until `bind`; while null, `rebuild` shows only the grid and `geometryForDrop` returns
     * the item's stored geometry.
     */
    var metrics: PageMetrics? = null; private set
    var page: PageModel? = null; private set
    var pageIndex = 0; private set
    var editMode = false; private set
    /**
     * Every call goes through `?.`, so events are silently dropped while no listener is set.
     */
    var callbacks: Callbacks? = null

    // Last snapped position, so the haptic tick only fires when the snap target changes.
    private var lastSnapKey: String? = null

    /**
     * Always child 0, because `rebuild` re-adds it before any item; it receives metrics, the
     * grid-visibility flag and the drop-preview rect.
     */
    private val grid = GridOverlayView(context)
    /**
     * Insertion order follows page item order; cleared on every `rebuild`, so references held
     * elsewhere go stale after a rebuild.
     */
    private val containers = LinkedHashMap<String, HomeItemContainer>()

    init {
        // Lets containers and their handles draw beyond their own bounds.
        clipChildren = false
        clipToPadding = false
        addView(grid, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
    }

    fun bind(page: PageModel, metrics: PageMetrics, pageIndex: Int, editMode: Boolean) {
        this.page = page; this.metrics = metrics; this.pageIndex = pageIndex; this.editMode = editMode
        rebuild()
    }

    fun setEditMode(edit: Boolean) {
        // The grid is only shown when editing and `showGridWhileEditing` is on.
        if (editMode == edit) return
        editMode = edit
        containers.values.forEach { it.editMode = edit }
        grid.showGrid = edit && prefs.showGridWhileEditing
    }

    fun rebuild() {
        // `removeAllViews` also detaches the grid, which is why it is added again on the next
        // line.
        removeAllViews(); containers.clear()
        addView(grid, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        val m = metrics ?: return
        grid.metrics = m
        grid.showGrid = editMode && prefs.showGridWhileEditing
        page?.items?.forEach { addItem(it, m) }
    }

    private fun addItem(item: HomeItem, m: PageMetrics) {
        val den = resources.displayMetrics.density
        val iconLike = item.kind == ItemKind.APP || item.kind == ItemKind.FOLDER
        // App tiles ignore the stored size and use the metrics tile size; every other kind uses
        // its stored size.
        val w0 = if (item.kind == ItemKind.APP) m.iconTileWDp else item.wDp
        val h0 = if (item.kind == ItemKind.APP) m.iconTileHDp else item.hDp
        // The `max` keeps the upper bound at or above the minimum, so `coerceIn` cannot throw on a
        // tiny page: widthDp 20 gives the range 24..24.
        val wDp = w0.coerceIn(24f, kotlin.math.max(24f, m.widthDp))
        val hDp = h0.coerceIn(32f, kotlin.math.max(32f, m.heightDp))
        // Icons snap to their grid slot; other kinds are only clamped inside the page, e.g.
        // widthDp 360, wDp 200, xDp 300 gives 160.
        val posDp = if (iconLike) m.snapIconPosition(item.xDp, item.yDp, wDp, hDp)
        else item.xDp.coerceIn(0f, kotlin.math.max(0f, m.widthDp - wDp)) to
                item.yDp.coerceIn(0f, kotlin.math.max(0f, m.heightDp - hDp))
        val xDp = posDp.first; val yDp = posDp.second

        val content: View = when (item.kind) {
            ItemKind.APP -> buildAppTile(item, m)
            ItemKind.FOLDER -> FolderPreviewView(context, item, icons, prefs.showLabels, prefs.labelSizeSp,
                prefs.labelFont, prefs.iconStyle, prefs.iconCornerRadiusDp).apply {
                setOnClickListener {
                    // `editMode` is read at click time, so toggling edit mode without a rebuild
                    // still switches between menu and open.
                    if (editMode) callbacks?.onItemMenu(item, this)
                    else callbacks?.onOpenFolder(item, this)
                }
            }
            ItemKind.CLOCK -> ClockWidgetView(context, prefs.widgetCornerRadiusDp).apply {
                onClockClick = { callbacks?.onClock() }
            }
            ItemKind.SEARCH -> SearchWidgetView(context, prefs.widgetCornerRadiusDp).apply {
                onClickAction = { callbacks?.onSearch() }
            }
            ItemKind.WIDGET -> WidgetFrameView(context, item, prefs.widgetCornerRadiusDp).apply {
                onUnavailable = { callbacks?.onWidgetUnavailable(item) }
            }
            // A launch from the stack is wrapped in a fresh app HomeItem built from package and
            // activity.
            ItemKind.STACK -> WidgetStackView(context, item, prefs, icons, apps,
                { pkg, act -> callbacks?.onLaunch(HomeItem.app(pkg, act)) },
                { callbacks?.onWidgetUnavailable(item) })
        }

        val resizable = item.kind != ItemKind.APP && item.kind != ItemKind.FOLDER
        // The first lambda measures from the stored, unsnapped position to the page's right and
        // bottom edges, floored at 64 x 48 dp; e.g. widthDp 360 and xDp 320 gives 64, not 40.
        val container = HomeItemContainer(context, item, resizable,
            {
                (m.widthDp - item.xDp).coerceAtLeast(64f) to (m.heightDp - item.yDp).coerceAtLeast(48f)
            },
            { menuItem, anchor -> callbacks?.onItemMenu(menuItem, anchor) },
            { dragged, view ->
                val isWidget = dragged.kind == ItemKind.WIDGET || dragged.kind == ItemKind.STACK ||
                        dragged.kind == ItemKind.CLOCK || dragged.kind == ItemKind.SEARCH
                // With the desktop locked, widget-like items still open their menu on long press,
                // while icons only show a toast.
                if (prefs.lockDesktop) {
                    if (isWidget) callbacks?.onItemMenu(dragged, view)
                    else context.toast("Startbildschirm ist gesperrt")
                } else {
                    // Start the drag from the touch origin if known, else from the view's center.
                    val loc = IntArray(2)
                    view.getLocationOnScreen(loc)
                    view.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS)
                    val hc = view as? HomeItemContainer
                    // Uses the raw touch-down point only when the container marks it valid;
                    // otherwise it uses the view's on-screen center.
                    val sx = if (hc != null && hc.dragOriginValid) hc.dragStartRawX else loc[0] + view.width / 2f
                    val sy = if (hc != null && hc.dragOriginValid) hc.dragStartRawY else loc[1] + view.height / 2f
                    val started = HomeDrag.start(view, dragged, pageIndex, false, sx, sy)
                    // `start` returns false when no drag began, and the menu is shown instead.
                    if (!started) callbacks?.onItemMenu(dragged, view) // fall back to the menu
                }
            },
            { resized, w, h, commit -> callbacks?.onResize(resized, w, h, commit) },
            true)
        // The grid has no String tag, so `itemAt` skips it.
        container.tag = item.id
        container.setContent(content, false)
        // Set after `setContent` so the handles match the current mode.
        container.editMode = editMode // force handles sync
        containers[item.id] = container

        // `toInt` truncates, e.g. 48.5 dp at density 2.75 is 133.375, which becomes 133 px.
        val lp = LayoutParams((wDp * den).toInt(), (hDp * den).toInt())
        lp.leftMargin = (xDp * den).toInt()
        lp.topMargin = (yDp * den).toInt()
        addView(container, lp)
    }

    private fun buildAppTile(item: HomeItem, m: PageMetrics): AppTileView {
        val tile = AppTileView(context, icons, m.iconSizeDp, prefs.showLabels, prefs.labelsTwoLines,
            labelSizeSp = prefs.labelSizeSp, labelFont = prefs.labelFont, iconStyle = prefs.iconStyle,
            cornerRadiusDp = prefs.iconCornerRadiusDp)
        val app = apps.find(item.packageName, item.activityName)
        tile.bind(item.packageName, item.activityName,
            item.customLabel ?: app?.label ?: item.activityName.substringAfterLast('.'))
        tile.setOnClickListener {
            if (editMode) callbacks?.onItemMenu(item, tile) else callbacks?.onLaunch(item)
        }
        return tile
    }

    // -- geometry / drop targeting ----------------------------------------

    fun geometryForDrop(item: HomeItem, xPx: Float, yPx: Float): DropGeometry {
        val m = metrics ?: return DropGeometry(item.xDp, item.yDp, item.wDp, item.hDp,
            item.cellX, item.cellY)
        val iconLike = item.kind == ItemKind.APP || item.kind == ItemKind.FOLDER
        val w = if (item.kind == ItemKind.APP) m.iconTileWDp else item.wDp
        val h = if (item.kind == ItemKind.APP) m.iconTileHDp else item.hDp
        // Center the dragged item on the touch point, then refine onto nearby item edges/centers.
        // Everything below stays in device px until the rounded conversion at the end.
        var rectPx = m.rectCentered(xPx, yPx, w, h)
        // Non-icon items first snap to nearby edges or centers; the clamp runs only when a snap
        // actually moved the rect.
        if (!iconLike) {
            val snap = snapToNeighbors(rectPx, m, item.id)
            if (snap.first != 0f || snap.second != 0f) {
                rectPx.offset(snap.first, snap.second)
                clampRect(rectPx, m)
            }
            rectPx = m.snapPositionToPixelStep(rectPx, prefs.pixelStepPx)
        }
        val drawRectPx: RectF
        if (iconLike) {
            // Snap icons to their grid position, then convert back to px.
            val pos = m.snapIconPosition(m.pxToDp(rectPx.left), m.pxToDp(rectPx.top), w, h)
            drawRectPx = RectF(
                pos.first * m.density, pos.second * m.density,
                (pos.first + w) * m.density, (pos.second + h) * m.density)
        } else {
            var res = rectPx
            if (prefs.widgetGridSnap) res = m.snapWidgetSize(res)
            res = m.snapPositionToPixelStep(res, prefs.pixelStepPx)
            // Every other item on the page counts as an obstacle, icons included, using their
            // stored positions and sizes.
            if (!prefs.allowWidgetOverlap) {
                val others = page?.items?.filter { it.id != item.id }?.map {
                    RectF(it.xDp * m.density, it.yDp * m.density,
                        (it.xDp + it.wDp) * m.density, (it.yDp + it.hDp) * m.density)
                } ?: emptyList()
                res = m.nearestFreeMove(res, others)
            }
            drawRectPx = res
        }
        // Icons pick their cell from a dp center and other kinds from a px center.
        val cell = if (iconLike)
            m.cellForCenterDp(drawRectPx.centerX() / m.density, drawRectPx.centerY() / m.density)
        else m.cellForCenter(drawRectPx.centerX(), drawRectPx.centerY())
        // The returned geometry is rounded to 2 decimals.
        fun r2(v: Float) = Math.rint((v * 100f).toDouble()).toFloat() / 100f
        // e.g. 10.456 dp becomes 1045.6, rounds to 1046 and then to 10.46.
        return DropGeometry(r2(drawRectPx.left / m.density), r2(drawRectPx.top / m.density),
            r2(drawRectPx.width() / m.density), r2(drawRectPx.height() / m.density),
            cell.first, cell.second)
    }

    /** Nearest left/center/right + top/center/bottom neighbor snap within [SNAP_DISTANCE_DP]. */
    private fun snapToNeighbors(rect: RectF, m: PageMetrics, excludeId: String): Pair<Float, Float> {
        // Best distances start at the threshold, so only offsets strictly under it count; each
        // axis picks its smallest offset on its own, across all neighbors.
        val threshold = m.dpToPx(SNAP_DISTANCE_DP)
        var bestX = threshold; var snapDx = 0f
        var bestY = threshold; var snapDy = 0f
        (page?.items?.filter { it.id != excludeId } ?: emptyList()).forEach { other ->
            val left = other.xDp * m.density; val top = other.yDp * m.density
            val right = (other.xDp + other.wDp) * m.density; val bottom = (other.yDp + other.hDp) * m.density
            val cx = (left + right) / 2f; val cy = (top + bottom) / 2f
            // Candidate offsets align left-to-left, center-to-center and right-to-right; e.g.
            // rect.left 100 and neighbor left 104 gives 4, accepted when the threshold at density
            // 2 is 14 px.
            for (edge in floatArrayOf(left - rect.left, cx - rect.centerX(), right - rect.right)) {
                if (kotlin.math.abs(edge) < bestX) { bestX = kotlin.math.abs(edge); snapDx = edge }
            }
            for (edge in floatArrayOf(top - rect.top, cy - rect.centerY(), bottom - rect.bottom)) {
                if (kotlin.math.abs(edge) < bestY) { bestY = kotlin.math.abs(edge); snapDy = edge }
            }
        }
        // Light haptic tick when a new neighbor snap activates.
        val snapKey = if (snapDx != 0f || snapDy != 0f)
            "${(rect.left + snapDx).roundToInt()}:${(rect.top + snapDy).roundToInt()}" else null
        // The tick fires only when the snapped position changes; because the key resets to null
        // when no snap applies, re-entering the same snap ticks again.
        if (snapKey != null && snapKey != lastSnapKey)
            performHapticFeedback(HapticFeedbackConstants.CLOCK_TICK)
        lastSnapKey = snapKey
        return snapDx to snapDy
    }

    private fun clampRect(rect: RectF, m: PageMetrics) {
        // If the rect is wider than the page, the left-edge branch wins and the right side stays
        // out of bounds.
        val dx = when { rect.left < 0 -> -rect.left; rect.right > m.widthPx -> m.widthPx - rect.right; else -> 0f }
        val dy = when { rect.top < 0 -> -rect.top; rect.bottom > m.heightPx -> m.heightPx - rect.bottom; else -> 0f }
        if (dx != 0f || dy != 0f) rect.offset(dx, dy)
    }

    fun previewDrop(item: HomeItem, xPx: Float, yPx: Float): RectF {
        val m = metrics ?: return RectF()
        // Runs the full drop computation again, so it can also fire the snap haptic and update
        // `lastSnapKey`.
        val geo = geometryForDrop(item, xPx, yPx)
        val den = m.density
        return RectF(geo.xDp * den, geo.yDp * den, (geo.xDp + geo.wDp) * den, (geo.yDp + geo.hDp) * den)
    }

    fun showDropPreview(rect: RectF?) { grid.preview = rect }
    fun setGridVisible(visible: Boolean) { grid.showGrid = visible && prefs.showGridWhileEditing }

    fun itemById(id: String): HomeItem? = page?.items?.find { it.id == id }

    fun itemAt(xPx: Float, yPx: Float): HomeItem? {
        // Walks from the last-added child, the topmost one, so overlapping items resolve to the
        // one drawn on top; bounds are inclusive and the point is in this view's coordinates.
        for (i in childCount - 1 downTo 0) {
            val child = getChildAt(i)
            val id = child.tag as? String ?: continue
            if (xPx >= child.left && xPx <= child.right && yPx >= child.top && yPx <= child.bottom) return itemById(id)
        }
        return null
    }

    /** Clock/widget/stack under a point, else null. */
    fun widgetAt(xPx: Float, yPx: Float): HomeItem? {
        val item = itemAt(xPx, yPx) ?: return null
        return if (item.kind == ItemKind.CLOCK || item.kind == ItemKind.WIDGET || item.kind == ItemKind.STACK)
            item else null
    }

    /** True if a resize handle of an item container lies under this point. */
    fun resizeHandleAt(xPx: Float, yPx: Float): Boolean {
        for (i in childCount - 1 downTo 0) {
            // Non-container children such as the grid are skipped.
            val cc = getChildAt(i) as? HomeItemContainer ?: continue
            if (xPx < cc.left || xPx > cc.right || yPx < cc.top || yPx > cc.bottom) continue
            // The container receives coordinates relative to its own top-left corner.
            if (cc.isResizeHandleAt(xPx - cc.left, yPx - cc.top)) return true
        }
        return false
    }

    /** Rects of all app/folder items on this page, in px. */
    fun appRects(excludeId: String? = null): List<RectF> {
        // Rects come from stored model sizes, not the tile size that `addItem` uses for apps.
        val pageModel = page ?: return emptyList()
        val den = resources.displayMetrics.density
        return pageModel.items.filter { (it.kind == ItemKind.APP || it.kind == ItemKind.FOLDER) && it.id != excludeId }
            .map { RectF(it.xDp * den, it.yDp * den, (it.xDp + it.wDp) * den, (it.yDp + it.hDp) * den) }
    }

    fun containerFor(id: String): HomeItemContainer? = containers[id]

    /**
     * Applies the stored values directly, without the clamping or snapping that `addItem`
     * performs; items without a container are ignored.
     */
    fun updateGeometry(item: HomeItem) {
        val container = containers[item.id] ?: return
        val den = resources.displayMetrics.density
        val lp = container.layoutParams as LayoutParams
        lp.width = (item.wDp * den).toInt(); lp.height = (item.hDp * den).toInt()
        lp.leftMargin = (item.xDp * den).toInt(); lp.topMargin = (item.yDp * den).toInt()
        container.layoutParams = lp
    }

    /**
     * Contract for the host screen; `onResize` receives a `commit` flag alongside each size
     * update.
     */
    interface Callbacks {
        fun onLaunch(item: HomeItem)
        fun onOpenFolder(item: HomeItem, anchor: View)
        fun onClock()
        fun onSearch()
        fun onItemMenu(item: HomeItem, anchor: View)
        fun onResize(item: HomeItem, wDp: Float, hDp: Float, commit: Boolean)
        fun onWidgetUnavailable(item: HomeItem)
    }

    companion object {
        /** Neighbor snapping: activate when within this many dp (converted to px via density). */
        private const val SNAP_DISTANCE_DP = 7f
    }
}
