package de.selvotix.launcher.ui

import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProviderInfo
import android.content.Intent
import de.selvotix.launcher.R
import de.selvotix.launcher.model.HomeItem
import de.selvotix.launcher.model.ItemKind
import de.selvotix.launcher.model.StackEntry
import de.selvotix.launcher.model.StackKind
import de.selvotix.launcher.ui.home.WidgetStackView
import kotlin.math.max
import kotlin.math.roundToInt

internal const val REQUEST_BIND_WIDGET = 0x5E2
internal const val REQUEST_CONFIGURE_WIDGET = 0x5E3

/**
 * Where a newly bound widget goes: a new home item, a stack's entries, or in place of an
 * unavailable widget ([replace], or its [entry] when it sits in a stack).
 */
internal class WidgetTarget(val stack: HomeItem? = null, val replace: HomeItem? = null, val entry: StackEntry? = null)

/** A widget id between allocation and placement, while the bind or configure screen is open. */
internal class PendingWidget(val id: Int, val info: AppWidgetProviderInfo, val target: WidgetTarget)

/** Lists the built-in clock and search bar (for a new item) and every installed widget provider. */
internal fun LauncherActivity.showWidgetPicker(target: WidgetTarget) {
    val actions = mutableListOf<MenuAction>()
    if (target.stack == null && target.replace == null) {
        actions += MenuAction("Uhr", "Uhrzeit und Datum", R.drawable.ic_widgets) { placeBuiltIn(ItemKind.CLOCK) }
        actions += MenuAction("Suchleiste", "Öffnet die App-Suche", R.drawable.ic_search) { placeBuiltIn(ItemKind.SEARCH) }
    }
    val density = resources.displayMetrics.density
    for (info in AppWidgetManager.getInstance(this).installedProviders) {
        val size = "Mindestens ${(info.minWidth / density).roundToInt()} × ${(info.minHeight / density).roundToInt()} dp"
        actions += MenuAction(info.loadLabel(packageManager), size, R.drawable.ic_widgets) { bindWidget(info, target) }
    }
    Dialogs.sheet(this, getString(R.string.add_widget), null, actions)
}

private fun LauncherActivity.bindWidget(info: AppWidgetProviderInfo, target: WidgetTarget) {
    val id = widgetHost.allocateAppWidgetId()
    pendingWidget = PendingWidget(id, info, target)
    if (AppWidgetManager.getInstance(this).bindAppWidgetIdIfAllowed(id, info.provider)) {
        configureWidget()
    } else {
        startActivityForResult(Intent(AppWidgetManager.ACTION_APPWIDGET_BIND)
            .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id)
            .putExtra(AppWidgetManager.EXTRA_APPWIDGET_PROVIDER, info.provider), REQUEST_BIND_WIDGET)
    }
}

/** Runs the provider's configure screen when it has one, else places the widget. */
private fun LauncherActivity.configureWidget() {
    val pending = pendingWidget ?: return
    if (pending.info.configure == null) return placeWidget()
    widgetHost.startAppWidgetConfigureActivityForResult(this, pending.id, 0, REQUEST_CONFIGURE_WIDGET, null)
}

/** The answer of the bind or configure screen; a cancel frees the id. */
internal fun LauncherActivity.onWidgetResult(requestCode: Int, ok: Boolean) {
    val pending = pendingWidget ?: return
    when {
        !ok -> {
            widgetHost.deleteAppWidgetId(pending.id)
            pendingWidget = null
        }
        requestCode == REQUEST_BIND_WIDGET -> configureWidget()
        else -> placeWidget()
    }
}

private fun LauncherActivity.placeWidget() {
    val pending = pendingWidget ?: return
    pendingWidget = null
    val target = pending.target
    val label = pending.info.loadLabel(packageManager)
    // The replaced widget's id goes back to the host once the new one is in.
    val replacedId = target.entry?.widgetId ?: target.replace?.widgetId
    when {
        target.entry != null -> target.entry.apply { widgetId = pending.id; this.label = label }
        target.replace != null -> target.replace.widgetId = pending.id
        target.stack != null -> target.stack.stack += StackEntry(StackKind.WIDGET, widgetId = pending.id, label = label)
        else -> {
            val metrics = metrics()
            val density = resources.displayMetrics.density
            val (w, h) = metrics.snapWidgetSizeDp(
                max(pending.info.minWidth / density, metrics.cellWDp), max(pending.info.minHeight / density, metrics.cellHDp))
            placeOnPage(sized(HomeItem(kind = ItemKind.WIDGET, widgetId = pending.id), w, h), pager.currentPage)
        }
    }
    replacedId?.let(widgetHost::deleteAppWidgetId)
    saveLayout()
    rebuildAll()
}

