/*
 * Builds the first-start home layout: a single page with a clock across the top grid row and up to
 * three app shortcuts on the bottom row, plus a dock filled from fixed presets. `create` takes
 * grid and dock sizes from `Prefs`, fills the dock through `firstInstallDock` before adding the
 * page, and sizes every item in dp from the given screen size. `dockItems` separately picks up to
 * four apps by priority group and always ends with a settings item. Both app lookups in this
 * object treat subpackages of a listed package as a match through `matches`.
 */
package de.selvotix.launcher.data

import de.selvotix.launcher.core.Prefs
import de.selvotix.launcher.model.HomeItem
import de.selvotix.launcher.model.InternalItems
import de.selvotix.launcher.model.ItemKind
import de.selvotix.launcher.model.LayoutModel
import de.selvotix.launcher.model.PageModel

import kotlin.math.min
import kotlin.math.roundToInt

/** Erstellt die saubere, minimalistische Start-Konfiguration. */
object DefaultLayoutFactory {

    /** Bevorzugte Pakete je Dock-Platz, in Prioritätsreihenfolge; Unterpakete zählen mit. */
    private val dockPriority: List<List<String>> = listOf(
        listOf("com.google.android.dialer", "com.android.dialer", "com.samsung.android.dialer", "com.android.phone"),
        listOf("com.google.android.apps.messaging", "com.android.messaging", "com.samsung.android.messaging", "com.textra"),
        listOf("com.google.android.contacts", "com.android.contacts", "com.samsung.android.contacts", "com.samsung.android.app.contacts"),
        listOf("com.google.android.GoogleCamera", "com.android.camera2", "com.samsung.android.camera", "com.sec.android.app.camera", "com.oneplus.camera"),
    )

    private data class DockApp(val packageName: String, val activityName: String, val label: String)

    /** Dock beim ersten Start; null steht für die App-Übersicht. */
    private val firstDock: List<DockApp?> = listOf(
        DockApp("com.samsung.android.dialer", "com.samsung.android.dialer.DialtactsActivity", "Telefon"),
        DockApp("com.google.android.apps.messaging", "com.google.android.apps.messaging.ui.ConversationListActivity", "Messages"),
        DockApp("com.samsung.android.app.contacts", "com.samsung.android.contacts.contactslist.PeopleActivity", "Kontakte"),
        null,
        DockApp("com.sec.android.app.camera", "com.sec.android.app.camera.Camera", "Kamera"),
        DockApp("com.samsung.android.calendar", "com.samsung.android.app.calendar.activity.MainActivity", "Kalender"),
        DockApp("com.sec.android.app.myfiles", "com.sec.android.app.myfiles.ui.MainActivity", "Dateimanager"),
    )

