/*
 * Turns a launcher layout database, supplied as raw bytes, into a fresh LayoutModel and the list
 * of widget IDs allocated for it. import first hands the bytes to readRows, which copies them to a
 * temporary SQLite file and maps each favorites row to a Row through column helpers that accept
 * missing or differently cased columns. Desktop rows are grouped by screen into pages, and rows
 * whose container is a folder's _id become that folder's children. Widget rows are bound through
 * the app's AppWidgetHost. Hotseat rows fill dock slots around the two reserved internal entries.
 * If the conversion throws, the widget IDs it allocated are deleted; on success the caller
 * receives them and can return them with releaseWidgets.
 */
package de.selvotix.launcher.data

import android.appwidget.AppWidgetHost
import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.database.sqlite.SQLiteDatabase
import de.selvotix.launcher.SelvotixApp
import de.selvotix.launcher.core.Prefs
import de.selvotix.launcher.model.HomeItem
import de.selvotix.launcher.model.InternalItems
import de.selvotix.launcher.model.ItemKind
import de.selvotix.launcher.model.LayoutModel
import de.selvotix.launcher.model.PageModel
import java.io.File

/**
 * Reads a Nova Launcher layout database (nova.db) and converts its home-screen layout into a
 * SELVOTIX [LayoutModel]: apps, folders and shortcuts on the pages, hotseat entries into the
 * dock, and launcher widgets bound on the spot.
 *
 * Items come from the favorites table (CONTAINER_DESKTOP = page items, CONTAINER_HOTSEAT = dock);
 * missing values fall back to defaults. Cell coordinates are taken verbatim and sized to the
 * current SELVOTIX grid.
 */
object NovaLayoutImport {

    /**
     * Every failure return in this object passes only ok and message, so a failed Result never
     * carries a layout or widget IDs.
     */
    data class Result(
        val ok: Boolean,
        val message: String,
        val layout: LayoutModel? = null,
        /** Widget IDs allocated on the AppWidgetHost for this import. */
        val widgetIds: List<Int> = emptyList()
    )

    /**
     * Any other container value is either a folder _id, which makes the row a folder child, or is
     * ignored.
     */
    private const val CONTAINER_DESKTOP = -100L
    private const val CONTAINER_HOTSEAT = -101L
    /**
     * Item types other than these four fall into the else branches and are dropped without being
     * counted.
     */
    private const val TYPE_APPLICATION = 0
    private const val TYPE_SHORTCUT = 1
    private const val TYPE_FOLDER = 2
    private const val TYPE_APPWIDGET = 4

