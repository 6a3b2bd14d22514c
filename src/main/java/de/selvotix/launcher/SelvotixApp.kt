/*
 * Creates the objects the rest of the launcher reads through `instance` or these properties, in
 * dependency order, when the process starts. A receiver registered at the end turns package add,
 * remove and change broadcasts into `apps.notifyChanged` calls, which carry the set of packages
 * that are really gone.
 */
package de.selvotix.launcher

import android.app.Application
import android.appwidget.AppWidgetHost
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import de.selvotix.launcher.core.Prefs
import de.selvotix.launcher.data.AppRepository
import de.selvotix.launcher.data.IconLoader
import de.selvotix.launcher.data.IconPackManager
import de.selvotix.launcher.data.LayoutRepository

/**
 * Holds what the launcher and the settings screen share: settings, installed apps, icons, the
 * home screen layout and the widget host. Package changes reach [AppRepository]'s listeners.
 */
class SelvotixApp : Application() {
    /**
     * Each lateinit is assigned only in onCreate; reading one before that throws
     * UninitializedPropertyAccessException.
     */
    lateinit var prefs: Prefs; private set
    lateinit var widgetHost: AppWidgetHost; private set
    lateinit var apps: AppRepository; private set
    lateinit var iconPacks: IconPackManager; private set
    lateinit var icons: IconLoader; private set
    lateinit var layouts: LayoutRepository; private set

    private val packageReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // A broadcast without a package URI is ignored; schemeSpecificPart is the package name
            // after "package:".
            val pkg = intent.data?.schemeSpecificPart ?: return
            // An update sends REMOVED with EXTRA_REPLACING before ADDED; the app stays installed.
            val removed = intent.action == Intent.ACTION_PACKAGE_REMOVED &&
                !intent.getBooleanExtra(Intent.EXTRA_REPLACING, false)
            // ADDED, CHANGED and a replacing REMOVED all pass an empty set; only a real uninstall
            // passes the one package.
            apps.notifyChanged(if (removed) setOf(pkg) else emptySet())
        }
    }

    override fun onCreate() {
        super.onCreate()
        // instance is assigned first; the properties below are still unset at this point.
        instance = this
        prefs = Prefs(this)
        widgetHost = AppWidgetHost(this, WIDGET_HOST_ID)
        apps = AppRepository(this)
        iconPacks = IconPackManager(this)
        // IconLoader takes prefs and iconPacks, so both must be built before this line.
        icons = IconLoader(this, prefs, iconPacks)
        layouts = LayoutRepository(this)
        // Registered last, because onReceive calls apps.notifyChanged and apps must already exist.
        registerReceiver(packageReceiver, IntentFilter().apply {
            addAction(Intent.ACTION_PACKAGE_ADDED)
            addAction(Intent.ACTION_PACKAGE_REMOVED)
            addAction(Intent.ACTION_PACKAGE_CHANGED)
            addDataScheme("package")
        })
    }

    companion object {
        const val WIDGET_HOST_ID = 0x5E1
        lateinit var instance: SelvotixApp
            private set
    }
}
