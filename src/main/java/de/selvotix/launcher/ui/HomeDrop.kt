package de.selvotix.launcher.ui

import android.graphics.PointF
import android.graphics.RectF
import android.view.DragEvent
import android.view.View
import android.view.ViewConfiguration
import de.selvotix.launcher.core.dpf
import de.selvotix.launcher.model.HomeItem
import de.selvotix.launcher.model.ItemKind
import de.selvotix.launcher.ui.home.HomeDrag
import de.selvotix.launcher.ui.home.HomeDragPayload
import kotlin.math.hypot

/** Near the pager's left or right edge a drag flips the page. */
private const val FLIP_EDGE_DP = 28

/** The home screen's drag listener: previews while dragging, places the item on drop. */
internal fun LauncherActivity.onHomeDrag(event: DragEvent): Boolean {
    val payload = event.localState as? HomeDragPayload ?: HomeDrag.active ?: return false
    when (event.action) {
        DragEvent.ACTION_DRAG_STARTED -> {
            menuSheet?.hide()
            showGrids(true)
        }
        DragEvent.ACTION_DRAG_LOCATION -> dragOver(payload, event.x, event.y)
        DragEvent.ACTION_DRAG_EXITED -> clearDropPreview()
        DragEvent.ACTION_DROP -> {
            clearDropPreview()
            return drop(payload, event.x, event.y)
        }
        DragEvent.ACTION_DRAG_ENDED -> {
            HomeDrag.active = null
            clearDropPreview()
            showGrids(editMode)
            menuSheet?.dismiss()
            menuSheet = null
            // A folder whose app landed elsewhere closes; after a cancelled drag it shows again.
            folderOverlay?.let { if (event.result) it.closeNow() else it.visibility = View.VISIBLE }
        }
    }
    return true
}

private fun LauncherActivity.showGrids(visible: Boolean) {
    for (i in 0 until pager.childCount) pager.pageViewAt(i)?.setGridVisible(visible)
}

private fun LauncherActivity.clearDropPreview() {
    for (i in 0 until pager.childCount) pager.pageViewAt(i)?.showDropPreview(null)
    dock.setDropTarget(null)
}

/** [x], [y] of the root, in [view]'s own coordinates. */
private fun LauncherActivity.localIn(view: View, x: Float, y: Float): PointF {
    val rootAt = IntArray(2).also(root::getLocationInWindow)
    val viewAt = IntArray(2).also(view::getLocationInWindow)
    return PointF(x - (viewAt[0] - rootAt[0]), y - (viewAt[1] - rootAt[1]))
}

private fun LauncherActivity.overDock(item: HomeItem, point: PointF): Boolean =
    (item.kind == ItemKind.APP || item.kind == ItemKind.FOLDER) && point.y >= 0f && point.y <= dock.height

internal fun LauncherActivity.findItem(id: String): HomeItem? =
    (layout.pages.flatMap { it.items } + layout.dock).firstOrNull { it.id == id }

/** The item a drag moves: a new app from the drawer, an app in a folder, or a home or dock item. */
private fun LauncherActivity.draggedItem(payload: HomeDragPayload): HomeItem? = when {
    payload.fromDrawer -> payload.drawerHomeItem()
    payload.fromFolderId != null -> findItem(payload.fromFolderId)?.folder?.firstOrNull { it.id == payload.itemId }
    else -> findItem(payload.itemId)
}

/** The folder an app is dragged out of, while it still shows with the app's menu. */
private fun LauncherActivity.sourceFolder(payload: HomeDragPayload): FolderOverlay? =
    folderOverlay?.takeIf { payload.fromFolderId != null && it.visibility == View.VISIBLE }

private fun LauncherActivity.dragOver(payload: HomeDragPayload, x: Float, y: Float) {
    // An app from the drawer or a folder: once the finger moves, drawer or folder and the app menu
    // make way for the home screen.
    val folder = sourceFolder(payload)
    if (payload.fromDrawer && drawer.isOpen || folder != null) {
        val rootAt = IntArray(2).also(root::getLocationOnScreen)
        val moved = hypot(rootAt[0] + x - payload.startRawX, rootAt[1] + y - payload.startRawY)
        if (moved <= ViewConfiguration.get(this).scaledTouchSlop) return
        if (folder != null) folder.makeWayForDrag() else drawer.close()
    }
    val item = draggedItem(payload) ?: return
    clearDropPreview()
    val inDock = localIn(dock, x, y)
    if (overDock(item, inDock)) {
        dock.setDropTarget(dock.slotIndexAt(inDock.x).takeIf { it >= 0 })
        return
    }
    val inPage = localIn(pager, x, y)
    val edge = dpf(FLIP_EDGE_DP)
    if (inPage.x < edge) pager.flipForDrag(-1) else if (inPage.x > pager.width - edge) pager.flipForDrag(1)
    pager.currentPageView()?.let { it.showDropPreview(it.previewDrop(item, inPage.x, inPage.y)) }
}

private fun LauncherActivity.drop(payload: HomeDragPayload, x: Float, y: Float): Boolean {
    val item = draggedItem(payload) ?: return false
    // A locked desktop keeps its items where they are; apps from the drawer may still be placed,
    // unless the drag never left the open drawer or folder.
    if (prefs.lockDesktop && !payload.fromDrawer || payload.fromDrawer && drawer.isOpen || sourceFolder(payload) != null) return false
    val inDock = localIn(dock, x, y)
    val placed = if (overDock(item, inDock)) dropOnDock(item, dock.slotIndexAt(inDock.x))
    else localIn(pager, x, y).let { dropOnPage(item, pager.currentPage, it.x, it.y) }
    if (placed) {
        saveLayout()
        rebuildAll()
    }
    return placed
}