    /**
     * Each failure becomes a Result rather than an exception. Until rows have been read and the
     * host is found, nothing is allocated, so the early returns need no cleanup.
     */
    fun `import`(context: Context, dbBytes: ByteArray?, prefs: Prefs, apps: List<AppEntry>): Result {
        if (dbBytes == null || dbBytes.isEmpty()) {
            return Result(false, "Das Backup enthält keine nova.db mit einem Startseiten-Layout.")
        }
        val rows = try {
            readRows(context, dbBytes)
        } catch (t: Throwable) {
            return Result(false, "Die Layout-Datenbank konnte nicht gelesen werden: ${t.message ?: "Unbekannter Fehler"}")
        }
        // The check covers the whole favorites table, not only desktop rows. A table holding only
        // hotseat rows still produces one page.
        if (rows.isEmpty()) return Result(false, "Die Layout-Datenbank enthält keine Startseiten-Elemente.")

        // The cast throws if the application class is not SelvotixApp, and the import then fails
        // with a message.
        val host = try {
            (context.applicationContext as SelvotixApp).widgetHost
        } catch (t: Throwable) {
            return Result(false, "Widget-Host nicht verfügbar: ${t.message ?: "Unbekannter Fehler"}")
        }
        val allocatedWidgets = mutableListOf<Int>()
        return try {
            // Both counts are clamped to 3..12 before dividing, so the cell size stays finite. For
            // example, 4 columns over 384 dp give cellW = 96 dp.
            val cols = prefs.homeColumns.coerceIn(3, 12)
            val rws = prefs.homeRows.coerceIn(3, 12)
            // Rastergröße in dp; Standardwerte, falls keine gültige Größe gespeichert ist.
            val widthDp = prefs.layoutWidthDp.takeIf { it > 40 }?.toFloat() ?: 384f
            // A stored size of 40 or less counts as unset. With layoutHeightDp 0 and 6 rows, cellH
            // = 760 / 6 ≈ 126.7 dp.
            val heightDp = prefs.layoutHeightDp.takeIf { it > 40 }?.toFloat() ?: 760f
            val cellW = widthDp / cols
            val cellH = heightDp / rws

            val desktop = rows.filter { it.container == CONTAINER_DESKTOP }
            val hotseat = rows.filter { it.container == CONTAINER_HOTSEAT }
            // Only folders lying directly on the desktop or hotseat are collected. Children of a
            // folder nested inside another folder are therefore never gathered.
            val folderIds = (desktop + hotseat).filter { it.itemType == TYPE_FOLDER }.map { it.id }.toSet()
            val folderChildrenByParent = rows.filter { it.container in folderIds }.groupBy { it.container }

            val layout = LayoutModel()
            // Negative screen numbers are merged into page 0.
            val byScreen = desktop.groupBy { it.screen.coerceAtLeast(0) }
            // Because the page loop stops at 31, rows on higher screens are dropped. Gaps produce
            // empty pages: items on screens 0 and 3 yield four pages, with 1 and 2 empty.
            val maxScreen = (byScreen.keys.maxOrNull() ?: 0).coerceAtMost(31)

            var appCount = 0; var folderCount = 0; var widgetCount = 0; var widgetFailed = 0; var dockCount = 0

            for (screen in 0..maxScreen) {
                val page = PageModel()
                // Sorting by row, then column, then rank adds items in reading order from top-left
                // to bottom-right.
                val items = byScreen[screen].orEmpty().sortedWith(compareBy({ it.cellY }, { it.cellX }, { it.rank }))
                for (row in items) {
                    val homeItem = when (row.itemType) {
                        TYPE_APPLICATION, TYPE_SHORTCUT -> {
                            // Only apps whose intent resolves are counted. A folder is counted
                            // even when none of its children resolve.
                            resolveApp(apps, row)?.also { appCount++ }
                        }
                        TYPE_FOLDER -> {
                            folderCount++
                            resolveFolder(folderChildrenByParent, apps, row)
                        }
                        TYPE_APPWIDGET -> {
                            // The helper drops an ID from allocatedWidgets again when binding
                            // fails, so the list holds only bound IDs.
                            val bound = bindWidget(context, host, row.provider, allocatedWidgets)
                            if (bound == null) { widgetFailed++; null } else {
                                widgetCount++
                                HomeItem(kind = ItemKind.WIDGET, customLabel = bound.second.takeIf { it.isNotBlank() }, widgetId = bound.first)
                            }
                        }
                        else -> null
                    }
                    if (homeItem != null) {
                        applyGeometry(cellW, cellH, homeItem, row)
                        page.items.add(homeItem)
                    }
                }
                layout.pages.add(page)
            }
            if (layout.pages.isEmpty()) layout.pages.add(PageModel())

            // Hotseat → Dock: zwei Dock-Seiten zzgl. der internen Plätze.
            val dockSlotsPerPage = prefs.dockCount.coerceIn(LayoutModel.DOCK_SLOTS_PER_PAGE_MIN, LayoutModel.DOCK_SLOTS_PER_PAGE_MAX)
            // For example, with 5 slots per page and DOCK_PAGE_COUNT 2, there are 10 slots: the
            // drawer takes slot 2 and settings takes slot 9.
            val dockTotal = dockSlotsPerPage * LayoutModel.DOCK_PAGE_COUNT
            layout.slotsPerPage = dockSlotsPerPage
            val occupied = BooleanArray(dockTotal)
            // Interne Dock-Einträge (Drawer, Einstellungen) auf feste Slots setzen.
            val drawerSlot = dockSlotsPerPage / 2
            val settingsSlot = dockTotal - 1
            occupied[drawerSlot] = true
            occupied[settingsSlot] = true
            layout.dock.add(InternalItems.drawerItem().also { it.dockSlot = drawerSlot })
            layout.dock.add(InternalItems.settingsItem().also { it.dockSlot = settingsSlot })
            // The key orders hotseat rows by page and then by column, so earlier rows get their
            // preferred slot first.
            for (row in hotseat.sortedBy { it.screen * dockSlotsPerPage + it.cellX }) {
                // The two reserved slots are excluded, so at most dockTotal - 2 user entries are
                // placed. dockCount counts only those.
                val maxDockUser = dockTotal - 2
                if (dockCount >= maxDockUser) break
                if (isNovaSettings(row)) continue // Nova-Einstellungen werden nicht übernommen
                // Example with 5 slots per page: screen 1, cellX 7 gives page 1 and column 4, so
                // preferred = 9. With 2 pages that is the settings slot, so the row takes the
                // lowest free slot instead.
                val page = row.screen.coerceAtLeast(0).coerceAtMost(LayoutModel.DOCK_PAGE_COUNT - 1)
                val preferred = (page * dockSlotsPerPage + row.cellX.coerceIn(0, dockSlotsPerPage - 1))
                val slot = if (!occupied[preferred]) preferred else (0 until dockTotal).firstOrNull { !occupied[it] } ?: continue
                val homeItem = when (row.itemType) {
                    TYPE_APPLICATION, TYPE_SHORTCUT -> resolveApp(apps, row)
                    TYPE_FOLDER -> resolveFolder(folderChildrenByParent, apps, row)
                    else -> null
                }
                if (homeItem != null) {
                    // This overwrites the -1 that resolveApp sets for page items.
                    homeItem.dockSlot = slot
                    occupied[slot] = true
                    layout.dock.add(homeItem)
                    dockCount++
                }
            }
            layout.ensureDockPages()

            // Only non-zero counts are listed. Failed widget bindings are reported separately
            // through widgetNote.
            val summary = buildList {
                if (appCount > 0) add("$appCount Apps")
                if (folderCount > 0) add("$folderCount Ordner")
                if (widgetCount > 0) add("$widgetCount Widgets")
                if (dockCount > 0) add("$dockCount Dock-Einträge")
            }
            val widgetNote = if (widgetFailed > 0) " ($widgetFailed Widgets konnten nicht gebunden werden)" else ""
            Result(
                ok = true,
                message = if (summary.isEmpty()) "Nova-Layout übernommen, aber keine unterstützten Einträge gefunden$widgetNote."
                else "Nova-Layout übernommen: ${summary.joinToString(", ")}$widgetNote.",
                layout = layout,
                widgetIds = allocatedWidgets
            )
        } catch (t: Throwable) {
            // Bereits angelegte Widget-IDs freigeben.
            allocatedWidgets.forEach { id -> safeDelete(host, id) }
            // Only IDs from this call are released. The message carries the exception text, or a
            // fallback when the text is null.
            Result(false, "Das Nova-Layout konnte nicht übernommen werden: ${t.message ?: "Unbekannter Fehler"}")
        }
    }

