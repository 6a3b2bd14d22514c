package de.selvotix.launcher.ui.home

import android.content.ClipData
import android.view.View
import de.selvotix.launcher.data.AppEntry
import de.selvotix.launcher.model.HomeItem

object HomeDrag {

    /**
     * The payload of the drag [start] began, until the launcher sees it end. Android hands a drag's
     * local state only to the window that started it, so a move begun in a menu's window reaches
     * the home screen without it.
     */
    var active: HomeDragPayload? = null

    /**
     * Startet den nativen Drag von der Kachel [view]. Gibt true zurück, wenn der
     * Drag tatsächlich gestartet werden konnte.
     */
    fun start(
        view: View,
        item: HomeItem,
        fromPage: Int,
        fromDock: Boolean,
        rawX: Float,
        rawY: Float,
        fromFolderId: String? = null,
        /** Drag kommt aus dem Launcher-Menü. */
        fromMenu: Boolean = false,
        shadow: View.DragShadowBuilder? = null,
    ): Boolean {
        // Passed as local state, so drop handlers get the typed payload rather than parsing the
        // clip text.
        val payload = HomeDragPayload(
            itemId = item.id,
            fromPage = fromPage,
            fromDock = fromDock,
            startRawX = rawX,
            startRawY = rawY,
            kind = item.kind.name,
            fromFolderId = fromFolderId,
            fromMenu = fromMenu,
        )
        return try {
            view.startDragAndDrop(
                ClipData.newPlainText("selvotix-item", item.id),
                shadow ?: View.DragShadowBuilder(view),
                payload,
                0,
            ).also { if (it) active = payload }
        } catch (ex: Throwable) {
            // Any failure counts as "drag not started"; callers must not assume a drag is running.
            false
        }
    }

    /**
     * Startet den Drag eines App-Eintrags aus der App-Schublade.
     */
    fun startFromDrawer(view: View, entry: AppEntry, rawX: Float, rawY: Float): Boolean {
        // fromPage -1 and the package/activity/label fields describe a new app to place, not an
        // existing home item.
        val payload = HomeDragPayload(
            itemId = "",
            fromPage = -1,
            fromDock = false,
            startRawX = rawX,
            startRawY = rawY,
            kind = "APP",
            drawerPackage = entry.packageName,
            drawerActivity = entry.activityName,
            drawerLabel = entry.label,
        )
        return try {
            view.startDragAndDrop(
                ClipData.newPlainText("selvotix-app", entry.key),
                View.DragShadowBuilder(view),
                payload,
                0,
            )
        } catch (t: Throwable) {
            false
        }
    }
}
