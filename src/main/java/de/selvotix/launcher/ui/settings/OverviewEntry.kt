/*
 * Builds the settings overview card from a fixed list of sections, one tappable row per section
 * with dividers between them, and appends the card to a parent layout. Each entry's key and title
 * go to the caller's open callback when its row is tapped. settingsRow is the shared row builder
 * behind it. It adds a chevron and a selectable background only when a click handler is given, and
 * passes that handler the row's subtitle view so callers can update the shown value.
 */
package de.selvotix.launcher.ui.settings

import android.content.Context
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import de.selvotix.launcher.R
import de.selvotix.launcher.core.UiKit
import de.selvotix.launcher.core.dp

/**
 * The key is what open receives to identify the section, and icon is a drawable resource id.
 */
private data class OverviewEntry(val key: String, val title: String, val subtitle: String, val icon: Int)

/** Adds the card of settings sections to [parent]; a tap hands the section's key and title to [open]. */
internal fun addOverview(context: Context, parent: LinearLayout, open: (key: String, title: String) -> Unit) {
    /**
     * List order is the on-screen row order. Some titles come from string resources and the rest
     * are literals.
     */
    val entries = listOf(
        OverviewEntry("home", "Startbildschirm", "Raster, Symbole, Beschriftung, Seiten", R.drawable.ic_home),
        OverviewEntry("dock", "Dock", "Plätze, Symbolgröße, Beschriftung", R.drawable.ic_apps),
        OverviewEntry("drawer", "App-Drawer", "Raster, Sortierung, ausgeblendete Apps", R.drawable.ic_grid),
        OverviewEntry("gestures", "Gesten", "Wischen, Doppeltippen, lange drücken", R.drawable.ic_gesture),
        OverviewEntry("widgets", "Widgets und Stapel", "Raster, Ecken, automatisch weiterblättern", R.drawable.ic_widgets),
        OverviewEntry("pie", context.getString(R.string.pie_menu), "Auslöser, Bereich, Darstellung, Plätze", R.drawable.ic_pie),
        OverviewEntry("backup", context.getString(R.string.backup), "Sichern, wiederherstellen, Nova-Import", R.drawable.ic_backup),
        OverviewEntry("about", context.getString(R.string.about), "Version, Standard-Launcher", R.drawable.ic_info),
    )
    val card = UiKit.card(context, 8)
    entries.forEachIndexed { index, entry ->
        if (index > 0) card.addView(UiKit.divider(context, 60))
        // The row hands over its subtitle view, which this callback ignores. Only the entry's key
        // and title reach open.
        card.addView(settingsRow(context, entry.title, entry.subtitle, entry.icon) { open(entry.key, entry.title) })
    }
    parent.addView(card)
}

/**
 * A settings row: an optional icon bubble, [title] over [subtitle] and, when tappable, a chevron.
 * A tap hands [onClick] the subtitle view, so the row can show a newly chosen value.
 */
internal fun settingsRow(context: Context, title: String, subtitle: String, icon: Int? = null, onClick: ((TextView) -> Unit)?): LinearLayout {
    // The subtitle view is built first so the click listener below can capture it and hand it to
    // onClick.
    val sub = UiKit.text(context, subtitle, 13f, UiKit.TEXT_SECONDARY).apply { setPadding(0, context.dp(4), 0, 0) }
    return UiKit.row(context).apply {
        icon?.let { addView(UiKit.iconBubble(context, it).apply { (layoutParams as LinearLayout.LayoutParams).rightMargin = context.dp(14) }) }
        // The text column has zero width and weight 1, so it fills the space left between the icon
        // bubble and the chevron.
        addView(LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            // The title uses medium weight only in rows that have an icon.
            addView(UiKit.text(context, title, 15f, medium = icon != null))
            addView(sub)
        }, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
        // Without a handler the row is display-only: no chevron, no selectable background and no
        // listener.
        if (onClick != null) {
            addView(UiKit.icon(context, R.drawable.ic_chevron_right, 20, UiKit.TEXT_TERTIARY))
            UiKit.setSelectable(this)
            setOnClickListener { onClick(sub) }
        }
    }
}
