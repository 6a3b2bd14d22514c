/*
 * Runs the home screen: it takes the shared prefs, app list, icon loader and layout store from the
 * application, builds one view tree, and draws the pages and the dock from the layout model. Two
 * things must both be ready before anything is drawn: the app list, which loads in a coroutine,
 * and a measured pager. Whichever of the two comes last calls showHome, which loads the layout
 * once and then calls rebuildAll. After that, every edit follows the same order: change the layout
 * model, call saveLayout, then call rebuildAll, which recreates every page view from the model and
 * the settings. Taps, gestures, the pie and the menus all end in launchApp, launchKey or one of
 * the open helpers. onResume redraws when the settings revision or the layout object has changed
 * since the last rebuild.
 */
package de.selvotix.launcher.ui

import android.app.Activity
import android.app.Dialog
import android.content.ActivityNotFoundException
import android.content.ComponentName
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.provider.AlarmClock
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import de.selvotix.launcher.R
import de.selvotix.launcher.SelvotixApp
import de.selvotix.launcher.core.Prefs
import de.selvotix.launcher.core.UiKit
import de.selvotix.launcher.core.dp
import de.selvotix.launcher.core.openAppInfo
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
import de.selvotix.launcher.model.PageModel
import de.selvotix.launcher.model.StackKind
import de.selvotix.launcher.ui.home.DockView
import de.selvotix.launcher.ui.home.HomeDrag
import de.selvotix.launcher.ui.home.HomePager
import de.selvotix.launcher.ui.home.PageIndicatorView
import de.selvotix.launcher.ui.home.PageMetrics
import de.selvotix.launcher.ui.home.PageView
import de.selvotix.launcher.ui.home.WidgetFrameView
import de.selvotix.launcher.ui.settings.SettingsActivity
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

/** The home screen: pages, page indicator and dock over the wallpaper, with the app drawer. */
class LauncherActivity : Activity(), PageView.Callbacks, DockView.Callbacks {
    internal lateinit var prefs: Prefs
    lateinit var apps: AppRepository
    /**
     * Set after the load attempt whether it succeeded or not, because runCatching swallows
     * failures, so a failed load still lets the home screen appear with whatever list is cached.
     */
    var appsLoaded = false
    internal lateinit var icons: IconLoader
    private lateinit var layouts: LayoutRepository
    /** Always the repository's current model, so a restore or import is picked up. */
    internal val layout: LayoutModel get() = layouts.layout
    /** The dock items that have a slot; one that no longer fits (slot -1) stays in the layout, unshown. */
    internal val shownDock: List<HomeItem> get() = layout.dock.filter { it.dockSlot >= 0 }

    internal lateinit var root: FrameLayout
    private lateinit var scrim: View
    internal lateinit var pager: HomePager
    private lateinit var indicator: PageIndicatorView
    internal lateinit var dock: DockView
    lateinit var drawer: AppDrawerLayout
    private lateinit var pieOverlay: PieEdgeOverlay
    private var splash: SplashOverlay? = null
    internal var folderOverlay: FolderOverlay? = null
    /** The item menu that started a move; hidden while the drag runs, closed when it ends. */
    internal var menuSheet: Dialog? = null
    internal var pendingWidget: PendingWidget? = null
    internal val widgetHost get() = (application as SelvotixApp).widgetHost

