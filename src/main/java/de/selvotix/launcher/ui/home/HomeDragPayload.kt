package de.selvotix.launcher.ui.home

import de.selvotix.launcher.model.HomeItem

/** Payload für einen Drag & Drop-Vorgang in der Home-Map. */
data class HomeDragPayload(
    val itemId: String,
    val fromPage: Int,
    // true = startete in der Dock-Leiste
    val fromDock: Boolean,
    // Roh-Finger-Position beim Drag-Start (Screen-Koordinaten) und Item-Typ.
    val startRawX: Float,
    val startRawY: Float,
    val kind: String,
    // Ordner, aus dem der Drag startet.
    val fromFolderId: String? = null,
    // App aus der Übersicht (Drawer), falls gesetzt.
    val drawerPackage: String? = null,
    val drawerActivity: String? = null,
    val drawerLabel: String? = null,
    // Drag wurde aus dem Overflow-Menü gestartet.
    val fromMenu: Boolean = false,
) {
    /**
     * A drag counts as coming from the drawer only when drawerPackage is set; activity and label
     * alone don't make it one.
     */
    val fromDrawer: Boolean get() = drawerPackage != null

    /**
     * Null for every non-drawer drag; drawerLabel is passed on even when it is null.
     */
    fun drawerHomeItem(): HomeItem? =
        drawerPackage?.let { HomeItem.app(it, drawerActivity.orEmpty(), drawerLabel) }
}