    /** Releases the given widget host IDs. */
    fun releaseWidgets(host: AppWidgetHost, ids: Collection<Int>) {
        // Each deletion swallows its own error, so one failing ID does not stop the rest.
        ids.forEach { safeDelete(host, it) }
    }

    private fun safeDelete(host: AppWidgetHost, id: Int) {
        try { host.deleteAppWidgetId(id) } catch (_: Throwable) {}
    }

    // ------------------------------------------------------------------ Datenbank einlesen

    private data class Row(
        val id: Long,
        val title: String?,
        val intent: String?,
        val container: Long,
        val screen: Int,
        val cellX: Int,
        val cellY: Int,
        val spanX: Int,
        val spanY: Int,
        val itemType: Int,
        val provider: String?,
        val rank: Int
    )

    /**
     * SQLiteDatabase needs a file path, so the bytes go to a temporary file in cacheDir. Both
     * finally blocks run even on the early return inside use, which closes the database before the
     * file is deleted. Any exception, for example when there is no favorites table, reaches import
     * as a failure Result.
     */
    private fun readRows(context: Context, dbBytes: ByteArray): List<Row> {
        val file = File.createTempFile("nova-layout", ".db", context.cacheDir)
        try {
            file.writeBytes(dbBytes)
            val db = SQLiteDatabase.openDatabase(file.absolutePath, null, SQLiteDatabase.OPEN_READONLY)
            try {
                // SELECT * lets the column helpers handle databases where some columns are missing
                // or named differently.
                val cursor = db.rawQuery(
                    "SELECT * FROM favorites",
                    null
                )
                cursor.use { c ->
                    val out = mutableListOf<Row>()
                    while (c.moveToNext()) {
                        out.add(
                            Row(
                                id = c.longOf("_id", "_ID"),
                                title = c.stringOf("title"),
                                intent = c.stringOf("intent"),
                                container = c.longOf("container"),
                                screen = c.intOf("screen"),
                                cellX = c.intOf("cellX", "cellx"),
                                cellY = c.intOf("cellY", "celly"),
                                spanX = c.intOf("spanX", "spanx", default = 1),
                                spanY = c.intOf("spanY", "spany", default = 1),
                                itemType = c.intOf("itemType", "itemtype"),
                                provider = c.stringOf("appWidgetProvider", "appwidgetprovider"),
                                rank = c.intOf("rank")
                            )
                        )
                    }
                    return out
                }
            } finally {
                db.close()
            }
        } finally {
            file.delete()
        }
    }

