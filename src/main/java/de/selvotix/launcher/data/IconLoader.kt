/*
 * Resolves launcher icons for app activities and keeps up to 220 of them in memory. load answers
 * from the cache at once or hands the lookup to a three-thread daemon pool and posts the result to
 * the main thread, while loadSync does the same lookup on the caller's thread; both fill the same
 * cache. resolve tries the chosen icon pack, then the activity icon, then the application icon,
 * then a default.
 */
package de.selvotix.launcher.data

import android.content.ComponentName
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.os.Handler
import android.os.Looper
import android.util.LruCache
import androidx.core.content.ContextCompat
import de.selvotix.launcher.R
import de.selvotix.launcher.core.Prefs
import de.selvotix.launcher.model.InternalItems
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicInteger

class IconLoader(
    private val context: Context,
    private val prefs: Prefs,
    private val iconPacks: IconPackManager
) {
    private val pm: PackageManager = context.packageManager
    private val main = Handler(Looper.getMainLooper())
    private val counter = AtomicInteger()
    private val executor: ExecutorService = Executors.newFixedThreadPool(3) { r ->
        Thread(r, "selvotix-icons-${counter.incrementAndGet()}").apply { isDaemon = true }
    }
    /**
     * sizeOf returning 1 makes the 220 limit a count of entries, not bytes.
     */
    private val cache = object : LruCache<String, Drawable>(220) {
        override fun sizeOf(key: String, value: Drawable): Int = 1
    }
    private val defaultIcon: Drawable by lazy {
        try { pm.defaultActivityIcon } catch (_: Throwable) { null } ?: ColorDrawable(0)
    }

    /**
     * A cache hit calls callback synchronously on the caller's thread and returns that icon; a
     * miss returns the default icon now and calls callback later on the main thread with the
     * resolved one.
     */
    fun load(packageName: String, activityName: String, callback: (Drawable) -> Unit): Drawable {
        val key = cacheKey(packageName, activityName)
        cache.get(key)?.let {
            callback(it)
            return it
        }
        executor.execute {
            val icon = resolve(packageName, activityName)
            cache.put(key, icon)
            main.post { callback(icon) }
        }
        return defaultIcon
    }

    fun loadSync(packageName: String, activityName: String): Drawable {
        val key = cacheKey(packageName, activityName)
        cache.get(key)?.let { return it }
        val icon = resolve(packageName, activityName)
        cache.put(key, icon)
        return icon
    }

    fun clear() {
        cache.evictAll()
    }

    /**
     * The current pack name is part of the key, so switching packs misses the old entries instead
     * of returning the previous pack's icons; pack "p" with com.a/com.a.Main gives
     * "p|com.a/com.a.Main".
     */
    private fun cacheKey(pkg: String, activity: String): String =
        "${prefs.iconPack}|$pkg/$activity"

    private fun resolve(pkg: String, activity: String): Drawable {
        if (pkg.isBlank()) return defaultIcon
        if (pkg == InternalItems.INTERNAL_PACKAGE && activity == InternalItems.SETTINGS_ACTIVITY) {
            return ContextCompat.getDrawable(context, R.drawable.ic_settings) ?: defaultIcon
        }
        // Any failure in the pack or activity lookup falls back to the application icon, and if
        // that fails too, to the default.
        return try {
            val pack = prefs.iconPack
            if (pack.isNotBlank()) {
                iconPacks.getIcon(pack, ComponentName(pkg, activity))?.let { return it }
            }
            pm.getActivityIcon(ComponentName(pkg, activity))
        } catch (_: Throwable) {
            try { pm.getApplicationIcon(pkg) } catch (_: Throwable) { defaultIcon }
        }
    }
}
