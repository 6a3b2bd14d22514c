package de.selvotix.launcher.ui

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.ComponentName
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import de.selvotix.launcher.SelvotixApp
import de.selvotix.launcher.core.Prefs
import de.selvotix.launcher.core.UiKit
import de.selvotix.launcher.core.dp
import de.selvotix.launcher.core.toast
import de.selvotix.launcher.data.AppEntry
import de.selvotix.launcher.data.AppRepository
import de.selvotix.launcher.data.DefaultLayoutFactory
import de.selvotix.launcher.data.IconLoader
import de.selvotix.launcher.data.LayoutRepository
import de.selvotix.launcher.model.HomeItem
import de.selvotix.launcher.model.InternalItems
import de.selvotix.launcher.model.ItemKind
import de.selvotix.launcher.model.LayoutModel
import de.selvotix.launcher.model.StackKind
import de.selvotix.launcher.ui.home.DockView
import de.selvotix.launcher.ui.home.HomePager
import de.selvotix.launcher.ui.home.PageIndicatorView
import de.selvotix.launcher.ui.home.PageMetrics
import de.selvotix.launcher.ui.home.PageView
import de.selvotix.launcher.ui.settings.SettingsActivity
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

/** The home screen: pages, page indicator and dock over the wallpaper, with the app drawer. */
class LauncherActivity : Activity(), PageView.Callbacks, DockView.Callbacks {
    internal lateinit var prefs: Prefs
    lateinit var apps: AppRepository
    var appsLoaded = false
    internal lateinit var icons: IconLoader
    private lateinit var layouts: LayoutRepository
    /** Always the repository's current model, so a restore or import is picked up. */
    internal val layout: LayoutModel get() = layouts.layout

    internal lateinit var root: FrameLayout
    private lateinit var scrim: View
    internal lateinit var pager: HomePager
    private lateinit var indicator: PageIndicatorView
    internal lateinit var dock: DockView
    lateinit var drawer: AppDrawerLayout
    private lateinit var pieOverlay: PieEdgeOverlay
    private var splash: SplashOverlay? = null