    /**
     * Names are tried in order, and the first column that exists and is not NULL wins.
     * getColumnIndex returns -1 for an absent column.
     */
    private fun android.database.Cursor.intOf(vararg names: String, default: Int = 0): Int {
        for (n in names) {
            val i = getColumnIndex(n)
            if (i >= 0 && !isNull(i)) return getInt(i)
        }
        return default
    }

    private fun android.database.Cursor.longOf(vararg names: String): Long {
        for (n in names) {
            val i = getColumnIndex(n)
            if (i >= 0 && !isNull(i)) return getLong(i)
        }
        return -1L
    }

    private fun android.database.Cursor.stringOf(vararg names: String): String? {
        for (n in names) {
            val i = getColumnIndex(n)
            // A blank value in the first matching column yields null without trying later names.
            if (i >= 0 && !isNull(i)) return getString(i)?.takeIf { it.isNotBlank() }
        }
        return null
    }

    // ------------------------------------------------------------------ Elemente auflösen

    /** Resolves the row's intent to an app item, preferring a matching installed app entry. */
    private fun resolveApp(apps: List<AppEntry>, row: Row): HomeItem? {
        // Lookup order: first package plus activity (any activity when the intent named only a
        // package), then any entry of that package. With no match, the parsed component is kept as
        // is, so apps that are not installed are still placed.
        val component = componentFrom(row.intent) ?: return null
        val match = apps.firstOrNull { it.packageName == component.first && (component.second.isBlank() || it.activityName == component.second) }
            ?: apps.firstOrNull { it.packageName == component.first }
        val pkg = match?.packageName ?: component.first
        val act = match?.activityName ?: component.second
        // The stored title wins over the installed app's label. Both may be missing, which leaves
        // the label null.
        val label = row.title?.takeIf { it.isNotBlank() } ?: match?.label
        return HomeItem.app(pkg, act, label).also { it.dockSlot = -1 }
    }

    private fun resolveFolder(childrenByParent: Map<Long, List<Row>>, apps: List<AppEntry>, row: Row): HomeItem {
        // Children are sorted by rank, and those whose intent cannot be resolved are skipped. A
        // folder with no resolvable children is still returned, with a default name when the title
        // is blank.
        val folder = HomeItem(kind = ItemKind.FOLDER, folderName = row.title?.takeIf { it.isNotBlank() } ?: "Ordner")
        childrenByParent[row.id].orEmpty().sortedBy { it.rank }.forEach { child ->
            resolveApp(apps, child)?.let { folder.folder.add(it) }
        }
        return folder
    }

