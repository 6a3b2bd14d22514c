/*
 * Builds and caches the sorted list of launchable activities for the current user. It asks
 * LauncherApps first and queries PackageManager for launcher intents only when that yields
 * nothing, then makes sure the app's own package is in the list. load() runs the query on the IO
 * dispatcher and stores the result in the volatile cache, which cachedApps() and find() read
 * without querying again. notifyChanged() clears the loaded flag before calling listeners, so a
 * listener that calls load() gets a fresh query.
 */
package de.selvotix.launcher.data

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.LauncherApps
import android.content.pm.PackageManager
import android.graphics.drawable.Drawable
import android.os.Build
import java.text.Collator
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Liefert die Liste launchbarer Apps (LauncherApps, mit Fallback auf
 * PackageManager ACTION_MAIN/LAUNCHER).
 */
class AppRepository(private val context: Context) {

    /**
     * Last loaded list; invalidate() only clears the flag, so this stays readable until the next
     * load replaces it.
     */
    @Volatile private var cached: List<AppEntry> = emptyList()
    @Volatile private var loaded = false
    private val listeners = mutableListOf<(Set<String>) -> Unit>()

    /** Registriert einen Listener; wird von notifyChanged() nach dem Invalidieren
     *  des Caches mit den übergebenen entfernten Paketen aufgerufen. Nutze
     *  removeListener() zum Abmelden. */
    fun addListener(listener: (Set<String>) -> Unit) { listeners.add(listener) }
    fun removeListener(listener: (Set<String>) -> Unit) { listeners.remove(listener) }

    fun notifyChanged(removedPackages: Set<String> = emptySet()) {
        // Cache zuerst invalidieren, damit Listener beim Laden eine frische Liste bekommen.
        invalidate()
        // Iterates a copy, so a listener can call removeListener() on itself during dispatch.
        for (l in listeners.toList()) l(removedPackages)
    }

    /** Cache sofort invalidieren */
    fun invalidate() { loaded = false }

    fun cachedApps(): List<AppEntry> = cached

    suspend fun load(force: Boolean = false): List<AppEntry> = withContext(Dispatchers.IO) {
        // A cached result is returned without querying unless force is set or invalidate() ran
        // since the last load.
        if (loaded && !force) return@withContext cached
        val list = loadBlocking()
        cached = list
        loaded = true
        list
    }

    fun loadBlocking(): List<AppEntry> {
        // Keyed by package/activity: a repeated component replaces the earlier value but keeps its
        // original position before sorting.
        val out = LinkedHashMap<String, AppEntry>()
        try {
            val lapps = context.getSystemService(Context.LAUNCHER_APPS_SERVICE) as? LauncherApps
            // Only the calling process's own user handle is queried, which is why every entry gets
            // serial 0.
            lapps?.getActivityList(null, android.os.Process.myUserHandle())?.forEach { li ->
                val pkg = li.applicationInfo.packageName
                if (!li.applicationInfo.enabled) return@forEach
                val label = li.label?.toString()?.trim().orEmpty()
                if (label.isBlank()) return@forEach
                val e = AppEntry(
                    packageName = pkg,
                    activityName = li.name,
                    label = label,
                    userSerial = 0L,
                    firstInstallTime = firstInstallTimeOf(pkg)
                )
                out[e.key] = e
            }
        } catch (_: Throwable) { }
        // The fallback runs only when the first pass produced nothing, whether LauncherApps was
        // missing, threw, or returned only disabled or unlabeled activities.
        if (out.isEmpty()) {
            try {
                val pm = context.packageManager
                val intent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                pm.queryIntentActivities(intent, 0).forEach { ri ->
                    val pkg = ri.activityInfo.packageName
                    val label = ri.loadLabel(pm)?.toString()?.trim().orEmpty()
                    if (label.isBlank()) return@forEach
                    val e = AppEntry(
                        packageName = pkg,
                        activityName = ri.activityInfo.name,
                        label = label,
                        userSerial = 0L,
                        firstInstallTime = firstInstallTimeOf(pkg)
                    )
                    out[e.key] = e
                }
            } catch (_: Throwable) { }
        }
        // Eigene App als Eintrag ergänzen, falls die Abfragen sie nicht geliefert haben.
        addOwnLauncher(out)
        // PRIMARY strength ignores case and accents, so "Öl" equals "ol"; package name then
        // breaks ties for a stable order.
        val coll = java.text.Collator.getInstance(Locale.GERMAN).apply { strength = java.text.Collator.PRIMARY }
        // With PRIMARY strength "apfel" and "Apfel" compare equal, so packages "com.a" and "com.b"
        // decide the order and com.a comes first.
        return out.values.sortedWith(Comparator { a, b ->
            val c = coll.compare(a.label, b.label)
            if (c != 0) c else a.packageName.compareTo(b.packageName)
        })
    }

    private fun addOwnLauncher(out: LinkedHashMap<String, AppEntry>) {
        val pkg = context.packageName
        // Bereits enthalten → nichts tun.
        if (out.keys.any { it.startsWith("$pkg/") }) return
        val pm = context.packageManager
        val componentName = pm.getLaunchIntentForPackage(pkg)?.component
            ?: ComponentName(pkg, "$pkg.ui.LauncherActivity")
        val lbl = try {
            pm.getApplicationLabel(pm.getApplicationInfo(pkg, 0))?.toString()?.trim().orEmpty()
        } catch (_: Throwable) { "" }.ifBlank { pkg }
        val e = AppEntry(
            packageName = componentName.packageName,
            activityName = componentName.className,
            label = lbl,
            userSerial = 0L,
            firstInstallTime = firstInstallTimeOf(pkg)
        )
        out[e.key] = e
    }

    /**
     * Yields 0 on any failure, for example when the package was removed between the query and this
     * lookup.
     */
    private fun firstInstallTimeOf(packageName: String): Long = try {
        val pm = context.packageManager
        if (Build.VERSION.SDK_INT >= 33)
            pm.getPackageInfo(packageName, PackageManager.PackageInfoFlags.of(0)).firstInstallTime
        else @Suppress("DEPRECATION") pm.getPackageInfo(packageName, 0).firstInstallTime
    } catch (_: Throwable) { 0L }

    fun iconFor(entry: AppEntry, pm: PackageManager = context.packageManager): Drawable {
        // Any failure, such as an uninstalled component, yields the system's default activity icon
        // instead of an exception.
        return try { pm.getActivityIcon(entry.component) } catch (_: Throwable) {
            pm.defaultActivityIcon
        }
    }

    /**
     * Prefers an exact component match, otherwise the first cached entry of the same package;
     * returns null before any load because only the cache is searched.
     */
    fun find(packageName: String, activityName: String): AppEntry? =
        cached.firstOrNull { it.packageName == packageName && it.activityName == activityName }
            ?: cached.firstOrNull { it.packageName == packageName }

    fun find(key: String): AppEntry? {
        // A key without "/" is treated as a bare package name; with extra slashes only the first
        // two parts are used.
        val p = key.split("/"); if (p.size < 2) return cached.firstOrNull { it.packageName == key }
        return find(p[0], p[1])
    }
}