/** Sets the size and the spans it covers on the page grid. */
internal fun LauncherActivity.sized(item: HomeItem, wDp: Float, hDp: Float): HomeItem {
    val metrics = metrics()
    item.wDp = wDp
    item.hDp = hDp
    item.spanX = (wDp / metrics.cellWDp).roundToInt().coerceAtLeast(1)
    item.spanY = (hDp / metrics.cellHDp).roundToInt().coerceAtLeast(1)
    return item
}

/** Places the built-in clock (two rows high) or search bar (one row) across the page. */
private fun LauncherActivity.placeBuiltIn(kind: ItemKind) {
    val metrics = metrics()
    val (w, h) = metrics.snapWidgetSizeDp(metrics.widthDp, metrics.cellHDp * if (kind == ItemKind.CLOCK) 2 else 1)
    placeOnPage(sized(HomeItem(kind = kind), w, h), pager.currentPage)
    saveLayout()
    rebuildAll()
}

/** Places an empty widget stack of up to 4 × 2 cells; entries are added through its menu. */
internal fun LauncherActivity.addStack() {
    val metrics = metrics()
    placeOnPage(sized(HomeItem(kind = ItemKind.STACK), minOf(4, metrics.columns) * metrics.cellWDp, 2 * metrics.cellHDp), pager.currentPage)
    saveLayout()
    rebuildAll()
}

/** The stack entries of a STACK item's menu: add an app, widget or clock; remove the one shown. */
internal fun LauncherActivity.stackActions(stack: HomeItem): List<MenuAction> {
    val add = MenuAction("Eintrag hinzufügen", "App, Widget oder Uhr", R.drawable.ic_add) {
        Dialogs.sheet(this, getString(R.string.widget_stack), "Eintrag hinzufügen", listOf(
            MenuAction("App", iconRes = R.drawable.ic_apps) {
                Dialogs.appPicker(this, apps, icons, "App zum Stapel hinzufügen") { app ->
                    stack.stack += StackEntry(StackKind.APP, app.packageName, app.activityName, label = app.label)
                    saveLayout()
                    rebuildAll()
                }
            },
            MenuAction("Widget", iconRes = R.drawable.ic_widgets) { showWidgetPicker(WidgetTarget(stack = stack)) },
            MenuAction("Uhr", iconRes = R.drawable.ic_widgets) {
                stack.stack += StackEntry(StackKind.CLOCK)
                saveLayout()
                rebuildAll()
            },
        ))
    }
    val shown = contentOf<WidgetStackView>(stack)?.currentEntry() ?: return listOf(add)
    return listOf(add, MenuAction("Angezeigten Eintrag entfernen", iconRes = R.drawable.ic_delete, destructive = true) {
        removeStackEntry(stack, shown)
    })
}

private fun LauncherActivity.removeStackEntry(stack: HomeItem, entry: StackEntry) {
    stack.stack.removeAll { it === entry }
    if (entry.kind == StackKind.WIDGET) widgetHost.deleteAppWidgetId(entry.widgetId)
    contentOf<WidgetStackView>(stack)?.rebuild()
    saveLayout()
}

/** Frees the widget ids that [item] holds, for itself or its stack entries. */
internal fun LauncherActivity.releaseWidgets(item: HomeItem) {
    if (item.kind == ItemKind.WIDGET) widgetHost.deleteAppWidgetId(item.widgetId)
    item.stack.filter { it.kind == StackKind.WIDGET }.forEach { widgetHost.deleteAppWidgetId(it.widgetId) }
}

/** Offers to replace or remove a widget that cannot be shown; in a stack that is the entry shown. */
internal fun LauncherActivity.widgetUnavailable(item: HomeItem) {
    val entry = if (item.kind == ItemKind.STACK) contentOf<WidgetStackView>(item)?.currentEntry() else null
    Dialogs.sheet(this, "Widget nicht verfügbar", "Ein anderes Widget wählen oder entfernen", listOf(
        MenuAction("Ersetzen", iconRes = R.drawable.ic_refresh) { showWidgetPicker(WidgetTarget(replace = item, entry = entry)) },
        MenuAction("Entfernen", iconRes = R.drawable.ic_delete, destructive = true) {
            if (entry != null) removeStackEntry(item, entry) else removeItem(item)
        },
    ))
}
