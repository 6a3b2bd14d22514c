/*
 * Finds installed icon packs and maps app components to the drawables they supply. installedPacks
 * lists packs by the launcher theme intents they answer. getIcon lazily parses a pack's appfilter
 * into a component-to-drawable map, caches it per pack, and looks up the named drawable in that
 * pack's resources. normalize shapes both the appfilter keys and the lookup keys so they match.
 */
package de.selvotix.launcher.data

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Resources
import android.graphics.drawable.Drawable
import android.util.Xml
import androidx.core.content.res.ResourcesCompat
import java.util.concurrent.ConcurrentHashMap
import org.xmlpull.v1.XmlPullParser

class IconPackManager(private val context: Context) {
    private val pm: PackageManager = context.packageManager
    /**
     * Parsed appfilter maps keyed by pack package; empty maps from failed loads are stored as
     * well, so later getIcon calls for that pack return null without parsing again.
     */
    private val maps = ConcurrentHashMap<String, Map<String, String>>()
    private val failed = ConcurrentHashMap<String, Boolean>()

    fun installedPacks(): List<IconPack> {
        // Keyed by package so a pack answering several actions appears once; the later action's
        // entry replaces the earlier one.
        val result = LinkedHashMap<String, IconPack>()
        val actions = listOf(
            "org.adw.launcher.THEMES",
            "com.gau.go.launcherex.theme",
            "com.novalauncher.THEME",
            "com.anddoes.launcher.THEME"
        )
        actions.forEach { action ->
            try {
                @Suppress("DEPRECATION")
                pm.queryIntentActivities(Intent(action), 0).forEach { info ->
                    val pkg = info.activityInfo.packageName
                    val label = info.loadLabel(pm)?.toString()?.trim().orEmpty()
                    if (pkg.isNotBlank() && pkg != context.packageName) {
                        result[pkg] = IconPack(pkg, label.ifBlank { pkg })
                    }
                }
            } catch (_: Throwable) {
            }
        }
        // Sorted by lowercased label, so the order ignores case.
        return result.values.sortedBy { it.label.lowercase() }
    }

    fun getIcon(packPackage: String, component: ComponentName): Drawable? {
        if (packPackage.isBlank()) return null
        val map = maps.getOrPut(packPackage) { loadMap(packPackage) }
        if (map.isEmpty()) return null
        val key = normalize("${component.packageName}/${component.className}")
        // Tries three keys in turn: the exact component, then the same package with the class's
        // simple name, then any entry for the package. For com.a/com.a.ui.Main the second key
        // normalizes to com.a/com.a.Main; the third takes whichever matching entry the map yields
        // first.
        val drawableName = map[key]
            ?: map[normalize("${component.packageName}/.${component.className.substringAfterLast('.')}")]
            ?: map.entries.firstOrNull { it.key.startsWith(component.packageName + "/") }?.value
            ?: return null
        return try {
            val res: Resources = pm.getResourcesForApplication(packPackage)
            // getIdentifier returns 0 when the pack has no drawable of that name, which yields
            // null so IconLoader falls back to the activity icon.
            val resId = res.getIdentifier(drawableName, "drawable", packPackage)
            if (resId == 0) null else ResourcesCompat.getDrawable(res, resId, null)
        } catch (_: Throwable) {
            null
        }
    }

    private fun loadMap(packPackage: String): Map<String, String> {
        if (failed[packPackage] == true) return emptyMap()
        val map = HashMap<String, String>(1024)
        return try {
            val packContext = context.createPackageContext(packPackage, Context.CONTEXT_IGNORE_SECURITY)
            // appfilter.xml is read from assets first, then from res/xml/appfilter, which aapt
            // compiled to binary XML that getXml parses.
            val stream = runCatching {
                packContext.assets.open("appfilter.xml")
            }.getOrNull()
            val parser = stream?.let { input -> Xml.newPullParser().apply { setInput(input, "UTF-8") } } ?: run {
                val res = packContext.resources
                val id = res.getIdentifier("appfilter", "xml", packPackage)
                if (id != 0) runCatching { res.getXml(id) }.getOrNull() else null
            }
            if (parser == null) {
                failed[packPackage] = true
                return emptyMap()
            }
            (stream ?: parser as AutoCloseable).use {
                var event = parser.eventType
                while (event != XmlPullParser.END_DOCUMENT) {
                    if (event == XmlPullParser.START_TAG && parser.name == "item") {
                        val component = parser.getAttributeValue(null, "component")
                        val drawable = parser.getAttributeValue(null, "drawable")
                        // Items missing either attribute are skipped; a repeated component keeps
                        // the last drawable read.
                        if (!component.isNullOrBlank() && !drawable.isNullOrBlank()) {
                            map[normalize(component)] = drawable
                        }
                    }
                    event = parser.next()
                }
            }
            map
        } catch (_: Throwable) {
            failed[packPackage] = true
            // Returns the entries parsed before the failure rather than an empty map.
            map
        }
    }

    // Strips the "ComponentInfo{...}" wrapper and expands relative class names
    private fun normalize(raw: String): String {
        // For "ComponentInfo{com.a/.Main}" this gives "com.a/com.a.Main"; a string with no slash,
        // or one starting with a slash, is returned only unwrapped and trimmed.
        var value = raw.trim()
        value = value.removePrefix("ComponentInfo{").removeSuffix("}")
        val slash = value.indexOf('/')
        if (slash <= 0) return value
        val pkg = value.substring(0, slash).trim()
        var cls = value.substring(slash + 1).trim()
        if (cls.startsWith(".")) cls = pkg + cls
        return "$pkg/$cls"
    }
}