    /** Places the item at its Nova cell in SELVOTIX's grid; widgets cover their span, apps and folders one cell. */
    private fun applyGeometry(cellW: Float, cellH: Float, item: HomeItem, row: Row) {
        // Only negative cells are clamped. Example: cellX 2 with cellW 76.8 gives xDp 153.6.
        val cellX = row.cellX.coerceAtLeast(0)
        val cellY = row.cellY.coerceAtLeast(0)
        item.cellX = cellX
        item.cellY = cellY
        item.spanX = row.spanX.coerceAtLeast(1)
        item.spanY = row.spanY.coerceAtLeast(1)
        item.xDp = cellX * cellW
        item.yDp = cellY * cellH
        if (item.kind != ItemKind.APP && item.kind != ItemKind.FOLDER) {
            // Widgets cover their span but have a floor. A 1x1 widget with cellH 63.3 gets hDp 70.
            item.wDp = (item.spanX * cellW).coerceAtLeast(90f)
            item.hDp = (item.spanY * cellH).coerceAtLeast(70f)
        } else {
            // Apps and folders fill one cell less 2 dp, but never less than 24 × 32 dp.
            item.wDp = (cellW - 2f).coerceAtLeast(24f)
            item.hDp = (cellH - 2f).coerceAtLeast(32f)
        }
    }

    // ------------------------------------------------------------------ Hilfen

    /** Extracts (package, activity) from the intent string stored in the intent column. */
    private fun componentFrom(raw: String?): Pair<String, String>? {
        if (raw.isNullOrBlank()) return null
        // After the flags segment is stripped, a leading '#' is added if missing so
        // Intent.parseUri reads the text as an intent fragment.
        val intentString = raw.trim()
            .replace(Regex("extendedLaunchFlags=0x[0-9a-fA-F]+;"), "")
            .let { if (it.startsWith("#")) it else "#$it" }
        try {
            val intent = Intent.parseUri(intentString, 0)
            val name = intent.component
            // An explicit component wins. A bare package returns an empty activity, which
            // resolveApp treats as "any activity of this package".
            if (name != null) return name.packageName to name.className
            val pkg = intent.`package`?.takeIf { it.isNotBlank() }
            if (pkg != null) return pkg to ""
        } catch (_: Throwable) {
        }
        // Fallback: component= segment anywhere in the string
        val match = Regex("component=([^;]+)", RegexOption.IGNORE_CASE).find(intentString) ?: return null
        val comp = ComponentName.unflattenFromString(match.groupValues[1].trim()) ?: return null
        return comp.packageName to comp.className
    }

    private fun providerComponent(raw: String?): ComponentName? {
        val s = raw?.trim()?.takeIf { it.isNotBlank() } ?: return null
        // Accepts a flat component string or a ComponentInfo{...} dump.
        val flat = s.removePrefix("ComponentInfo{").removeSuffix("}")
        return try { ComponentName.unflattenFromString(flat) } catch (_: Throwable) { null }
    }

    private fun isNovaSettings(row: Row): Boolean {
        // Intent and title are searched together. The package text and one of the two words may
        // sit in different fields.
        val joined = "${row.intent.orEmpty()} ${row.title.orEmpty()}"
        return joined.contains("com.teslacoilsw.launcher", ignoreCase = true) &&
            (joined.contains("settings", ignoreCase = true) || joined.contains("preferences", ignoreCase = true))
    }

    private fun bindWidget(context: Context, host: AppWidgetHost, providerRaw: String?, allocated: MutableList<Int>): Pair<Int, String>? {
        val provider = providerComponent(providerRaw) ?: return null
        val manager = AppWidgetManager.getInstance(context)
        val info = manager.installedProviders.firstOrNull { it.provider == provider } ?: return null
        // The ID is recorded right after allocation, so the cleanup in import also covers IDs
        // still being bound.
        val id = try { host.allocateAppWidgetId() } catch (_: Throwable) { return null }
        allocated.add(id)
        // bindAppWidgetIdIfAllowed returns false when the app may not bind widgets. A throw is
        // treated the same way, and either case frees the ID.
        val bound = try { manager.bindAppWidgetIdIfAllowed(id, provider) } catch (_: Throwable) { false }
        if (!bound) { safeDelete(host, id); allocated.remove(id); return null }
        // If the label cannot be loaded, the provider's package name is used instead.
        val label = try { info.loadLabel(context.packageManager).toString() } catch (_: Throwable) { provider.packageName }
        return id to label
    }
}