    /**
     * Grid values below 3 are raised to 3. Cell size is screen size divided by the grid, so 360dp
     * wide with 4 columns gives 90dp cells.
     */
    fun create(widthDp: Float, heightDp: Float, apps: List<AppEntry>, prefs: Prefs): LayoutModel {
        val layout = LayoutModel()
        val columns = prefs.homeColumns.coerceAtLeast(3)
        val rows = prefs.homeRows.coerceAtLeast(3)
        val cellW = widthDp / columns
        val cellH = heightDp / rows
        // App tiles are never smaller than 56×72dp, even when that is larger than a cell.
        val appW = (cellW - 2f).coerceAtLeast(56f)
        val appH = (cellH - 2f).coerceAtLeast(72f)

        layout.slotsPerPage = prefs.dockCount.coerceIn(LayoutModel.DOCK_SLOTS_PER_PAGE_MIN, LayoutModel.DOCK_SLOTS_PER_PAGE_MAX)
        layout.dock.addAll(firstInstallDock(apps, layout.slotsPerPage, prefs.dockShowDrawer))
        layout.ensureDockPages()

        val page = PageModel()
        layout.pages.add(page)
        val items = page.items

        // Uhr genau über den kompletten oberen Bereich des Grid spannen.
        val topSpan = 1
        // Clock height is 1.5 cells, capped at 112 and never below 84: a 120dp cell gives 180,
        // which is capped to 112.
        items.add(
            HomeItem(
                kind = ItemKind.CLOCK,
                cellX = 0, cellY = 0, spanX = columns, spanY = topSpan,
                wDp = (widthDp - 32f).coerceAtLeast(120f),
                hDp = min(112f, 1.5f * cellH).coerceAtLeast(84f),
                xDp = 16f, yDp = 16f,
            )
        )

        // A null app places nothing, so missing apps leave their spot empty. Example with 4
        // columns and fractionX 0.5: column (3 × 0.5) = 1.5 rounds to 2.
        fun place(app: AppEntry?, fractionX: Float) {
            app ?: return
            val row = rows - 1
            val col = ((columns - 1) * fractionX).roundToInt().coerceIn(0, columns - 1)
            items += HomeItem.app(app.packageName, app.activityName, app.label).apply {
                cellX = col; cellY = row; wDp = appW; hDp = appH
                // Only x is clamped, which keeps an oversized tile inside the screen width. With
                // 90dp cells and 88dp tiles, column 2 gives 180 + 1 = 181.
                xDp = (col * cellW + (cellW - appW) / 2f).coerceIn(0f, (widthDp - appW).coerceAtLeast(0f))
                yDp = row * cellH + (cellH - appH) / 2f
            }
        }

        fun exact(vararg packageNames: String): AppEntry? =
            apps.firstOrNull { a -> packageNames.any { matches(a.packageName, it) } }

        place(exact("com.android.chrome"), 0.0f)
        place(exact("com.google.android.gm", "com.google.android.apps.gm"), 0.5f)
        place(exact("com.android.vending", "com.google.android.apps.play"), 1.0f)
        return layout
    }

    /**
     * Without the drawer the null preset is dropped, so later presets shift one slot to the left
     * before `take(count)` cuts the list.
     */
    private fun firstInstallDock(apps: List<AppEntry>, slots: Int, showDrawer: Boolean): List<HomeItem> {
        val count = slots.coerceIn(LayoutModel.DOCK_SLOTS_PER_PAGE_MIN, LayoutModel.DOCK_SLOTS_PER_PAGE_MAX)
        val favorites = if (showDrawer) firstDock else firstDock.filterNotNull()
        // Presets are compared by exact package equality here, not through `matches`.
        return favorites.take(count).mapIndexed { index, preset ->
            val installed = preset?.let { wanted -> apps.firstOrNull { it.packageName == wanted.packageName } }
            val item = when {
                installed != null -> HomeItem.app(installed.packageName, installed.activityName, installed.label)
                // A preset that is not installed is still added with its fixed activity and label.
                preset != null -> HomeItem.app(preset.packageName, preset.activityName, preset.label)
                else -> InternalItems.drawerItem()
            }
            item.apply { dockSlot = index }
        }
    }

    fun dockItems(apps: List<AppEntry>): List<HomeItem> {
        val used = HashSet<String>()
        val result = mutableListOf<HomeItem>()
        for (prios in dockPriority) {
            // `used.add` runs only after a package match, because `&&` stops early, so an app
            // whose key was already taken is skipped and the next match in the same group is
            // tried.
            val m = apps.firstOrNull { a -> prios.any { matches(a.packageName, it) } && used.add(a.key) }
            if (m != null) result += HomeItem.app(m.packageName, m.activityName, m.label).apply { dockSlot = result.size }
            // At most four apps are picked, so the list holds at most five items; with no matching
            // apps it holds only the settings item, in slot 0.
            if (result.size >= 4) break
        }
        result += InternalItems.settingsItem().apply { dockSlot = result.size }
        return result
    }

    /**
     * The dot keeps "com.android.dialer" matching "com.android.dialer.x" but not
     * "com.android.dialerx".
     */
    private fun matches(packageName: String, candidate: String): Boolean =
        packageName == candidate || packageName.startsWith("$candidate.")
}
