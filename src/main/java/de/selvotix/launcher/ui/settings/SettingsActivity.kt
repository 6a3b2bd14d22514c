/*
 * Builds every settings page in code inside one scroll view: page swaps the bar title, clears the
 * rows and stores where back leads, and each section then fills titled cards through the row
 * builders at the end. Toggle, slider, choice and gesture rows take a Prefs property reference,
 * read it for their first state and write it on every change. Back runs the stored lambda, so the
 * order page leads to the drawer section, a section to the overview, and the overview, whose
 * lambda is null, finishes the activity. Each picker action starts a document picker with its own
 * request code, and onActivityResult maps that code back to the action.
 */
package de.selvotix.launcher.ui.settings

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.SeekBar
import android.widget.Switch
import android.widget.TextView
import de.selvotix.launcher.BuildConfig
import de.selvotix.launcher.R
import de.selvotix.launcher.SelvotixApp
import de.selvotix.launcher.core.Prefs
import de.selvotix.launcher.core.UiKit
import de.selvotix.launcher.core.dp
import de.selvotix.launcher.core.toast
import de.selvotix.launcher.data.BackupManager
import de.selvotix.launcher.data.NovaImport
import de.selvotix.launcher.data.NovaLayoutImport
import de.selvotix.launcher.model.LayoutModel
import de.selvotix.launcher.ui.DefaultLauncher
import de.selvotix.launcher.ui.Dialogs
import de.selvotix.launcher.ui.MenuAction
import java.util.Collections
import kotlinx.coroutines.runBlocking
import kotlin.reflect.KMutableProperty0

/**
 * The launcher's settings: an overview of sections, each a page of rows that write Prefs at once.
 * The launcher picks the changes up when it resumes. Backup, restore and the Nova import go through
 * document pickers whose results arrive in onActivityResult.
 */
class SettingsActivity : Activity() {
    /**
     * These are getters, so each use reads SelvotixApp.instance again instead of keeping a
     * reference in the activity.
     */
    private val app get() = SelvotixApp.instance
    private val prefs get() = app.prefs
    private val layouts get() = app.layouts
    private val apps get() = app.apps

    /**
     * Assigned in onCreate before showOverview; every page builder writes into titleView and
     * content, so no page may be built earlier.
     */
    private lateinit var titleView: TextView
    private lateinit var scroll: ScrollView
    private lateinit var content: LinearLayout
    /**
     * Added last to the root FrameLayout, so it lies over the bar and the scroll view and draws
     * the pie zone above the rows.
     */
    private lateinit var zonePreview: PieZonePreviewView
    /** What back does on the shown page; null on the overview, where back finishes. */
    private var back: (() -> Unit)? = null