private fun LauncherActivity.dropOnDock(item: HomeItem, slot: Int): Boolean {
    if (slot < 0) return false
    val occupant = layout.dock.firstOrNull { it.dockSlot == slot && it !== item }
    if (occupant?.kind == ItemKind.FOLDER && item.kind == ItemKind.APP) {
        detach(item)
        occupant.folder += item
        return true
    }
    val target = when {
        occupant == null -> slot
        // Within the dock the two items swap; from elsewhere the item takes the first free slot.
        layout.dock.any { it === item } -> slot.also { occupant.dockSlot = item.dockSlot }
        else -> dock.freeSlot(shownDock).takeIf { it >= 0 } ?: return false
    }
    detach(item)
    item.dockSlot = target
    layout.dock += item
    return true
}

/** Drops [item] at [x], [y] of the page; an app dropped onto an app makes a folder, onto a folder joins it. */
private fun LauncherActivity.dropOnPage(item: HomeItem, pageIndex: Int, x: Float, y: Float): Boolean {
    val pageView = pager.pageViewAt(pageIndex) ?: return false
    val page = layout.pages[pageIndex]
    if (item.kind == ItemKind.APP) {
        // appRects lists the page's apps and folders in item order, without the dragged one.
        val targets = page.items.filter { (it.kind == ItemKind.APP || it.kind == ItemKind.FOLDER) && it.id != item.id }
        val target = targets.zip(pageView.appRects(item.id)).firstOrNull { (_, rect) -> rect.contains(x, y) }?.first
        if (target != null) {
            detach(item)
            if (target.kind == ItemKind.FOLDER) target.folder += item
            else page.items[page.items.indexOfFirst { it === target }] = HomeItem(kind = ItemKind.FOLDER).apply {
                copyGeometryFrom(target)
                folder += target
                folder += item
            }
            return true
        }
    }
    val geometry = pageView.geometryForDrop(item, x, y)
    detach(item)
    item.xDp = geometry.xDp
    item.yDp = geometry.yDp
    item.wDp = geometry.wDp
    item.hDp = geometry.hDp
    item.cellX = geometry.cellX
    item.cellY = geometry.cellY
    item.dockSlot = -1
    page.items += item
    return true
}

/** Takes [item] off its page, the dock or the folder holding it. */
internal fun LauncherActivity.detach(item: HomeItem) {
    layout.pages.forEach { page -> page.items.removeAll { it === item } }
    layout.dock.removeAll { it === item }
    (layout.pages.flatMap { it.items } + layout.dock).forEach { holder -> holder.folder.removeAll { it === item } }
}

/** Puts [item] into the first free cell of the page, scanning rows from the top; icons sit centred in their cell. */
internal fun LauncherActivity.placeOnPage(item: HomeItem, pageIndex: Int) {
    val metrics = metrics()
    val page = layout.pages[pageIndex]
    val isIcon = item.kind == ItemKind.APP || item.kind == ItemKind.FOLDER
    if (isIcon) {
        item.wDp = metrics.iconTileWDp
        item.hDp = metrics.iconTileHDp
    }
    val taken = page.items.map { RectF(it.xDp, it.yDp, it.xDp + it.wDp, it.yDp + it.hDp) }
    val cells = (0 until metrics.rows).flatMap { cy -> (0 until metrics.columns).map { cx -> cx to cy } }
    val free = cells.firstNotNullOfOrNull { (cx, cy) ->
        val left = cx * metrics.cellWDp + if (isIcon) (metrics.cellWDp - item.wDp) / 2f else 0f
        val top = cy * metrics.cellHDp + if (isIcon) (metrics.cellHDp - item.hDp) / 2f else 0f
        val rect = RectF(left, top, left + item.wDp, top + item.hDp)
        val fits = rect.right <= metrics.widthDp + 0.5f && rect.bottom <= metrics.heightDp + 0.5f
        if (fits && taken.none { RectF.intersects(it, rect) }) Triple(cx, cy, rect) else null
    }
    val (cellX, cellY, rect) = free ?: Triple(0, 0, RectF(0f, 0f, item.wDp, item.hDp))
    item.cellX = cellX
    item.cellY = cellY
    item.xDp = rect.left
    item.yDp = rect.top
    item.dockSlot = -1
    page.items += item
}

/** Opens a folder over the home screen; its changes are saved and shown at once. */
internal fun LauncherActivity.openFolder(item: HomeItem, anchor: View) {
    folderOverlay?.closeNow()
    lateinit var overlay: FolderOverlay
    overlay = FolderOverlay(root, item, prefs, icons, apps, anchor,
        onLaunch = { onLaunch(it) },
        onChanged = {
            saveLayout()
            rebuildAll()
        },
        onMoveToHome = { app ->
            item.folder.removeAll { it === app }
            placeOnPage(app, pager.currentPage)
            saveLayout()
            rebuildAll()
        },
        onDelete = { removeItem(item) },
        onClosed = { if (folderOverlay === overlay) folderOverlay = null })
    folderOverlay = overlay
    overlay.show()
}