    /**
     * Runs on the main thread. It is cancelled in onDestroy, so app reloads that are still pending
     * stop with the activity.
     */
    private val scope = MainScope()
    /** True once the layout is loaded for the measured pager; nothing is drawn before. */
    private var layoutReady = false
    /** Edit mode: taps open the item menus, the grid shows per showGridWhileEditing. */
    internal var editMode = false
        set(on) {
            field = on
            // Only the page views that exist now are updated. rebuildAll passes editMode to each
            // new PageView, so the mode survives a rebuild. The setter needs pager and dock to be
            // built already, because both are lateinit.
            for (i in 0 until pager.childCount) pager.pageViewAt(i)?.setEditMode(on)
            dock.editMode = on
        }
    /**
     * Together with seenLayout, a snapshot taken at the end of rebuildAll; onResume compares the
     * two against the current values.
     */
    private var seenRevision = 0
    private var seenLayout: LayoutModel? = null
    /**
     * Kept in a field so that the very same lambda instance can be passed to removeListener in
     * onDestroy. Each change launches reloadApps on the main scope with the set of removed
     * packages.
     */
    private val appsListener: (Set<String>) -> Unit = { removed -> scope.launch { reloadApps(removed) } }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val app = application as SelvotixApp
        prefs = app.prefs
        apps = app.apps
        icons = app.icons
        layouts = app.layouts
        // These flags let the content draw under the status bar and the navigation bar. The
        // column's padding then keeps the pager and the dock clear of both bars.
        @Suppress("DEPRECATION")
        window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
            View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
        buildViews()
        setContentView(root)
        apps.addListener(appsListener)
        // The load and the first showHome run after onCreate returns. If the pager is not measured
        // yet, showHome returns early and the size callback draws the home screen later.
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
            // post defers showHome until the layout pass has finished. Together with the load
            // coroutine, whichever of the two readiness conditions comes last triggers the first
            // draw, and later size changes trigger a redraw.
            onSizeChangedCallback = { w, h -> if (w > 0 && h > 0) post { showHome() } }
            // Keeps the model's current page and the indicator in step with swipes; this change is
            // not saved here.
            onPageChanged = { page ->
                layout.currentPage = page
                indicator.index = page
            }
            onEmptySwipe = { up ->
                if (up) runGesture(prefs.gestureSwipeUp, prefs.gestureAppUp)
                else runGesture(prefs.gestureSwipeDown, prefs.gestureAppDown)
            }
            onEmptyTwoFingerSwipe = { up ->
                if (up) runGesture(prefs.gestureTwoFingerUp, prefs.gestureAppTwoUp)
                else runGesture(prefs.gestureTwoFingerDown, prefs.gestureAppTwoDown)
            }
            onEmptyDoubleTap = { runGesture(prefs.gestureDoubleTap, prefs.gestureAppDoubleTap) }
            // An empty app key is passed, so an "app" action for long press launches nothing,
            // because launchKey returns early on a blank key.
            onEmptyLongPress = { _, _ -> runGesture(prefs.gestureLongPress, "") }
        }
        indicator = PageIndicatorView(this)
        dock = DockView(this, prefs, icons, apps)
        val column = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(0, UiKit.statusBarHeight(context), 0, UiKit.navBarHeight(context))
            addView(pager, LinearLayout.LayoutParams(MATCH, 0, 1f))
            addView(indicator, LinearLayout.LayoutParams(MATCH, ViewGroup.LayoutParams.WRAP_CONTENT))
            // The dock's real height from the start, so the pager's first size is its real one.
            val widthDp = resources.displayMetrics.widthPixels / resources.displayMetrics.density
            addView(dock, LinearLayout.LayoutParams(MATCH, dp(DockView.dockHeightDp(widthDp, prefs))))
        }
        root.addView(column, FrameLayout.LayoutParams(MATCH, MATCH))
        // The drag listener sits on the root, so drag events anywhere over the home screen reach
        // onHomeDrag.
        root.setOnDragListener { _, event -> onHomeDrag(event) }
        // Children added later draw on top, so the stacking order is scrim, column, pie edge
        // overlay, drawer, and the splash above everything.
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
        // This guard covers both orders of arrival: app list first or pager size first.
        if (!appsLoaded || pager.width <= 0 || pager.height <= 0) return
        if (!layoutReady) {
            // layoutReady is set only after loading, and rebuildAll returns early while it is
            // still false.
            loadLayout()
            layoutReady = true
            // The saved main page is clamped to the pages that exist; for example, mainPage 4 with
            // 3 pages opens page 2.
            layout.currentPage = prefs.mainPage.coerceIn(0, layout.pages.size - 1)
            splash?.dismiss { splash = null }
            // The flag is set before the request, so the default-launcher prompt shows once even
            // if the user declines it.
            if (!prefs.onboardingShown) {
                prefs.onboardingShown = true
                if (!DefaultLauncher.isDefault(this)) DefaultLauncher.request(this)
            }
        }
        rebuildAll()
    }

    private fun loadLayout() {
        val density = resources.displayMetrics.density
        // The size is taken from the measured pager, not from the screen; toInt truncates, so 1080
        // px at density 2.625 (411.4 dp) is stored as 411.
        val widthDp = pager.width / density
        val heightDp = pager.height / density
        // Each write bumps the revision, so only a changed size is stored.
        if (prefs.layoutWidthDp != widthDp.toInt()) prefs.layoutWidthDp = widthDp.toInt()
        if (prefs.layoutHeightDp != heightDp.toInt()) prefs.layoutHeightDp = heightDp.toInt()
        // With no saved layout, a default one is built for this size. A saved layout with an empty
        // dock gets the default dock apps and then its dock pages.
        if (layouts.load() == null) {
            layouts.resetToDefault(widthDp, heightDp, apps.cachedApps(), prefs)
        } else if (layout.dock.isEmpty()) {
            layout.dock.addAll(DefaultLayoutFactory.dockItems(apps.cachedApps()))
            layout.ensureDockPages()
        }
        // The layout is saved in every case, so a freshly built default is stored at once.
        saveLayout()
    }

    /**
     * Brings the dock in line with the settings: slot count, drawer button and the one-time
     * migrations. True when the dock changed.
     */
    private fun applyDockPrefs(): Boolean {
        var changed = false
        // Before the migration flag is set, the slot count is applied even when it already
        // matches, which forces the one-time single-row rearrangement.
        if (!prefs.dockSingleRowMigrated || layout.slotsPerPage != prefs.dockCount) {
            layout.setDockSlotsPerPage(prefs.dockCount)
            if (!prefs.dockSingleRowMigrated) prefs.dockSingleRowMigrated = true
            changed = true
        }
        val hasDrawer = layout.dock.any(InternalItems::isDrawer)
        if (prefs.dockShowDrawer && !hasDrawer) {
            // The insert comes first in the expression so that it always runs; with changed first,
            // the || would skip the insert when changed is already true. A null result means there
            // was no place, and changed keeps its earlier value.
            changed = layout.insertDrawerCentered(layout.currentDockPage) != null || changed
        } else if (!prefs.dockShowDrawer && hasDrawer) {
            layout.removeDrawer()
            changed = true
        }
        if (!prefs.settingsShortcutMigrated) {
            // The free slot comes from the dock view over the shown items. The flag is set even
            // when no slot is free or a settings item already exists, so the shortcut is offered
            // only once.
            val slot = dock.freeSlot(shownDock)
            if (layout.dock.none(InternalItems::isSettings) && slot >= 0) {
                layout.dock += InternalItems.settingsItem().also { it.dockSlot = slot }
                changed = true
            }
            prefs.settingsShortcutMigrated = true
        }
        return changed
    }

    /**
     * The values depend on the pager's size at the time of the call, so the result is only
     * meaningful after measurement.
     */
    internal fun metrics(): PageMetrics = PageMetrics(
        pager.width, pager.height, resources.displayMetrics.density,
        prefs.homeColumns, prefs.homeRows, prefs.iconSubgrid, prefs.iconSizePercent)

    /** Rebuilds pages, indicator and dock from the layout and the current settings. */
    fun rebuildAll() {
        if (!layoutReady) return
        // Dock settings are applied first, because shownDock and the dock binding below read the
        // updated dock. The layout is saved only when applyDockPrefs reports a change.
        if (applyDockPrefs()) saveLayout()
        val metrics = metrics()
        // Every page view is thrown away and recreated from the model, so no view-side state
        // survives a rebuild unless the model or editMode holds it.
        pager.clearPages()
        layout.pages.forEachIndexed { index, page ->
            pager.addPageView(PageView(this, prefs, icons, apps).also {
                it.callbacks = this
                it.bind(page, metrics, index, editMode)
            })
        }
        // The jump has no animation. Clamping covers a current page that lies beyond a shrunken
        // page list.
        pager.setPage(layout.currentPage.coerceIn(0, layout.pages.size - 1), false)
        indicator.style = prefs.pageIndicatorStyle
        indicator.count = layout.pages.size
        indicator.index = pager.currentPage
        indicator.visibility = if (prefs.showPageIndicator) View.VISIBLE else View.GONE
        dock.callbacks = this
        dock.editMode = editMode
        // The height is recomputed from the root's width on every rebuild, so a change to the dock
        // settings resizes the dock.
        dock.layoutParams.height = dp(DockView.dockHeightDp(root.width / resources.displayMetrics.density, prefs))
        dock.bind(shownDock, layout.currentDockPage)
        // The dim setting is a percent mapped to alpha with integer maths; 40 gives 40 * 255 / 100
        // = 102.
        scrim.setBackgroundColor(Color.argb(prefs.wallpaperDim * 255 / 100, 0, 0, 0))
        pieOverlay.setPieAvailable(prefs.pieEnabled)
        seenRevision = prefs.revision
        seenLayout = layout
    }

    fun saveLayout() = layouts.save()

    /** Drops app items of [removedPackages] from pages, dock, folders and stacks. */
    fun pruneMissingApps(removedPackages: Set<String>): Boolean {
        // An empty set returns at once and reports no change.
        if (removedPackages.isEmpty()) return false
        var changed = false
        // Matches are removed from the list before the loop over what remains, so removed items
        // are never searched. Folders are searched recursively and stacks are filtered one level
        // deep. Because changed is captured, any level can set it.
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
        // Built-in items share the app item shape and are routed by their identity, not launched
        // by package.
        when {
            InternalItems.isSettings(item) -> openSettings()
            InternalItems.isDrawer(item) -> openDrawer()
            else -> launchApp(item.packageName, item.activityName)
        }
    }

    internal fun launchApp(packageName: String, activityName: String) {
        // With an activity name, that exact component is started. Otherwise the package's launch
        // intent is used. A null launch intent makes !! throw a NullPointerException, which is a
        // RuntimeException, so it lands in the same toast as a missing activity.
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
            // The delete intent with a package: URI hands the confirmation and the removal to the
            // system.
            startActivity(Intent(Intent.ACTION_DELETE, android.net.Uri.fromParts("package", packageName, null)))
        } catch (_: ActivityNotFoundException) {
            toast("Deinstallation nicht möglich")
        }
    }

    internal fun addAppToHome(entry: AppEntry) {
        // The app goes onto the page currently shown in the pager, not onto the saved main page.
        placeOnPage(HomeItem.app(entry.packageName, entry.activityName, entry.label), pager.currentPage)
        saveLayout()
        rebuildAll()
    }

    /** Runs a gesture's action as Prefs names it; `app` launches [appKey]. */
    internal fun runGesture(action: String, appKey: String) {
        // Any action string not listed here, including an empty one, does nothing.
        when (action) {
            "drawer" -> openDrawer()
            "search" -> openDrawer(focusSearch = true)
            "pie" -> openPie(1, root.height / 2f)
            "settings" -> openSettings()
            "wallpaper" -> openWallpaper()
            "menu" -> showHomeMenu()
            "notifications" -> expandNotifications()
            "app" -> launchKey(appKey)
        }
    }

    private fun openWallpaper() {
        try {
            startActivity(Intent.createChooser(Intent(Intent.ACTION_SET_WALLPAPER), getString(R.string.wallpaper)))
        } catch (_: ActivityNotFoundException) {
            toast("Keine Hintergrundbild-Auswahl gefunden")
        }
    }

    /** Pulls the status bar down; StatusBarManager's call is not public, so it is reached by name. */
    private fun expandNotifications() {
        try {
            // Catching Throwable covers a missing service (the !! throws), a missing method, and a
            // refused call.
            val statusBar = getSystemService("statusbar")!!
            statusBar.javaClass.getMethod("expandNotificationsPanel").invoke(statusBar)
        } catch (_: Throwable) {
            toast("Benachrichtigungen lassen sich nicht öffnen")
        }
    }

    /**
     * The pie draws over everything added before it. PieMenuView removes itself from its parent
     * when it is released or cancelled.
     */
    private fun openPie(edge: Int, y: Float): PieMenuView =
        PieMenuView(this, prefs, apps, icons, edge, y) { key -> launchKey(key) }
            .also { root.addView(it, FrameLayout.LayoutParams(MATCH, MATCH)) }

    /** Launches a pie slot key: an app's "package/activity" or a built-in item's. */
    internal fun launchKey(key: String) {
        if (key.isBlank()) return
        // For example, key "a.b/a.b.Main" gives package "a.b" and activity "a.b.Main". Key "a.b"
        // gives an empty activity, so launchApp falls back to the launch intent.
        val pkg = key.substringBefore('/')
        val activity = key.substringAfter('/', "")
        // Built-in keys go through onLaunch, so settings and drawer are opened rather than started
        // as an app. For apps, the names of the installed entry are preferred over the raw split.
        if (pkg == InternalItems.INTERNAL_PACKAGE) onLaunch(HomeItem.app(pkg, activity))
        else apps.find(key)?.let { launchApp(it.packageName, it.activityName) } ?: launchApp(pkg, activity)
    }

    // ---- Page and dock callbacks -------------------------------------------

    override fun onClock() {
        try {
            startActivity(Intent(AlarmClock.ACTION_SHOW_ALARMS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        } catch (_: ActivityNotFoundException) {
            toast("Uhr-App nicht gefunden")
        }
    }

    override fun onSearch() = openDrawer(focusSearch = true)
    override fun onOpenFolder(item: HomeItem, anchor: View) = openFolder(item, anchor)
    override fun onWidgetUnavailable(item: HomeItem) = widgetUnavailable(item)
    /**
     * Only the model changes here; the dock page is written out with the next saveLayout.
     */
    override fun onDockPageChanged(page: Int) { layout.currentDockPage = page }

    override fun onResize(item: HomeItem, wDp: Float, hDp: Float, commit: Boolean) {
        // During a drag the raw size is written straight into the model for live feedback, and
        // nothing is saved. On commit, the optionally snapped size goes through sized, the page
        // view's geometry is updated, and then the layout is saved.
        item.wDp = wDp
        item.hDp = hDp
        if (!commit) return
        val (w, h) = if (prefs.widgetGridSnap) metrics().snapWidgetSizeDp(wDp, hDp) else wDp to hDp
        sized(item, w, h)
        pageViewOf(item)?.updateGeometry(item)
        saveLayout()
    }

    /**
     * The match is by identity (===), so an item that only looks equal does not count. Dock and
     * folder items are on no page and give index -1.
     */
    internal fun pageViewOf(item: HomeItem): PageView? =
        pager.pageViewAt(layout.pages.indexOfFirst { page -> page.items.any { it === item } })

    /** The view that shows [item] on its page, such as its WidgetFrameView or WidgetStackView. */
    internal inline fun <reified T : View> contentOf(item: HomeItem): T? =
        pageViewOf(item)?.containerFor(item.id)?.let { c -> (0 until c.childCount).map(c::getChildAt).filterIsInstance<T>().firstOrNull() }

    // ---- Home menu, edit mode, pages ---------------------------------------

    /** The long-press menu of the home screen. */
    internal fun showHomeMenu() {
        val page = pager.currentPage
        val actions = mutableListOf(
            if (editMode) MenuAction(getString(R.string.done), iconRes = R.drawable.ic_check) { editMode = false }
            else MenuAction(getString(R.string.edit), iconRes = R.drawable.ic_edit) { editMode = true },
            MenuAction(getString(R.string.add_widget), iconRes = R.drawable.ic_widgets) { showWidgetPicker(WidgetTarget()) },
            MenuAction(getString(R.string.widget_stack), iconRes = R.drawable.ic_stack) { addStack() },
            MenuAction("Seite hinzufügen", iconRes = R.drawable.ic_add) { addPage() },
        )
        // Removal is offered only for an empty page, and never for the last remaining page.
        if (layout.pages.size > 1 && layout.pages[page].items.isEmpty()) {
            actions += MenuAction("Seite entfernen", iconRes = R.drawable.ic_delete, destructive = true) { removePage(page) }
        }
        if (prefs.mainPage != page) {
            actions += MenuAction("Als Hauptseite", "Diese Seite beim Start zeigen", R.drawable.ic_home) { prefs.mainPage = page }
        }
        actions += MenuAction(getString(R.string.wallpaper), iconRes = R.drawable.ic_wallpaper) { openWallpaper() }
        actions += MenuAction(getString(R.string.launcher_settings), iconRes = R.drawable.ic_settings) { openSettings() }
        if (!DefaultLauncher.isDefault(this)) {
            actions += MenuAction(getString(R.string.standard_launcher), iconRes = R.drawable.ic_home) { DefaultLauncher.request(this) }
        }
        // The subtitle counts pages from 1, while the model counts from 0.
        Dialogs.sheet(this, getString(R.string.app_name), "Seite ${page + 1} von ${layout.pages.size}", actions)
    }

    private fun addPage() {
        // The new page is inserted right after the one shown. With current 1 and main 2, it goes
        // to index 2 and the main page moves to 3, which is the same page as before.
        val index = pager.currentPage + 1
        layout.pages.add(index, PageModel())
        // The main page stays the same page when one is added before it.
        if (index <= prefs.mainPage) prefs.mainPage++
        layout.currentPage = index
        saveLayout()
        rebuildAll()
    }

    private fun removePage(index: Int) {
        layout.pages.removeAt(index)
        // Removing a page before the main page shifts the main index down; removing 0 with main 2
        // gives main 1. The view then moves to the page before the removed one, or to page 0.
        if (index < prefs.mainPage) prefs.mainPage--
        layout.currentPage = (index - 1).coerceAtLeast(0)
        saveLayout()
        rebuildAll()
    }

    // ---- Item menus --------------------------------------------------------

    override fun onItemMenu(item: HomeItem, anchor: View) {
        // Both checks go by identity. page is -1 for dock items, and widget covers every kind
        // except app and folder, stacks included.
        val inDock = layout.dock.any { it === item }
        val page = layout.pages.indexOfFirst { p -> p.items.any { it === item } }
        val widget = item.kind != ItemKind.APP && item.kind != ItemKind.FOLDER
        val app = if (item.kind == ItemKind.APP && !InternalItems.isInternal(item)) apps.find(item.packageName, item.activityName) else null
        val actions = mutableListOf<MenuAction>()
        when (item.kind) {
            ItemKind.APP -> actions += MenuAction(getString(R.string.open), iconRes = R.drawable.ic_home) { onLaunch(item) }
            ItemKind.FOLDER -> actions += MenuAction(getString(R.string.open), iconRes = R.drawable.ic_folder) { onOpenFolder(item, anchor) }
            else -> Unit
        }
        // The move starts on the row's pointer down, not on a click. The drag origin is the
        // anchor's centre on screen, and dock items pass page -1.
        actions += MenuAction("Verschieben", "Gedrückt halten und ziehen", R.drawable.ic_grid, onPointerDown = { row ->
            val loc = IntArray(2).also(anchor::getLocationOnScreen)
            HomeDrag.start(row, item, if (inDock) -1 else page, inDock, loc[0] + anchor.width / 2f,
                loc[1] + anchor.height / 2f, fromMenu = true, shadow = AnchorDragShadowBuilder(row, anchor))
        })
        if (item.kind == ItemKind.APP || item.kind == ItemKind.FOLDER) {
            actions += MenuAction(getString(R.string.rename), iconRes = R.drawable.ic_edit) { rename(item) }
        }
        if (widget && !inDock) {
            actions += MenuAction("Größe ändern", iconRes = R.drawable.ic_grid) {
                pageViewOf(item)?.containerFor(item.id)?.beginResizeMode()
            }
            actions += MenuAction(if (item.fillWidget) "Mit Rand anzeigen" else "Fläche füllen", iconRes = R.drawable.ic_image) {
                item.fillWidget = !item.fillWidget
                saveLayout()
                rebuildAll()
            }
        }
        if (item.kind == ItemKind.WIDGET) {
            actions += MenuAction("Aktualisieren", iconRes = R.drawable.ic_refresh) {
                contentOf<WidgetFrameView>(item)?.requestWidgetUpdate()
            }
        }
        if (item.kind == ItemKind.STACK) actions += stackActions(item)
        if (app != null) {
            actions += MenuAction(getString(R.string.app_info), app.packageName, R.drawable.ic_info) { openAppInfo(app.packageName) }
            actions += MenuAction(getString(R.string.uninstall), iconRes = R.drawable.ic_delete, destructive = true) { uninstall(app.packageName) }
        }
        actions += MenuAction("Entfernen", iconRes = R.drawable.ic_close, destructive = true) { removeItem(item) }
        // For apps, the title prefers the custom label, then the installed app's label, then the
        // stored label.
        val title = if (item.kind == ItemKind.APP) item.customLabel ?: app?.label ?: item.label else item.label
        // Kept in menuSheet so a move started from this menu can hide the sheet during the drag
        // and close it when the drag ends.
        menuSheet = Dialogs.sheet(this, title, null, actions)
    }

    private fun rename(item: HomeItem) {
        val current = if (item.kind == ItemKind.FOLDER) item.folderName
        else item.customLabel ?: apps.find(item.packageName, item.activityName)?.label ?: item.label
        Dialogs.input(this, getString(R.string.rename), current) { text ->
            if (item.kind == ItemKind.FOLDER) {
                // A blank name leaves a folder's name unchanged. For apps, a blank entry clears
                // the custom label, so the app's own label shows again.
                if (text.isNotBlank()) item.folderName = text
            } else item.customLabel = text.ifBlank { null }
            saveLayout()
            rebuildAll()
        }
    }

    /** Removes [item] from the home screen; widget ids it held are given back to the host. */
    internal fun removeItem(item: HomeItem) {
        // The model is changed and saved before the views are rebuilt from it.
        detach(item)
        releaseWidgets(item)
        saveLayout()
        rebuildAll()
    }

    // ---- Lifecycle ---------------------------------------------------------

    override fun onStart() {
        super.onStart()
        // The widget host listens only while the activity is visible; this call is paired with
        // stopListening in onStop.
        widgetHost.startListening()
    }

    override fun onStop() {
        widgetHost.stopListening()
        super.onStop()
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only the two widget request codes are forwarded, each with a plain success flag.
        if (requestCode == REQUEST_BIND_WIDGET || requestCode == REQUEST_CONFIGURE_WIDGET) {
            onWidgetResult(requestCode, resultCode == RESULT_OK)
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Home pressed while the home screen shows: back to the main page, drawer and folder closed.
        drawer.close()
        folderOverlay?.close()
        // Without a ready layout there are no pages to move to. The move is animated.
        if (layoutReady) pager.setPage(prefs.mainPage, true)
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
        when {
            // Back closes the innermost layer first: folder, then drawer, then edit mode. super is
            // never called, so Back never leaves the home screen.
            folderOverlay != null -> folderOverlay?.close()
            drawer.isOpen -> drawer.close()
            editMode -> editMode = false
        }
    }

    override fun onDestroy() {
        // The listener is removed and pending work is cancelled before the activity is torn down,
        // so no reload runs against a destroyed activity.
        apps.removeListener(appsListener)
        scope.cancel()
        super.onDestroy()
    }

    private companion object {
        const val MATCH = ViewGroup.LayoutParams.MATCH_PARENT
    }
}
