package de.selvotix.launcher.model

/**
 * Eingebaute, immer verfuegbare Launcher-Items. Sie nutzen dieselbe Repraesentation
 * wie Apps ([HomeItem.app]) und werden ueber ein Sentinel-Paket erkannt.
 */
object InternalItems {
    /** Sentinel-Paket, ueber das ein Item als "eingebaut" erkannt wird. */
    const val INTERNAL_PACKAGE = "de.selvotix.launcher.internal"
    /**
     * Both built-in items share the sentinel package; only the activity name tells them apart.
     */
    const val SETTINGS_ACTIVITY = "LauncherSettings"

    const val DRAWER_ACTIVITY = "LauncherDrawer"

    /**
     * Kind must also be APP, so a non-APP item carrying these strings is not treated as internal.
     */
    fun isSettings(item: HomeItem): Boolean =
        item.kind == ItemKind.APP &&
            item.packageName == INTERNAL_PACKAGE &&
            item.activityName == SETTINGS_ACTIVITY

    fun isDrawer(item: HomeItem): Boolean =
        item.kind == ItemKind.APP &&
            item.packageName == INTERNAL_PACKAGE &&
            item.activityName == DRAWER_ACTIVITY

    fun isInternal(item: HomeItem): Boolean = isSettings(item) || isDrawer(item)

    /** Eingebaute Launcher-Settings. */
    fun settingsItem(): HomeItem = HomeItem.app(
        INTERNAL_PACKAGE,
        SETTINGS_ACTIVITY,
        "Launcher-Einstellungen",
    )

    /** App-Drawer. */
    fun drawerItem(): HomeItem = HomeItem.app(
        INTERNAL_PACKAGE,
        DRAWER_ACTIVITY,
        "Alle Apps",
    )
}