    private val scope = MainScope()
    /** True once the layout is loaded for the measured pager; nothing is drawn before. */
    private var layoutReady = false
    internal var editMode = false
    private var seenRevision = 0
    private var seenLayout: LayoutModel? = null
    private val appsListener: (Set<String>) -> Unit = { removed -> scope.launch { reloadApps(removed) } }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val app = application as SelvotixApp
        prefs = app.prefs
        apps = app.apps
        icons = app.icons
        layouts = app.layouts
        @Suppress("DEPRECATION")
        window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
            View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
        buildViews()
        setContentView(root)
        apps.addListener(appsListener)
        scope.launch {
            runCatching { apps.load() }
            appsLoaded = true
            drawer.updateApps(apps.cachedApps())
            showHome()
        }
    }

    private fun buildViews() {
        root = FrameLayout(this)
        scrim = View(this)
        root.addView(scrim, FrameLayout.LayoutParams(MATCH, MATCH))
        pager = HomePager(this, prefs).apply {
            onSizeChangedCallback = { w, h -> if (w > 0 && h > 0) post { showHome() } }
            onPageChanged = { page ->
                layout.currentPage = page
                indicator.index = page
            }
        }
        indicator = PageIndicatorView(this)
        dock = DockView(this, prefs, icons, apps)
        val column = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(0, UiKit.statusBarHeight(context), 0, UiKit.navBarHeight(context))
            addView(pager, LinearLayout.LayoutParams(MATCH, 0, 1f))
            addView(indicator, LinearLayout.LayoutParams(MATCH, ViewGroup.LayoutParams.WRAP_CONTENT))
            addView(dock, LinearLayout.LayoutParams(MATCH, dp(64)))
        }
        root.addView(column, FrameLayout.LayoutParams(MATCH, MATCH))
        pieOverlay = PieEdgeOverlay(this, prefs) { edge, y -> openPie(edge, y) }
        root.addView(pieOverlay, FrameLayout.LayoutParams(MATCH, MATCH))
        drawer = AppDrawerLayout(this, prefs, apps, icons,
            onLaunch = { launchApp(it.packageName, it.activityName) },
            onAddToHome = { addAppToHome(it) },
            onUninstall = { uninstall(it.packageName) })
        root.addView(drawer, FrameLayout.LayoutParams(MATCH, MATCH))
        splash = SplashOverlay(this).also { root.addView(it, FrameLayout.LayoutParams(MATCH, MATCH)) }
    }

    /** Loads the layout once apps are known and the pager is measured, then draws everything. */
    private fun showHome() {
        if (!appsLoaded || pager.width <= 0 || pager.height <= 0) return
        if (!layoutReady) {
            loadLayout()
            layoutReady = true
            layout.currentPage = prefs.mainPage.coerceIn(0, layout.pages.size - 1)
            splash?.dismiss { splash = null }
        }
        rebuildAll()
    }

    private fun loadLayout() {
        val density = resources.displayMetrics.density
        val widthDp = pager.width / density
        val heightDp = pager.height / density
        // Each write bumps the revision, so only a changed size is stored.
        if (prefs.layoutWidthDp != widthDp.toInt()) prefs.layoutWidthDp = widthDp.toInt()
        if (prefs.layoutHeightDp != heightDp.toInt()) prefs.layoutHeightDp = heightDp.toInt()
        if (layouts.load() == null) {
            layouts.resetToDefault(widthDp, heightDp, apps.cachedApps(), prefs)
        } else if (layout.dock.isEmpty()) {
            layout.dock.addAll(DefaultLayoutFactory.dockItems(apps.cachedApps()))
            layout.ensureDockPages()
        }
        saveLayout()
    }

    internal fun metrics(): PageMetrics = PageMetrics(
        pager.width, pager.height, resources.displayMetrics.density,
        prefs.homeColumns, prefs.homeRows, prefs.iconSubgrid, prefs.iconSizePercent)

    /** Rebuilds pages, indicator and dock from the layout and the current settings. */
    fun rebuildAll() {
        if (!layoutReady) return
        val metrics = metrics()
        pager.clearPages()
        layout.pages.forEachIndexed { index, page ->
            pager.addPageView(PageView(this, prefs, icons, apps).also {
                it.callbacks = this
                it.bind(page, metrics, index, editMode)
            })
        }
        pager.setPage(layout.currentPage.coerceIn(0, layout.pages.size - 1), false)
        indicator.style = prefs.pageIndicatorStyle
        indicator.count = layout.pages.size
        indicator.index = pager.currentPage
        indicator.visibility = if (prefs.showPageIndicator) View.VISIBLE else View.GONE
        dock.callbacks = this
        dock.editMode = editMode
        dock.layoutParams.height = dp(DockView.dockHeightDp(root.width / resources.displayMetrics.density, prefs))
        dock.bind(layout.dock, layout.currentDockPage)
        scrim.setBackgroundColor(Color.argb(prefs.wallpaperDim * 255 / 100, 0, 0, 0))
        pieOverlay.setPieAvailable(prefs.pieEnabled)
        seenRevision = prefs.revision
        seenLayout = layout
    }

    fun saveLayout() = layouts.save()

    /** Drops app items of [removedPackages] from pages, dock, folders and stacks. */
    fun pruneMissingApps(removedPackages: Set<String>): Boolean {
        if (removedPackages.isEmpty()) return false
        var changed = false
        fun prune(items: MutableList<HomeItem>) {
            if (items.removeAll { it.kind == ItemKind.APP && it.packageName in removedPackages }) changed = true
            for (item in items) {
                if (item.kind == ItemKind.FOLDER) prune(item.folder)
                if (item.stack.removeAll { it.kind == StackKind.APP && it.packageName in removedPackages }) changed = true
            }
        }
        layout.pages.forEach { prune(it.items) }
        prune(layout.dock)
        return changed
    }

    // ---- Launching ---------------------------------------------------------

    override fun onLaunch(item: HomeItem) {
        when {
            InternalItems.isSettings(item) -> openSettings()
            InternalItems.isDrawer(item) -> openDrawer()
            else -> launchApp(item.packageName, item.activityName)
        }
    }

    internal fun launchApp(packageName: String, activityName: String) {
        val intent = if (activityName.isNotBlank()) {
            Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setComponent(ComponentName(packageName, activityName))
        } else packageManager.getLaunchIntentForPackage(packageName)
        try {
            startActivity(intent!!.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED))
        } catch (_: RuntimeException) {
            toast("App nicht gefunden")
        }
    }

    internal fun openSettings() {
        startActivity(Intent(this, SettingsActivity::class.java))
    }

    internal fun openDrawer(focusSearch: Boolean = false) = drawer.open(focusSearch)

    internal fun uninstall(packageName: String) {
        try {
            startActivity(Intent(Intent.ACTION_DELETE, android.net.Uri.fromParts("package", packageName, null)))
        } catch (_: ActivityNotFoundException) {
            toast("Deinstallation nicht möglich")
        }
    }

    internal fun addAppToHome(entry: AppEntry) {}

    private fun openPie(edge: Int, y: Float): PieMenuView =
        PieMenuView(this, prefs, apps, icons, edge, y) { key -> launchKey(key) }
            .also { root.addView(it, FrameLayout.LayoutParams(MATCH, MATCH)) }

    /** Launches a pie slot key: an app's "package/activity" or a built-in item's. */
    internal fun launchKey(key: String) {
        if (key.isBlank()) return
        val pkg = key.substringBefore('/')
        val activity = key.substringAfter('/', "")
        if (pkg == InternalItems.SETTINGS_PACKAGE) onLaunch(HomeItem.app(pkg, activity))
        else apps.find(key)?.let { launchApp(it.packageName, it.activityName) } ?: launchApp(pkg, activity)
    }

    // ---- Page and dock callbacks -------------------------------------------

    override fun onOpenFolder(item: HomeItem, anchor: View) {}
    override fun onClock() {}
    override fun onSearch() = openDrawer(focusSearch = true)
    override fun onItemMenu(item: HomeItem, anchor: View) {}
    override fun onResize(item: HomeItem, wDp: Float, hDp: Float, commit: Boolean) {}
    override fun onWidgetUnavailable(item: HomeItem) {}
    override fun onDockPageChanged(page: Int) { layout.currentDockPage = page }

    // ---- Lifecycle ---------------------------------------------------------

    override fun onStart() {
        super.onStart()
        (application as SelvotixApp).widgetHost.startListening()
    }

    override fun onStop() {
        (application as SelvotixApp).widgetHost.stopListening()
        super.onStop()
    }

    override fun onResume() {
        super.onResume()
        // Settings, a restore or an import changed something while the launcher was hidden.
        if (layoutReady && (prefs.revision != seenRevision || layout !== seenLayout)) {
            drawer.updateApps(apps.cachedApps())
            rebuildAll()
        }
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        if (drawer.isOpen) drawer.close()
    }

    override fun onDestroy() {
        apps.removeListener(appsListener)
        scope.cancel()
        super.onDestroy()
    }

    private companion object {
        const val MATCH = ViewGroup.LayoutParams.MATCH_PARENT
    }
}
