package de.selvotix.launcher.data

import android.content.ComponentName

/**
 * Eine launchbare App. Identifikation über componentName (package + Activity),
 * damit mehrere Aktivitäten desselben Pakets unterscheidbar bleiben.
 */
data class AppEntry(
    val packageName: String,
    val activityName: String,
    val label: String,
    /** Profil-Serial (0 = Besitzer). */
    val userSerial: Long = 0L,
    /** Erstinstallationszeit des Pakets laut PackageManager (0 = unbekannt). */
    val firstInstallTime: Long = 0L
) {
    val component: ComponentName get() = ComponentName(packageName, activityName)
    /**
     * Joined with "/"; find(key) splits on it and reads the first two parts back as package and
     * activity.
     */
    val key: String get() = "$packageName/$activityName"
}