    /** The main page as the 1-based number the slider shows. */
    private var mainPageNumber: Int
        get() = prefs.mainPage + 1
        set(v) { prefs.mainPage = v - 1 }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Recreated on its own after the process died, the screen must not back up or save an empty layout.
        if (layouts.layout.pages.isEmpty()) layouts.load()
        // Likewise the app list, which the rows and the reset read, as the launcher would load it.
        if (apps.cachedApps().isEmpty()) runBlocking { apps.load() }
        // Starts empty; page sets the real title for each page.
        titleView = UiKit.text(this, "", 20f, medium = true)
        val bar = UiKit.row(this, 56).apply {
            // The bar's arrow goes through goBack, the same path as the system back key.
            addView(UiKit.iconButton(context, R.drawable.ic_arrow_back, description = "Zurück") { goBack() })
            // Zero width with weight 1 lets the title take the width left beside the arrow.
            addView(titleView, LinearLayout.LayoutParams(0, WRAP, 1f).apply { leftMargin = dp(10) })
        }
        content = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(14), 0, dp(14), dp(24))
        }
        scroll = ScrollView(this).apply { addView(content) }
        zonePreview = PieZonePreviewView(this)
        // The root holds a column of bar and scroll view, with the zone preview stacked on top at
        // full size.
        setContentView(FrameLayout(this).apply {
            background = UiKit.activityRootBackground(this@SettingsActivity)
            addView(LinearLayout(context).apply {
                orientation = LinearLayout.VERTICAL
                addView(bar)
                // Zero height with weight 1 makes the scroll view fill the height below the 56-dp
                // bar.
                addView(scroll, LinearLayout.LayoutParams(MATCH, 0, 1f))
            })
            addView(zonePreview, FrameLayout.LayoutParams(MATCH, MATCH))
        })
        // The overview is built first, with a null back.
        showOverview()
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() = goBack()

    private fun goBack() {
        // invoke returns Unit, which is never null, so finish runs only when no back lambda is
        // set.
        back?.invoke() ?: finish()
    }

    /** Replaces the shown page: [title] in the bar, the rows from [build], and where back leads. */
    private fun page(title: String, back: (() -> Unit)?, build: () -> Unit) {
        titleView.text = title
        this.back = back
        // Removing the old rows also drops their listeners; no view of the previous page is
        // reused.
        content.removeAllViews()
        build()
        // The ScrollView keeps its offset across pages, so each new page starts at the top.
        scroll.scrollTo(0, 0)
    }

    /**
     * The overview gets a null back, so back from there finishes; showSection is passed along as
     * the reference taking a key and a title.
     */
    private fun showOverview() = page(getString(R.string.settings), null) { addOverview(this, content, ::showSection) }

    /**
     * The when has no else, so a key not listed gives a page with only the title and an empty
     * list.
     */
    private fun showSection(key: String, title: String) = page(title, ::showOverview) {
        when (key) {
            "home" -> homeSection()
            "dock" -> dockSection()
            "drawer" -> drawerSection(title)
            "gestures" -> gestureSection()
            "widgets" -> widgetSection()
            "pie" -> pieSection()
            "backup" -> backupSection()
            "about" -> aboutSection()
        }
    }

    private fun homeSection() {
        card("Raster").apply {
            // Slider bounds are also the bar's range, e.g. 3..12 gives a bar from 0 to 9.
            slider("Spalten", prefs::homeColumns, 3, 12)
            slider("Zeilen", prefs::homeRows, 3, 12)
            toggle("Halbraster", prefs::iconSubgrid)
        }
        card("Symbole").apply {
            slider("Symbolgröße", prefs::iconSizePercent, 40, 120, " %")
            choice("Symbolform", prefs::iconStyle, ICON_STYLES)
            slider("Eckenradius", prefs::iconCornerRadiusDp, 0, 30, " dp")
            val packs = listOf("" to "System") + app.iconPacks.installedPacks().map { it.packageName to it.label }
            // choice runs onSet only after pref.set, so the icon cache is cleared once the new
            // pack is already stored.
            choice("Symbolpaket", prefs::iconPack, packs) { app.icons.clear() }
        }
        card("Beschriftung").apply {
            toggle("Beschriftungen anzeigen", prefs::showLabels)
            toggle("Zweizeilig", prefs::labelsTwoLines)
            slider("Schriftgröße", prefs::labelSizeSp, 8, 20, " sp")
            choice("Schriftart", prefs::labelFont, FONTS)
        }
        card("Seiten").apply {
            toggle("Seitenanzeige", prefs::showPageIndicator)
            choice("Stil der Seitenanzeige", prefs::pageIndicatorStyle, INDICATORS)
            choice("Übergangseffekt", prefs::homeEffect, EFFECTS)
            toggle("Endlos blättern", prefs::infiniteScroll)
            // Bound to mainPageNumber, so the slider shows 1-based pages while prefs.mainPage
            // stays 0-based; with three pages the range is 1..3 and the value 2 stores 1.
            slider("Hauptseite", ::mainPageNumber, 1, layouts.layout.pages.size)
            slider("Hintergrund abdunkeln", prefs::wallpaperDim, 0, 70, " %")
        }
        card("Bearbeiten").apply {
            toggle("Startbildschirm sperren", prefs::lockDesktop)
            toggle("Raster beim Bearbeiten", prefs::showGridWhileEditing)
            slider("Verschiebeschritt", prefs::pixelStepPx, 1, 16, " px")
        }
    }

    private fun dockSection() = card("Dock").apply {
        // The launcher moves the dock's items to the new slot count and drawer setting when it resumes.
        slider("Plätze pro Seite", prefs::dockCount, LayoutModel.DOCK_SLOTS_PER_PAGE_MIN, LayoutModel.DOCK_SLOTS_PER_PAGE_MAX)
        slider("Symbolgröße", prefs::dockIconSizePercent, 40, 120, " %")
        toggle("Beschriftungen", prefs::showDockLabels)
        toggle("Hintergrund", prefs::showDockBackground)
        toggle("App-Drawer-Taste", prefs::dockShowDrawer)
    }

    /**
     * The title is handed on to the order page so that its back rebuilds this section under the
     * same title.
     */
    private fun drawerSection(title: String) {
        card("Raster").apply {
            slider("Spalten", prefs::drawerColumns, 3, 12)
            slider("Zeilen", prefs::drawerRows, 3, 9)
            slider("Symbolgröße", prefs::drawerIconSizePercent, 40, 120, " %")
            toggle("Beschriftungen", prefs::drawerShowLabels)
        }
        card("Funktionen").apply {
            toggle("Suchfeld", prefs::drawerSearch)
            toggle("Alphabet-Leiste", prefs::drawerAlphabet)
            toggle("Neue Apps hervorheben", prefs::drawerNewApps)
        }
        card("Sortierung").apply {
            choice("Sortieren", prefs::drawerSort, SORTS)
            // Opens the order page, whose back returns here by calling showSection again.
            add(settingsRow(context, "Reihenfolge bearbeiten", "Gilt bei „Eigene Reihenfolge“") { showOrder(title) })
        }
        val hidden = card("Ausgeblendete Apps")
        if (prefs.hiddenApps.isEmpty()) hidden.addView(UiKit.text(this, "Keine ausgeblendeten Apps", 14f, UiKit.TEXT_SECONDARY))
        // Sorted so the hidden apps appear in a stable order on each visit.
        for (key in prefs.hiddenApps.sorted()) {
            hidden.addView(appRow(key).apply {
                addView(Dialogs.pillButton(context, "Einblenden") {
                    prefs.hiddenApps -= key
                    // this is the app row from the enclosing apply; only that row leaves the card,
                    // and the empty-list text is added only when the section is built.
                    hidden.removeView(this)
                })
            })
        }
    }

    /** The drawer's own order: every app with up and down buttons, stored as AppEntry keys joined by "\n". */
    private fun showOrder(drawerTitle: String) = page("Reihenfolge", { showSection("drawer", drawerTitle) }) {
        // Only apps in the loaded list take part; a stored key for an app that is gone is dropped
        // below.
        val installed = apps.cachedApps().map { it.key }
        val stored = prefs.drawerOrder.split("\n").filter { it in installed }
        // Stored order first, then installed apps not yet in it; e.g. stored "b\na\nx" and
        // installed a, b, c give b, a, c.
        val keys = (stored + installed.filter { it !in stored }).toMutableList()
        // Rows go in with addView, not add, so there are no dividers and child i of list is always
        // the row of keys[i].
        val list = UiKit.card(this, 8).also { content.addView(it) }
        fun move(key: String, by: Int) {
            val from = keys.indexOf(key)
            // A move past either end is ignored, such as up on the first row or down on the last.
            if (from + by !in keys.indices) return
            Collections.swap(keys, from, from + by)
            // The whole order is written on every move, so leaving the page needs no save.
            prefs.drawerOrder = keys.joinToString("\n")
            // The row view is moved instead of the page rebuilt, which keeps the scroll position;
            // e.g. move(a, -1) on b, a, c swaps indices 1 and 0 in keys and moves child 1 to index
            // 0.
            val row = list.getChildAt(from)
            list.removeViewAt(from)
            list.addView(row, from + by)
        }
        for (key in keys) {
            list.addView(appRow(key).apply {
                addView(UiKit.iconButton(context, R.drawable.ic_arrow_up, 40, 20, description = "Nach oben") { move(key, -1) })
                addView(UiKit.iconButton(context, R.drawable.ic_arrow_down, 40, 20, description = "Nach unten") { move(key, 1) })
            })
        }
    }

    private fun gestureSection() = card("Gesten").apply {
        gesture("Nach oben wischen", prefs::gestureSwipeUp, prefs::gestureAppUp)
        gesture("Nach unten wischen", prefs::gestureSwipeDown, prefs::gestureAppDown)
        gesture("Mit zwei Fingern nach oben", prefs::gestureTwoFingerUp, prefs::gestureAppTwoUp)
        gesture("Mit zwei Fingern nach unten", prefs::gestureTwoFingerDown, prefs::gestureAppTwoDown)
        gesture("Doppeltippen", prefs::gestureDoubleTap, prefs::gestureAppDoubleTap)
        // A null appPref leaves the "app" choice out of the long-press sheet.
        gesture("Lange drücken", prefs::gestureLongPress, null)
    }

    private fun widgetSection() {
        card("Widgets").apply {
            toggle("Am Raster ausrichten", prefs::widgetGridSnap)
            toggle("Überlappen erlauben", prefs::allowWidgetOverlap)
            slider("Eckenradius", prefs::widgetCornerRadiusDp, 0, 40, " dp")
        }
        card("Stapel").apply {
            toggle("Automatisch weiterblättern", prefs::stackAutoAdvance)
            slider("Intervall", prefs::stackIntervalSeconds, 5, 120, " s")
            toggle("Endlos", prefs::stackLoop)
            toggle("Wischen", prefs::stackSwipeEnabled)
            toggle("Waagerecht wischen", prefs::stackSwipeHorizontal)
            toggle("Senkrecht wischen", prefs::stackSwipeVertical)
        }
    }

    private fun pieSection() {
        // The zone preview shows while a zone slider is held and follows its value.
        val zone: (Boolean) -> Unit = { on -> if (on) showZone() else zonePreview.hide(600) }
        // Redraws only while the preview is visible, that is while a zone slider is held.
        val follow: (Int) -> Unit = { if (zonePreview.visibility == View.VISIBLE) showZone() }
        // The ring slider's onSet refers to slots before it exists; it is assigned below, before
        // any row can be touched.
        lateinit var slots: LinearLayout
        card("Auslösen").apply {
            toggle("Pie-Menü aktiv", prefs::pieEnabled)
            choice("Auslöser", prefs::pieTrigger, TRIGGERS)
            slider("Randbreite", prefs::pieEdgeWidthDp, 6, 60, " dp")
            slider("Auslösestrecke", prefs::pieTriggerDistanceDp, 10, 80, " dp")
            slider("Bereich oben", prefs::pieZoneTopPercent, 0, 90, " %", zone, follow)
            slider("Bereich unten", prefs::pieZoneBottomPercent, 10, 100, " %", zone, follow)
            toggle("Vibration", prefs::pieHaptic)
        }
        card("Darstellung").apply {
            slider("Größe", prefs::pieSizeDp, 80, 480, " dp")
            slider("Deckkraft", prefs::pieOpacity, 0, 100, " %")
            choice("Hintergrundfarbe", prefs::pieBackgroundColor, PIE_COLORS)
            slider("Symbolgröße", prefs::pieIconSizePercent, 60, 160, " %")
            toggle("Beschriftungen", prefs::pieShowLabels)
            slider("Schriftgröße", prefs::pieLabelSizeSp, 8, 16, " sp")
            choice("Animation", prefs::pieAnimation, PIE_ANIMATIONS)
            // The number of slot rows follows the ring count, so the slot card is refilled from
            // the stored keys after each change.
            slider("Ringe", prefs::pieRingCount, 1, 2) { fillSlots(slots) }
        }
        slots = card("Plätze")
        fillSlots(slots)
    }

    /**
     * Reads the stored values, so after a clamp the preview shows what was kept rather than the
     * raw thumb position.
     */
    private fun showZone() = zonePreview.show(prefs.pieZoneTopPercent, prefs.pieZoneBottomPercent)

    /** One row per pie slot: an app is chosen for it, or it is cleared. */
    private fun fillSlots(card: LinearLayout) {
        card.removeAllViews()
        // One mutable copy shared by every row's closure, so each store saves the other slots'
        // current values along with its own.
        val keys = prefs.pieSlotKeys().toMutableList()
        keys.forEachIndexed { i, key ->
            val title = "Ring ${i / Prefs.PIE_SLOTS_PER_RING + 1}, Platz ${i % Prefs.PIE_SLOTS_PER_RING + 1}"
            card.add(settingsRow(this, title, slotName(key)) { sub ->
                fun store(value: String) {
                    keys[i] = value
                    prefs.savePieSlotKeys(keys)
                    // Only the tapped row's subtitle is updated; the card is not rebuilt.
                    sub.text = slotName(value)
                }
                Dialogs.sheet(this, title, null, listOf(
                    MenuAction("App wählen", iconRes = R.drawable.ic_apps) {
                        Dialogs.appPicker(this, apps, app.icons, title) { store(it.key) }
                    },
                    MenuAction("Leeren", iconRes = R.drawable.ic_delete, destructive = true) { store("") }))
            })
        }
    }

    /**
     * A blank key shows as Leer, a known app by its label, and any other key as it stands.
     */
    private fun slotName(key: String) = if (key.isBlank()) "Leer" else apps.find(key)?.label ?: key

    private fun backupSection() {
        card("Sichern").apply {
            add(settingsRow(context, "Sicherung erstellen", "Einstellungen und Startseiten in einer Datei", R.drawable.ic_backup) {
                // The picker suggests BackupManager's file name; the write happens in
                // onActivityResult under REQ_BACKUP.
                createDocument(REQ_BACKUP, BackupManager.suggestedFileName())
            })
            add(settingsRow(context, "Wiederherstellen", "Einstellungen und Startseiten aus einer Sicherung", R.drawable.ic_refresh) {
                openDocument(REQ_RESTORE, BackupManager.MIME_TYPE)
            })
            add(settingsRow(context, "Startseiten exportieren", "Nur die Startseiten als JSON-Datei", R.drawable.ic_home) {
                createDocument(REQ_EXPORT, "startseiten.json")
            })
        }
        card("Import").add(settingsRow(this, "Nova importieren", "Einstellungen und Layout aus einer Nova-Sicherung", R.drawable.ic_apps) {
            // Any file type may be chosen; NovaImport.read decides what the file holds.
            openDocument(REQ_NOVA, "*/*")
        })
        card("Zurücksetzen").add(settingsRow(this, "Layout zurücksetzen", "Startseiten und Dock neu anlegen", R.drawable.ic_delete) {
            Dialogs.confirm(this, "Layout zurücksetzen?", "Alle Startseiten und das Dock werden durch das Standard-Layout ersetzt.",
                "Zurücksetzen", destructive = true) {
                // Uses the stored layout size and the app list that onCreate made sure is loaded.
                layouts.resetToDefault(prefs.layoutWidthDp.toFloat(), prefs.layoutHeightDp.toFloat(), apps.cachedApps(), prefs)
                toast("Layout zurückgesetzt.")
            }
        })
    }

    private fun aboutSection() = card(getString(R.string.app_name)).apply {
        add(settingsRow(context, "Version", BuildConfig.VERSION_NAME, R.drawable.ic_info, null))
        add(settingsRow(context, getString(R.string.standard_launcher), "Als Startbildschirm verwenden", R.drawable.ic_home) {
            // Asks only when the launcher is not yet the default; otherwise a toast says so.
            if (DefaultLauncher.isDefault(context)) toast("${getString(R.string.app_name)} ist bereits der Standard-Launcher.")
            else DefaultLauncher.request(this@SettingsActivity)
        })
    }

    /**
     * Both save actions, backup and export, offer the file with BackupManager.MIME_TYPE.
     */
    private fun createDocument(request: Int, name: String) = startActivityForResult(
        Intent(Intent.ACTION_CREATE_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE)
            .setType(BackupManager.MIME_TYPE).putExtra(Intent.EXTRA_TITLE, name), request)

    private fun openDocument(request: Int, type: String) = startActivityForResult(
        Intent(Intent.ACTION_OPEN_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE).setType(type), request)

    /**
     * Each request code returns here once the picker closes, even after the activity was
     * recreated.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        val uri = data?.data
        // A cancelled picker, or one that returns no URI, does nothing and shows no message.
        if (resultCode != RESULT_OK || uri == null) return
        when (requestCode) {
            // write reports success as a Boolean, which picks the toast.
            REQ_BACKUP -> toast(if (BackupManager.write(this, uri, BackupManager.buildBackup(layouts, prefs)))
                "Sicherung gespeichert." else "Die Sicherung konnte nicht gespeichert werden.")
            REQ_EXPORT -> toast(if (BackupManager.write(this, uri, layouts.exportJson()))
                "Startseiten exportiert." else "Die Startseiten konnten nicht exportiert werden.")
            // A file that cannot be read gives the fallback text; otherwise the restore's own
            // message is shown.
            REQ_RESTORE -> toast(BackupManager.read(this, uri)?.let { BackupManager.restore(it, layouts, prefs).message }
                ?: "Die Datei konnte nicht gelesen werden.")
            REQ_NOVA -> importNova(uri)
        }
    }

    /** Nova's settings are applied at once; a layout from its database replaces the pages only after a confirm. */
    private fun importNova(uri: Uri) {
        val read = NovaImport.read(this, uri)
        // return toast(...) shows the reason and ends the import in one step.
        val xml = read.xml ?: return toast(read.error.orEmpty())
        // A parse failure is caught and ends the import before any setting is written.
        val values = runCatching { NovaImport.parse(xml) }.getOrElse { return toast("Die Nova-Einstellungen konnten nicht gelesen werden.") }
        // Settings are applied and reported before the layout is read, so they stay even if the
        // layout fails or is declined.
        toast(NovaImport.apply(prefs, values).message)
        // A backup without a database brings only the settings.
        val database = read.database ?: return
        val result = NovaLayoutImport.import(this, database, prefs, apps.cachedApps())
        if (!result.ok) return toast(result.message)
        var replaced = false
        Dialogs.confirm(this, "Nova-Layout übernehmen?", "${result.message} Es ersetzt die bisherigen Startseiten.", "Übernehmen") {
            replaced = true
            // ok is taken to mean layout is set; save then persists the replacement.
            layouts.layout = result.layout!!
            layouts.save()
            toast("Die Startseiten wurden ersetzt.")
        }.setOnDismissListener {
            // Runs after the confirm, so only a declined layout gives its widget ids back.
            if (!replaced) NovaLayoutImport.releaseWidgets(app.widgetHost, result.widgetIds)
        }
    }

    // ---- Row builders --------------------------------------------------------

    /** Adds a titled card to the page and returns it. */
    private fun card(title: String): LinearLayout {
        // Each card follows its own section title, in the order the section calls card.
        content.addView(UiKit.sectionTitle(this, title))
        return UiKit.card(this, 10).also { content.addView(it) }
    }

    /** Adds [view] below the card's last row, with a divider between. */
    private fun LinearLayout.add(view: View) {
        // A divider goes in only before the second and later rows, so a card never starts with
        // one.
        if (childCount > 0) addView(UiKit.divider(context))
        addView(view)
    }

    private fun LinearLayout.toggle(title: String, pref: KMutableProperty0<Boolean>, onSet: (Boolean) -> Unit = {}) =
        add(UiKit.row(context, 56).apply {
            addView(Switch(context).apply {
                text = title
                textSize = 15f
                setTextColor(UiKit.TEXT)
                // Set before the listener is attached, so showing the stored state does not write
                // it back.
                isChecked = pref.get()
                setOnCheckedChangeListener { _, on ->
                    pref.set(on)
                    onSet(on)
                }
            }, LinearLayout.LayoutParams(0, WRAP, 1f))
        })

    /**
     * A slider over [min]..[max], the setter's clamp. Where the setter clamps harder (the pie zone),
     * the bar goes back to the stored value.
     */
    private fun LinearLayout.slider(
        title: String, pref: KMutableProperty0<Int>, min: Int, max: Int, suffix: String = "",
        onTracking: ((Boolean) -> Unit)? = null, onSet: (Int) -> Unit = {}
    ) {
        val valueView = UiKit.text(context, "${pref.get()}$suffix", 14f, UiKit.ACCENT_LIGHT, medium = true)
        val bar = SeekBar(context)
        bar.contentDescription = title
        // The bar runs from 0 to max - min and progress is offset by min; e.g. 3..12 gives bar.max
        // 9, and a stored 5 shows as progress 2.
        bar.max = max - min
        bar.progress = pref.get() - min
        bar.setOnSeekBarChangeListener(SliderSeekBarListener(min, valueView, suffix, { v ->
            pref.set(v)
            // The bar is moved back to the stored value, so a setter that clamps harder puts the
            // thumb where the value really is.
            bar.progress = pref.get() - min
            // onSet gets the value as stored, not as dragged.
            onSet(pref.get())
        }, onTracking))
        add(LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            addView(UiKit.row(context, 40).apply {
                addView(UiKit.text(context, title), LinearLayout.LayoutParams(0, WRAP, 1f))
                addView(valueView)
            })
            addView(bar)
        })
    }

    /** A row showing the chosen value's name; a tap offers [options] (stored value to German name). */
    private fun LinearLayout.choice(title: String, pref: KMutableProperty0<String>, options: List<Pair<String, String>>, onSet: () -> Unit = {}) =
        add(settingsRow(context, title, nameOf(options, pref.get())) { sub ->
            Dialogs.sheet(context, title, null, options.map { (key, name) ->
                MenuAction(name) {
                    pref.set(key)
                    sub.text = name
                    onSet()
                }
            })
        })

    /** A gesture's action; "app" first picks the app, stored as its key in [appPref]. Without [appPref] there is no "app". */
    private fun LinearLayout.gesture(title: String, pref: KMutableProperty0<String>, appPref: KMutableProperty0<String>?) {
        // Under "app" the chosen app's label is shown, or "App" when that app is not found.
        fun describe() = if (pref.get() == "app") apps.find(appPref!!.get())?.label ?: "App" else nameOf(GESTURES, pref.get())
        add(settingsRow(context, title, describe()) { sub ->
            Dialogs.sheet(context, title, null, GESTURES.filter { appPref != null || it.first != "app" }.map { (key, name) ->
                MenuAction(name) {
                    // Plain actions are stored at once; "app" waits for the picker, so closing it
                    // keeps the old action.
                    if (key != "app") {
                        pref.set(key)
                        sub.text = describe()
                    } else Dialogs.appPicker(context, apps, app.icons, title) {
                        // The app is stored before the action, so describe already finds it.
                        appPref!!.set(it.key)
                        pref.set(key)
                        sub.text = describe()
                    }
                }
            })
        })
    }

    /** A row with the app's icon and label; [key] is an AppEntry key or a package name. */
    private fun appRow(key: String): LinearLayout = UiKit.row(this, 52).apply {
        val entry = apps.find(key)
        if (entry != null) {
            val icon = ImageView(context)
            // The returned drawable shows at once; load's callback sets a drawable on the same
            // view again when it is called.
            icon.setImageDrawable(app.icons.load(entry.packageName, entry.activityName) { icon.setImageDrawable(it) })
            addView(icon, LinearLayout.LayoutParams(dp(36), dp(36)).apply { rightMargin = dp(14) })
        }
        // A key with no known app is shown as text, without an icon.
        addView(UiKit.text(context, entry?.label ?: key), LinearLayout.LayoutParams(0, WRAP, 1f))
    }

    /**
     * Unknown stored values fall back to the value itself.
     */
    private fun nameOf(options: List<Pair<String, String>>, key: String) = options.firstOrNull { it.first == key }?.second ?: key

    private companion object {
        const val WRAP = ViewGroup.LayoutParams.WRAP_CONTENT
        const val MATCH = ViewGroup.LayoutParams.MATCH_PARENT
        /**
         * Each picker has its own code, which onActivityResult uses to tell the results apart.
         */
        const val REQ_BACKUP = 1
        const val REQ_RESTORE = 2
        const val REQ_EXPORT = 3
        const val REQ_NOVA = 4
        // Stored values as the launcher reads them, with their German names.
        val ICON_STYLES = listOf("system" to "System", "circle" to "Kreis", "rounded" to "Abgerundet", "square" to "Quadratisch")
        val FONTS = listOf("sans" to "Standard", "medium" to "Halbfett", "condensed" to "Schmal", "mono" to "Festbreite",
            "light" to "Dünn", "serif" to "Serifen")
        val INDICATORS = listOf("dots" to "Punkte", "lines" to "Striche")
        val EFFECTS = listOf("none" to "Keiner", "fade" to "Überblenden", "cube" to "Würfel", "stack" to "Stapel", "scale" to "Skalieren")
        val SORTS = listOf("alpha" to "Alphabetisch", "custom" to "Eigene Reihenfolge")
        val GESTURES = listOf("drawer" to "App-Drawer öffnen", "search" to "Suche", "pie" to "Pie-Menü", "settings" to "Einstellungen",
            "wallpaper" to "Hintergrundbild", "menu" to "Menü", "notifications" to "Benachrichtigungen", "app" to "App starten",
            "none" to "Keine Aktion")
        val TRIGGERS = listOf("edges" to "Beide Ränder", "left" to "Linker Rand", "right" to "Rechter Rand")
        val PIE_ANIMATIONS = listOf("slide" to "Schieben", "fade" to "Einblenden", "scale" to "Zoomen", "none" to "Keine")
        val PIE_COLORS = listOf("#0E1929" to "Nachtblau", "#000000" to "Schwarz", "#1B2A42" to "Schiefer", "#1B4F9C" to "Blau")
    }
}
