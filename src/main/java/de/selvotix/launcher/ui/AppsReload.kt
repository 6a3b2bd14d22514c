/*
 * Refreshes the app list after package changes and prunes removed apps from the workspace before
 * redrawing.
 */
package de.selvotix.launcher.ui

suspend fun LauncherActivity.reloadApps(removedPackages: Set<String>) {
    // Load failures are swallowed, so pruning and the rebuild below still run.
    runCatching { apps.load(true) }
    appsLoaded = true
    val prunedWorkspaceChange = pruneMissingApps(removedPackages)
    drawer.updateApps(apps.cachedApps())
    if (prunedWorkspaceChange) saveLayout()
    rebuildAll()
}
