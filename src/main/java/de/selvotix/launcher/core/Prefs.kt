/*
 * Stores every launcher setting as a typed property over one private SharedPreferences file,
 * clamping numeric values to fixed ranges when they are written. Each setter goes through edit,
 * which also increments a shared revision counter, so UI that reads revision sees one change per
 * write. The init block runs one-time migrations directly on the file, each guarded by its own
 * flag key. toBackupJson and restoreBackupJson turn a chosen subset of settings into a JSONObject
 * and back. Restore validates values and writes everything in a single edit.
 */
package de.selvotix.launcher.core

import android.content.Context
import android.content.SharedPreferences
import de.selvotix.launcher.model.LayoutModel
import org.json.JSONArray
import org.json.JSONObject
import kotlin.math.roundToInt

/**
 * Single source of truth for all launcher settings, backed by SharedPreferences.
 */
class Prefs(context: Context) {

    /**
     * Uses the application context, so the instance keeps no reference to an Activity. Android
     * returns the same SharedPreferences object for the same file name within a process, so
     * several Prefs instances read and write shared state.
     */
    private val sp = context.applicationContext
        .getSharedPreferences(FILE, Context.MODE_PRIVATE)

    /**
     * Monotonically increasing revision, bumped on every change.
     * Read this in composables to trigger recomposition when settings change.
     */
    val revision: Int get() = sp.getInt(KEY_REVISION, 0)

    /**
     * Every setter and restoreBackupJson funnel through here. The caller's puts and the revision
     * increment go into one editor, so they land in a single apply. One edit call therefore bumps
     * revision by exactly one, however many keys the block writes.
     */
    private fun edit(block: SharedPreferences.Editor.() -> Unit) {
        val e = sp.edit()
        e.block()
        // The next revision is read from sp rather than the pending editor. Because apply updates
        // the in-memory map at once, two back-to-back setter calls still yield consecutive values,
        // such as 4 then 5.
        e.putInt(KEY_REVISION, sp.getInt(KEY_REVISION, 0) + 1)
        // apply writes to disk asynchronously, but later getters in the same process already see
        // the new values.
        e.apply()
    }

    // ---- Home / Desktop layout -------------------------------------------
    var homeColumns: Int
        get() = sp.getInt(KEY_HOME_COLS, 6)
        set(v) = edit { putInt(KEY_HOME_COLS, v.coerceIn(3, 12)) }
    /**
     * As with homeColumns, only the setter clamps, here to 3..12. The getter returns whatever is
     * stored, and the default is 9.
     */
    var homeRows: Int
        get() = sp.getInt(KEY_HOME_ROWS, 9)
        set(v) = edit { putInt(KEY_HOME_ROWS, v.coerceIn(3, 12)) }
    // Allow icons to be placed on a finer sub-grid within cells.
    var iconSubgrid: Boolean
        get() = sp.getBoolean(KEY_ICON_SUBGRID, true)
        set(v) = edit { putBoolean(KEY_ICON_SUBGRID, v) }
    // Home-screen icon size as a percentage (40–120, default 65). The older
    // absolute icon_size setting is migrated once in init.
    var iconSizePercent: Int
        get() = sp.getInt(KEY_ICON_PERCENT, 65)
        set(v) = edit { putInt(KEY_ICON_PERCENT, v.coerceIn(40, 120)) }
    /** Effective icon dp for callers that still think in dp. */
    val iconSizeDp: Int get() = (iconSizePercent * BASE_ICON_DP / 100f).roundToInt().coerceIn(24, 96)
    var showLabels: Boolean
        get() = sp.getBoolean(KEY_SHOW_LABELS, true)
        set(v) = edit { putBoolean(KEY_SHOW_LABELS, v) }
    // Allow labels to wrap to two lines.
    var labelsTwoLines: Boolean
        get() = sp.getBoolean(KEY_LABELS_TWO_LINES, false)
        set(v) = edit { putBoolean(KEY_LABELS_TWO_LINES, v) }
    /**
     * Setter range is 8..20 sp; restoreBackupJson applies the same range.
     */
    var labelSizeSp: Int
        get() = sp.getInt(KEY_LABEL_SIZE, 14)
        set(v) = edit { putInt(KEY_LABEL_SIZE, v.coerceIn(8, 20)) }
    /**
     * Any string is accepted both here and on restore. No check against a list of known fonts
     * happens in this class.
     */
    var labelFont: String
        get() = sp.getString(KEY_LABEL_FONT, "condensed") ?: "condensed"
        set(v) = edit { putString(KEY_LABEL_FONT, v) }

    // ---- Dock (persistent) ------------------------------------------------
    // One setting controls the number of the Dock's visible single-row slots.

    var dockCount: Int
        get() = sp.getInt(KEY_DOCK_COUNT, 7).coerceIn(LayoutModel.DOCK_SLOTS_PER_PAGE_MIN, LayoutModel.DOCK_SLOTS_PER_PAGE_MAX)
        set(v) = edit { putInt(KEY_DOCK_COUNT, v.coerceIn(LayoutModel.DOCK_SLOTS_PER_PAGE_MIN, LayoutModel.DOCK_SLOTS_PER_PAGE_MAX)) }
    // One-time marker for the single-row Dock migration.
    var dockSingleRowMigrated: Boolean
        get() = sp.getBoolean(KEY_DOCK_SINGLE_ROW, false)
        set(v) = edit { putBoolean(KEY_DOCK_SINGLE_ROW, v) }
    /**
     * One-time marker with no reader or writer in this class besides the accessors. It is left out
     * of the backup, so a restore never resets it.
     */
    var settingsShortcutMigrated: Boolean
        get() = sp.getBoolean(KEY_SETTINGS_SHORTCUT_MIGRATED, false)
        set(v) = edit { putBoolean(KEY_SETTINGS_SHORTCUT_MIGRATED, v) }
    var showDockLabels: Boolean
        get() = sp.getBoolean(KEY_DOCK_LABELS, false)
        set(v) = edit { putBoolean(KEY_DOCK_LABELS, v) }
    var showDockBackground: Boolean
        get() = sp.getBoolean(KEY_DOCK_BG, false)
        set(v) = edit { putBoolean(KEY_DOCK_BG, v) }
    /**
     * Defaults to true. It is exported and restored like the other dock flags.
     */
    var dockShowDrawer: Boolean
        get() = sp.getBoolean(KEY_DOCK_DRAWER, true)
        set(v) = edit { putBoolean(KEY_DOCK_DRAWER, v) }
    // Dock icon size as a percentage (40–120, default 75).
    var dockIconSizePercent: Int
        get() = sp.getInt(KEY_DOCK_ICON_PERCENT, 75).coerceIn(40, 120)
        set(v) = edit { putInt(KEY_DOCK_ICON_PERCENT, v.coerceIn(40, 120)) }

    // ---- Desktop pager appearance + behaviour ----------------------------
    var showPageIndicator: Boolean
        get() = sp.getBoolean(KEY_PAGE_INDICATOR, true)
        set(v) = edit { putBoolean(KEY_PAGE_INDICATOR, v) }
    // "dots" (default) or "lines" — how pages are indicated.
    var pageIndicatorStyle: String
        get() = sp.getString(KEY_PAGE_INDICATOR_STYLE, "dots") ?: "dots"
        set(v) = edit { putString(KEY_PAGE_INDICATOR_STYLE, v) }
    // Transition / background motion effect.
    var homeEffect: String
        get() = sp.getString(KEY_HOME_EFFECT, "none") ?: "none"
        set(v) = edit { putString(KEY_HOME_EFFECT, v) }
    // Endless horizontal scrolling through the pages.
    var infiniteScroll: Boolean
        get() = sp.getBoolean(KEY_INFINITE_SCROLL, true)
        set(v) = edit { putBoolean(KEY_INFINITE_SCROLL, v) }
    /**
     * Stored value is clamped to 0..70 by the setter and by restore. The getter does not clamp, so
     * the default of 18 is returned unchanged when the key is absent.
     */
    var wallpaperDim: Int
        get() = sp.getInt(KEY_WALLPAPER_DIM, 18)
        set(v) = edit { putInt(KEY_WALLPAPER_DIM, v.coerceIn(0, 70)) }
    /**
     * A plain flag with default false. Enforcing the lock is left to the code that reads it.
     */
    var lockDesktop: Boolean
        get() = sp.getBoolean(KEY_LOCK_DESKTOP, false)
        set(v) = edit { putBoolean(KEY_LOCK_DESKTOP, v) }
    // Main desktop page index. Defaults to the first page.
    var mainPage: Int
        get() = sp.getInt(KEY_MAIN_PAGE, 0)
        set(v) = edit { putInt(KEY_MAIN_PAGE, v.coerceAtLeast(0)) }

    // ---- App drawer grid --------------------------------------------------
    var drawerColumns: Int
        get() = sp.getInt(KEY_DRAWER_COLS, 6)
        set(v) = edit { putInt(KEY_DRAWER_COLS, v.coerceIn(3, 12)) }
    /**
     * Unlike drawerColumns, the getter also clamps to 3..9, so a stored out-of-range value reads
     * back inside the range.
     */
    var drawerRows: Int
        get() = sp.getInt(KEY_DRAWER_ROWS, 6).coerceIn(3, 9)
        set(v) = edit { putInt(KEY_DRAWER_ROWS, v.coerceIn(3, 9)) }
    /**
     * Clamped to 40..120 on both read and write, with default 72, matching the dock percent
     * property.
     */
    var drawerIconSizePercent: Int
        get() = sp.getInt(KEY_DRAWER_ICON_PERCENT, 72).coerceIn(40, 120)
        set(v) = edit { putInt(KEY_DRAWER_ICON_PERCENT, v.coerceIn(40, 120)) }
    var drawerShowLabels: Boolean
        get() = sp.getBoolean(KEY_DRAWER_LABELS, true)
        set(v) = edit { putBoolean(KEY_DRAWER_LABELS, v) }
    // The app drawer's integrated search. Forced on once by the migrations in init.
    var drawerSearch: Boolean
        get() = sp.getBoolean(KEY_DRAWER_SEARCH, true)
        set(v) = edit { putBoolean(KEY_DRAWER_SEARCH, v) }
    // Sort mode, default "alpha". The custom order is stored in drawerOrder.
    var drawerSort: String
        get() = sp.getString(KEY_DRAWER_SORT, "alpha") ?: "alpha"
        set(v) = edit { putString(KEY_DRAWER_SORT, v) }
    /**
     * Free-form string with an empty default. It is stored and restored verbatim, so this class
     * imposes no format on the custom order.
     */
    var drawerOrder: String
        get() = sp.getString(KEY_DRAWER_ORDER, "") ?: ""
        set(v) = edit { putString(KEY_DRAWER_ORDER, v) }
    // User-hidden apps.
    var hiddenApps: Set<String>
        get() = sp.getStringSet(KEY_HIDDEN_APPS, emptySet()) ?: emptySet()
        set(v) = edit { putStringSet(KEY_HIDDEN_APPS, v) }
    // Scroll-index alphabet rail beside the drawer grid.
    var drawerAlphabet: Boolean
        get() = sp.getBoolean(KEY_DRAWER_ALPHABET, false)
        set(v) = edit { putBoolean(KEY_DRAWER_ALPHABET, v) }
    // Highlight newly installed apps in the drawer.
    var drawerNewApps: Boolean
        get() = sp.getBoolean(KEY_DRAWER_NEW_APPS, true)
        set(v) = edit { putBoolean(KEY_DRAWER_NEW_APPS, v) }

    // ---- Touch gestures ----------------------------------------------------
    // "app" entries use the matching *App key.
    var gestureSwipeUp: String
        get() = sp.getString(KEY_GESTURE_UP, "drawer") ?: "drawer"
        set(v) = edit { putString(KEY_GESTURE_UP, v) }
    /**
     * Gesture setters store any string. Only restoreBackupJson checks values against
     * GESTURE_ACTIONS and falls back to each gesture's own default.
     */
    var gestureSwipeDown: String
        get() = sp.getString(KEY_GESTURE_DOWN, "notifications") ?: "notifications"
        set(v) = edit { putString(KEY_GESTURE_DOWN, v) }
    var gestureTwoFingerUp: String
        get() = sp.getString(KEY_GESTURE_TWO_UP, "settings") ?: "settings"
        set(v) = edit { putString(KEY_GESTURE_TWO_UP, v) }
    var gestureTwoFingerDown: String
        get() = sp.getString(KEY_GESTURE_TWO_DOWN, "menu") ?: "menu"
        set(v) = edit { putString(KEY_GESTURE_TWO_DOWN, v) }
    var gestureDoubleTap: String
        get() = sp.getString(KEY_GESTURE_DOUBLE, "search") ?: "search"
        set(v) = edit { putString(KEY_GESTURE_DOUBLE, v) }
    /**
     * init forces this to "menu" once, guarded by KEY_LONG_PRESS_MENU_MIGRATED. Choices made after
     * that pass are kept.
     */
    var gestureLongPress: String
        get() = sp.getString(KEY_GESTURE_LONG, "menu") ?: "menu"
        set(v) = edit { putString(KEY_GESTURE_LONG, v) }
    /**
     * Target for the swipe-up gesture when it is set to "app". An empty string means no target has
     * been chosen. These five strings are not validated anywhere in this class.
     */
    var gestureAppUp: String
        get() = sp.getString(KEY_GESTURE_APP_UP, "") ?: ""
        set(v) = edit { putString(KEY_GESTURE_APP_UP, v) }
    var gestureAppDown: String
        get() = sp.getString(KEY_GESTURE_APP_DOWN, "") ?: ""
        set(v) = edit { putString(KEY_GESTURE_APP_DOWN, v) }
    var gestureAppTwoUp: String
        get() = sp.getString(KEY_GESTURE_APP_TWO_UP, "") ?: ""
        set(v) = edit { putString(KEY_GESTURE_APP_TWO_UP, v) }
    var gestureAppTwoDown: String
        get() = sp.getString(KEY_GESTURE_APP_TWO_DOWN, "") ?: ""
        set(v) = edit { putString(KEY_GESTURE_APP_TWO_DOWN, v) }
    var gestureAppDoubleTap: String
        get() = sp.getString(KEY_GESTURE_APP_DOUBLE, "") ?: ""
        set(v) = edit { putString(KEY_GESTURE_APP_DOUBLE, v) }

    // ---- Widgets -----------------------------------------------------------
    // Snap widget resizing to the cell grid.
    var widgetGridSnap: Boolean
        get() = sp.getBoolean(KEY_WIDGET_SNAP, true)
        set(v) = edit { putBoolean(KEY_WIDGET_SNAP, v) }
    /**
     * Defaults to true and is exported and restored like the other widget flags.
     */
    var allowWidgetOverlap: Boolean
        get() = sp.getBoolean(KEY_ALLOW_WIDGET_OVERLAP, true)
        set(v) = edit { putBoolean(KEY_ALLOW_WIDGET_OVERLAP, v) }

    // Nudge step for free-placed items, in raw pixels (pixelStepPx) and in dp
    // (pixelStepDp).
    var pixelStepPx: Int
        get() = sp.getInt(KEY_PIXEL_STEP_PX, 5)
        set(v) = edit { putInt(KEY_PIXEL_STEP_PX, v.coerceIn(1, 16)) }
    /**
     * Uses the "pixel_step" key, separate from pixelStepPx's "pixel_step_px". Both are clamped to
     * 1..16, but the defaults differ: 1 here, 5 for pixels.
     */
    var pixelStepDp: Int
        get() = sp.getInt(KEY_PIXEL_STEP, 1)
        set(v) = edit { putInt(KEY_PIXEL_STEP, v.coerceIn(1, 16)) }
    // Reference grid behind the desktop while editing.
    var showGridWhileEditing: Boolean
        get() = sp.getBoolean(KEY_EDIT_GRID, true)
        set(v) = edit { putBoolean(KEY_EDIT_GRID, v) }

    // ---- Backdrop / corner rounding ---------------------------------------
    // Corner rounding of widgets and icons.
    var widgetCornerRadiusDp: Int
        get() = sp.getInt(KEY_WIDGET_RADIUS, 10)
        set(v) = edit { putInt(KEY_WIDGET_RADIUS, v.coerceIn(0, 40)) }
    /**
     * Setter clamps to 0..30. init replaces an unset value, or a stored 22, with 5 once.
     */
    var iconCornerRadiusDp: Int
        get() = sp.getInt(KEY_ICON_RADIUS, 5)
        set(v) = edit { putInt(KEY_ICON_RADIUS, v.coerceIn(0, 30)) }
    /**
     * Default "system". Stored and restored verbatim without validation.
     */
    var iconStyle: String
        get() = sp.getString(KEY_ICON_STYLE, "system") ?: "system"
        set(v) = edit { putString(KEY_ICON_STYLE, v) }

    // ---- Widget piles / stacks --------------------------------------------
    var stackAutoAdvance: Boolean
        get() = sp.getBoolean(KEY_STACK_AUTO, false)
        set(v) = edit { putBoolean(KEY_STACK_AUTO, v) }
    /**
     * Seconds between auto-advances, clamped to 5..120, so 3 becomes 5 and 300 becomes 120.
     */
    var stackIntervalSeconds: Int
        get() = sp.getInt(KEY_STACK_INTERVAL, 20)
        set(v) = edit { putInt(KEY_STACK_INTERVAL, v.coerceIn(5, 120)) }
    var stackLoop: Boolean
        get() = sp.getBoolean(KEY_STACK_LOOP, true)
        set(v) = edit { putBoolean(KEY_STACK_LOOP, v) }
    // Swipe switching within piles, enabled per axis.
    var stackSwipeEnabled: Boolean
        get() = sp.getBoolean(KEY_STACK_SWIPE, true)
        set(v) = edit { putBoolean(KEY_STACK_SWIPE, v) }
    /**
     * Per-axis switches sit alongside stackSwipeEnabled. This class does not combine them; readers
     * decide how they interact.
     */
    var stackSwipeHorizontal: Boolean
        get() = sp.getBoolean(KEY_STACK_SWIPE_H, true)
        set(v) = edit { putBoolean(KEY_STACK_SWIPE_H, v) }
    var stackSwipeVertical: Boolean
        get() = sp.getBoolean(KEY_STACK_SWIPE_V, true)
        set(v) = edit { putBoolean(KEY_STACK_SWIPE_V, v) }

    // ---- Circular launcher menu (Pie Control) ----------------------------
    var pieEnabled: Boolean
        get() = sp.getBoolean(KEY_PIE_ENABLED, true)
        set(v) = edit { putBoolean(KEY_PIE_ENABLED, v) }
    /**
     * The setter accepts any string. restoreBackupJson keeps only "edges", "left" or "right", and
     * init rewrites the retired modes to "edges" once.
     */
    var pieTrigger: String
        get() = sp.getString(KEY_PIE_TRIGGER, "edges") ?: "edges"
        set(v) = edit { putString(KEY_PIE_TRIGGER, v) }
    /**
     * Pie diameter in dp, clamped to 80..480 with default 118.
     */
    var pieSizeDp: Int
        get() = sp.getInt(KEY_PIE_SIZE, 118)
        set(v) = edit { putInt(KEY_PIE_SIZE, v.coerceIn(80, 480)) }
    /**
     * Width of the edge strip in dp, clamped to 6..60 with default 20.
     */
    var pieEdgeWidthDp: Int
        get() = sp.getInt(KEY_PIE_EDGE_WIDTH, 20)
        set(v) = edit { putInt(KEY_PIE_EDGE_WIDTH, v.coerceIn(6, 60)) }
    // Gesture distance that opens the pie.
    var pieTriggerDistanceDp: Int
        get() = sp.getInt(KEY_PIE_TRIGGER_DISTANCE, 26)
        set(v) = edit { putInt(KEY_PIE_TRIGGER_DISTANCE, v.coerceIn(10, 80)) }
    // Vertical side zone that may open the pie; top and bottom stay at least 10% apart.
    var pieZoneTopPercent: Int
        get() = sp.getInt(KEY_PIE_ZONE_TOP, 6)
        set(v) = edit { putInt(KEY_PIE_ZONE_TOP, v.coerceIn(0, pieZoneBottomPercent - 10)) }
    /**
     * Each zone setter clamps against the other's current value, so the order of calls matters.
     * With the zone at 6..94, setting top to 85 first stores 84 (94 − 10). Setting bottom to 98
     * first, and then top to 85, gives the intended 85..98.
     */
    var pieZoneBottomPercent: Int
        get() = sp.getInt(KEY_PIE_ZONE_BOTTOM, 94)
        set(v) = edit { putInt(KEY_PIE_ZONE_BOTTOM, v.coerceIn(pieZoneTopPercent + 10, 100)) }
    /**
     * Percent in 0..100, with default 94.
     */
    var pieOpacity: Int
        get() = sp.getInt(KEY_PIE_OPACITY, 94)
        set(v) = edit { putInt(KEY_PIE_OPACITY, v.coerceIn(0, 100)) }
    /**
     * Kept as a text colour string. It is never parsed here, and restore copies it verbatim.
     */
    var pieBackgroundColor: String
        get() = sp.getString(KEY_PIE_BG_COLOR, "#0E1929") ?: "#0E1929"
        set(v) = edit { putString(KEY_PIE_BG_COLOR, v) }
    /**
     * Clamped to 60..160, a wider range than the home, dock and drawer icon percents.
     */
    var pieIconSizePercent: Int
        get() = sp.getInt(KEY_PIE_ICON_PERCENT, 100)
        set(v) = edit { putInt(KEY_PIE_ICON_PERCENT, v.coerceIn(60, 160)) }
    var pieShowLabels: Boolean
        get() = sp.getBoolean(KEY_PIE_LABELS, true)
        set(v) = edit { putBoolean(KEY_PIE_LABELS, v) }
    /**
     * Clamped to 8..16 sp, narrower than the home label range of 8..20.
     */
    var pieLabelSizeSp: Int
        get() = sp.getInt(KEY_PIE_LABEL_SIZE, 11)
        set(v) = edit { putInt(KEY_PIE_LABEL_SIZE, v.coerceIn(8, 16)) }
    var pieHaptic: Boolean
        get() = sp.getBoolean(KEY_PIE_HAPTIC, true)
        set(v) = edit { putBoolean(KEY_PIE_HAPTIC, v) }
    /**
     * Default "slide". Any string is stored, and restore copies it verbatim.
     */
    var pieAnimation: String
        get() = sp.getString(KEY_PIE_ANIMATION, "slide") ?: "slide"
        set(v) = edit { putString(KEY_PIE_ANIMATION, v) }
    // One JSON array of slot keys. Empty strings keep exact slot positions.
    var pieEntries: String
        get() = sp.getString(KEY_PIE_ENTRIES, "") ?: ""
        set(v) = edit { putString(KEY_PIE_ENTRIES, v) }
    /**
     * Getter and setter both clamp to 1..2, so pie capacity is always 5 or 10 slots.
     */
    var pieRingCount: Int
        get() = sp.getInt(KEY_PIE_RING_COUNT, 2).coerceIn(1, 2)
        set(v) = edit { putInt(KEY_PIE_RING_COUNT, v.coerceIn(1, 2)) }
    /**
     * Instance-level copy of PIE_SLOTS_PER_RING for callers holding a Prefs reference. It is fixed
     * when the object is built and never changes.
     */
    val pieSlotsPerRing: Int = PIE_SLOTS_PER_RING

    /**
     * Returns a list whose length always equals the current ring capacity. Missing, blank or
     * unparseable entries show up as empty strings, so slot indices stay stable.
     */
    fun pieSlotKeys(): List<String> {
        // For example, 2 rings × 5 slots gives 10 positions, and 1 ring gives 5.
        val capacity = pieRingCount * PIE_SLOTS_PER_RING
        val slots = MutableList(capacity) { "" }
        // Skips JSON parsing when nothing has been saved, returning all-empty slots.
        if (pieEntries.isBlank()) return slots
        // A malformed pieEntries string makes the JSONArray constructor throw. runCatching absorbs
        // that, and the method returns the blank slots instead of crashing.
        runCatching {
            val array = JSONArray(pieEntries)
            // Extra stored entries beyond capacity are ignored. If 10 keys were saved and
            // ringCount is now 1, only the first 5 are returned, but the stored JSON keeps all 10.
            for (index in 0 until minOf(array.length(), capacity)) {
                // Trimming means whitespace-only keys read back as empty slots.
                slots[index] = array.optString(index).trim()
            }
        }
        return slots
    }

    /**
     * Writes exactly capacity entries for the current ring count. A shorter list is padded with
     * empty strings, and a longer list is cut off.
     */
    fun savePieSlotKeys(keys: List<String>) {
        val capacity = pieRingCount * PIE_SLOTS_PER_RING
        val array = JSONArray()
        // Because this loop runs to capacity, saving while ringCount is 1 drops any second-ring
        // entries from storage.
        repeat(capacity) { index ->
            array.put(keys.getOrNull(index)?.trim().orEmpty())
        }
        // Assigned through the pieEntries setter, so the write goes through edit and bumps
        // revision.
        pieEntries = array.toString()
    }

    // ---- Theming ----------------------------------------------------------
    var iconPack: String
        get() = sp.getString(KEY_ICON_PACK, "") ?: ""
        set(v) = edit { putString(KEY_ICON_PACK, v) }
    /**
     * Default "#3D8BFF". Stored as text with no parsing here.
     */
    var accentColor: String
        get() = sp.getString(KEY_ACCENT, "#3D8BFF") ?: "#3D8BFF"
        set(v) = edit { putString(KEY_ACCENT, v) }

    // ---- State flags ------------------------------------------------------
    var firstRun: Boolean
        get() = sp.getBoolean(KEY_FIRST_RUN, true)
        set(v) = edit { putBoolean(KEY_FIRST_RUN, v) }

    // Whether onboarding has been shown, tracked separately from firstRun.
    var onboardingShown: Boolean
        get() = sp.getBoolean(KEY_ONBOARDING, false)
        set(v) = edit { putBoolean(KEY_ONBOARDING, v) }

    // ---- Layout size ------------------------------------------------------
    // Stored layout size in dp; 0 when unset.
    var layoutWidthDp: Int
        get() = sp.getInt(KEY_LAYOUT_WIDTH, 0)
        set(v) = edit { putInt(KEY_LAYOUT_WIDTH, v) }
    /**
     * Width and height are stored unclamped, with 0 meaning unset. Neither is exported or restored
     * by the backup methods.
     */
    var layoutHeightDp: Int
        get() = sp.getInt(KEY_LAYOUT_HEIGHT, 0)
        set(v) = edit { putInt(KEY_LAYOUT_HEIGHT, v) }

    // ---- Portable settings backup ------------------------------------------
    // Explicit snapshot of the settings for export.
    fun toBackupJson(): JSONObject = JSONObject().apply {
        // Every value is read through its getter, so unset keys export their defaults and clamped
        // getters export clamped values. Migration flags, firstRun, onboardingShown and layout
        // size are left out.
        put("homeColumns", homeColumns)
        put("homeRows", homeRows)
        put("iconSubgrid", iconSubgrid)
        put("iconSizePercent", iconSizePercent)
        put("showLabels", showLabels)
        put("labelsTwoLines", labelsTwoLines)
        put("labelSizeSp", labelSizeSp)
        put("labelFont", labelFont)
        // The dockCount getter clamps to the LayoutModel range, so the exported number is always
        // inside that range.
        put("dockCount", dockCount)
        put("dockIconSizePercent", dockIconSizePercent)
        put("showDockLabels", showDockLabels)
        put("showDockBackground", showDockBackground)
        put("dockShowDrawer", dockShowDrawer)
        put("showPageIndicator", showPageIndicator)
        put("pageIndicatorStyle", pageIndicatorStyle)
        put("homeEffect", homeEffect)
        put("infiniteScroll", infiniteScroll)
        put("wallpaperDim", wallpaperDim)
        put("lockDesktop", lockDesktop)
        put("mainPage", mainPage)
        put("drawerColumns", drawerColumns)
        put("drawerRows", drawerRows)
        put("drawerIconSizePercent", drawerIconSizePercent)
        put("drawerShowLabels", drawerShowLabels)
        put("drawerSearch", drawerSearch)
        put("drawerSort", drawerSort)
        put("drawerOrder", drawerOrder)
        // The string set becomes a JSON array; restoreBackupJson reads it back into a set.
        put("hiddenApps", JSONArray(hiddenApps.toList()))
        put("drawerAlphabet", drawerAlphabet)
        put("drawerNewApps", drawerNewApps)
        put("gestureSwipeUp", gestureSwipeUp)
        put("gestureSwipeDown", gestureSwipeDown)
        put("gestureTwoFingerUp", gestureTwoFingerUp)
        put("gestureTwoFingerDown", gestureTwoFingerDown)
        put("gestureDoubleTap", gestureDoubleTap)
        put("gestureLongPress", gestureLongPress)
        // The JSON names for app targets differ from the property names, for example
        // "gestureUpApp" for gestureAppUp. restoreBackupJson reads the same names, so both methods
        // must change together.
        put("gestureUpApp", gestureAppUp)
        put("gestureDownApp", gestureAppDown)
        put("gestureTwoUpApp", gestureAppTwoUp)
        put("gestureTwoDownApp", gestureAppTwoDown)
        put("gestureDoubleTapApp", gestureAppDoubleTap)
        put("widgetGridSnap", widgetGridSnap)
        put("allowWidgetOverlap", allowWidgetOverlap)
        put("pixelStepPx", pixelStepPx)
        // Both nudge steps are exported under their property names, although the dp value lives
        // under the "pixel_step" key.
        put("pixelStepDp", pixelStepDp)
        put("showGridWhileEditing", showGridWhileEditing)
        put("widgetCornerRadiusDp", widgetCornerRadiusDp)
        put("iconCornerRadiusDp", iconCornerRadiusDp)
        put("iconStyle", iconStyle)
        put("stackAutoAdvance", stackAutoAdvance)
        put("stackIntervalSeconds", stackIntervalSeconds)
        put("stackLoop", stackLoop)
        put("stackSwipeEnabled", stackSwipeEnabled)
        put("stackSwipeHorizontal", stackSwipeHorizontal)
        put("stackSwipeVertical", stackSwipeVertical)
        put("pieEnabled", pieEnabled)
        put("pieTrigger", pieTrigger)
        put("pieSizeDp", pieSizeDp)
        put("pieEdgeWidthDp", pieEdgeWidthDp)
        put("pieTriggerDistanceDp", pieTriggerDistanceDp)
        put("pieZoneTopPercent", pieZoneTopPercent)
        put("pieZoneBottomPercent", pieZoneBottomPercent)
        put("pieOpacity", pieOpacity)
        put("pieBackgroundColor", pieBackgroundColor)
        put("pieIconSizePercent", pieIconSizePercent)
        put("pieShowLabels", pieShowLabels)
        put("pieLabelSizeSp", pieLabelSizeSp)
        put("pieHaptic", pieHaptic)
        put("pieAnimation", pieAnimation)
        // JSONObject has no ordering, so pieRingCount and pieEntries are independent fields.
        // pieSlotKeys pairs them again when it reads.
        put("pieRingCount", pieRingCount)
        put("pieEntries", pieEntries)
        put("iconPack", iconPack)
        put("accentColor", accentColor)
    }

    /**
     * All writes go into one edit, so a full restore lands in a single apply with one revision
     * bump. Fallback values come from the current getters, which read sp rather than the pending
     * editor. A key missing from the JSON therefore keeps the value stored before the restore.
     */
    fun restoreBackupJson(o: JSONObject) {
        edit {
            // Each clamp repeats the matching setter's range, because writing keys directly here
            // bypasses the setters.
            putInt(KEY_HOME_COLS, o.optInt("homeColumns", homeColumns).coerceIn(3, 12))
            putInt(KEY_HOME_ROWS, o.optInt("homeRows", homeRows).coerceIn(3, 12))
            putBoolean(KEY_ICON_SUBGRID, o.optBoolean("iconSubgrid", iconSubgrid))
            // Prefers a backup's iconSizePercent. Otherwise it converts an older iconSizeDp
            // through BASE_ICON_DP: 40 dp gives 83.3, rounded to 83. A value of 60 dp gives 125,
            // which is clamped to 120.
            putInt(
                KEY_ICON_PERCENT,
                (if (o.has("iconSizePercent")) o.optInt("iconSizePercent", iconSizePercent)
                else (o.optInt("iconSizeDp", iconSizeDp) * 100f / BASE_ICON_DP).roundToInt())
            .coerceIn(40, 120))
            putBoolean(KEY_SHOW_LABELS, o.optBoolean("showLabels", showLabels))
            putBoolean(KEY_LABELS_TWO_LINES, o.optBoolean("labelsTwoLines", labelsTwoLines))
            putInt(KEY_LABEL_SIZE, o.optInt("labelSizeSp", labelSizeSp).coerceIn(8, 20))
            putString(KEY_LABEL_FONT, o.optString("labelFont", labelFont))
            // Uses the same LayoutModel bounds as the dockCount setter.
            putInt(KEY_DOCK_COUNT, o.optInt("dockCount", dockCount).coerceIn(LayoutModel.DOCK_SLOTS_PER_PAGE_MIN, LayoutModel.DOCK_SLOTS_PER_PAGE_MAX))
            putInt(KEY_DOCK_ICON_PERCENT, o.optInt("dockIconSizePercent", dockIconSizePercent).coerceIn(40, 120))
            putBoolean(KEY_DOCK_LABELS, o.optBoolean("showDockLabels", showDockLabels))
            putBoolean(KEY_DOCK_BG, o.optBoolean("showDockBackground", showDockBackground))
            putBoolean(KEY_DOCK_DRAWER, o.optBoolean("dockShowDrawer", dockShowDrawer))
            putBoolean(KEY_PAGE_INDICATOR, o.optBoolean("showPageIndicator", showPageIndicator))
            val indicator = o.optString("pageIndicatorStyle", pageIndicatorStyle)
            // Any value other than "dots" or "lines" is stored as "dots", including an invalid
            // current value used as the fallback.
            putString(KEY_PAGE_INDICATOR_STYLE, if (indicator in listOf("dots", "lines")) indicator else "dots")
            putString(KEY_HOME_EFFECT, o.optString("homeEffect", homeEffect))
            putBoolean(KEY_INFINITE_SCROLL, o.optBoolean("infiniteScroll", infiniteScroll))
            putInt(KEY_WALLPAPER_DIM, o.optInt("wallpaperDim", wallpaperDim).coerceIn(0, 70))
            putBoolean(KEY_LOCK_DESKTOP, o.optBoolean("lockDesktop", lockDesktop))
            // Only a lower bound of 0 applies; no upper bound is tied to a page count here.
            putInt(KEY_MAIN_PAGE, o.optInt("mainPage", mainPage).coerceAtLeast(0))
            putInt(KEY_DRAWER_COLS, o.optInt("drawerColumns", drawerColumns).coerceIn(3, 12))
            putInt(KEY_DRAWER_ROWS, o.optInt("drawerRows", drawerRows).coerceIn(3, 9))
            putInt(KEY_DRAWER_ICON_PERCENT, o.optInt("drawerIconSizePercent", drawerIconSizePercent).coerceIn(40, 120))
            putBoolean(KEY_DRAWER_LABELS, o.optBoolean("drawerShowLabels", drawerShowLabels))
            // Drawer search is always restored as on; a backed-up value is ignored.
            putBoolean(KEY_DRAWER_SEARCH, true)
            // Stored verbatim, like drawerOrder on the next line, with no check of allowed sort
            // modes.
            putString(KEY_DRAWER_SORT, o.optString("drawerSort", drawerSort))
            putString(KEY_DRAWER_ORDER, o.optString("drawerOrder", drawerOrder))
            // If the backup has no hiddenApps array, the resulting set is empty, so the restore
            // clears hidden apps rather than keeping the current ones. Duplicate entries collapse
            // into the set.
            val hidden = o.optJSONArray("hiddenApps")
            putStringSet(KEY_HIDDEN_APPS, buildSet {
                if (hidden != null) for (i in 0 until hidden.length()) add(hidden.optString(i)) })
            putBoolean(KEY_DRAWER_ALPHABET, o.optBoolean("drawerAlphabet", drawerAlphabet))
            putBoolean(KEY_DRAWER_NEW_APPS, o.optBoolean("drawerNewApps", drawerNewApps))
            // Gesture values are user-editable backup data. Validate rather than
            // trusting a stale or hand-edited JSON value to survive until runtime.
            fun validGesture(value: String, fallback: String) =
                value.takeIf { it in GESTURE_ACTIONS } ?: fallback
            // A backup value of "foo" for gestureSwipeUp is replaced by "drawer". When the key is
            // absent, the current value is validated the same way.
            putString(KEY_GESTURE_UP, validGesture(o.optString("gestureSwipeUp", gestureSwipeUp), "drawer"))
            putString(KEY_GESTURE_DOWN, validGesture(o.optString("gestureSwipeDown", gestureSwipeDown), "notifications"))
            putString(KEY_GESTURE_TWO_UP, validGesture(o.optString("gestureTwoFingerUp", gestureTwoFingerUp), "settings"))
            putString(KEY_GESTURE_TWO_DOWN, validGesture(o.optString("gestureTwoFingerDown", gestureTwoFingerDown), "menu"))
            putString(KEY_GESTURE_DOUBLE, validGesture(o.optString("gestureDoubleTap", gestureDoubleTap), "search"))
            putString(KEY_GESTURE_LONG, validGesture(o.optString("gestureLongPress", gestureLongPress), "menu"))
            // App targets are restored verbatim, without the GESTURE_ACTIONS check.
            putString(KEY_GESTURE_APP_UP, o.optString("gestureUpApp", gestureAppUp))
            putString(KEY_GESTURE_APP_DOWN, o.optString("gestureDownApp", gestureAppDown))
            putString(KEY_GESTURE_APP_TWO_UP, o.optString("gestureTwoUpApp", gestureAppTwoUp))
            putString(KEY_GESTURE_APP_TWO_DOWN, o.optString("gestureTwoDownApp", gestureAppTwoDown))
            putString(KEY_GESTURE_APP_DOUBLE, o.optString("gestureDoubleTapApp", gestureAppDoubleTap))
            putBoolean(KEY_WIDGET_SNAP, o.optBoolean("widgetGridSnap", widgetGridSnap))
            putBoolean(KEY_ALLOW_WIDGET_OVERLAP, o.optBoolean("allowWidgetOverlap", allowWidgetOverlap))
            putInt(KEY_PIXEL_STEP_PX, o.optInt("pixelStepPx", pixelStepPx).coerceIn(1, 16))
            putInt(KEY_PIXEL_STEP, o.optInt("pixelStepDp", pixelStepDp).coerceIn(1, 16))
            putBoolean(KEY_EDIT_GRID, o.optBoolean("showGridWhileEditing", showGridWhileEditing))
            putInt(KEY_WIDGET_RADIUS, o.optInt("widgetCornerRadiusDp", widgetCornerRadiusDp).coerceIn(0, 40))
            putInt(KEY_ICON_RADIUS, o.optInt("iconCornerRadiusDp", iconCornerRadiusDp).coerceIn(0, 30))
            // The icon style string is restored as-is.
            putString(KEY_ICON_STYLE, o.optString("iconStyle", iconStyle))
            putBoolean(KEY_STACK_AUTO, o.optBoolean("stackAutoAdvance", stackAutoAdvance))
            putInt(KEY_STACK_INTERVAL, o.optInt("stackIntervalSeconds", stackIntervalSeconds).coerceIn(5, 120))
            putBoolean(KEY_STACK_LOOP, o.optBoolean("stackLoop", stackLoop))
            putBoolean(KEY_STACK_SWIPE, o.optBoolean("stackSwipeEnabled", stackSwipeEnabled))
            putBoolean(KEY_STACK_SWIPE_H, o.optBoolean("stackSwipeHorizontal", stackSwipeHorizontal))
            putBoolean(KEY_STACK_SWIPE_V, o.optBoolean("stackSwipeVertical", stackSwipeVertical))
            putBoolean(KEY_PIE_ENABLED, o.optBoolean("pieEnabled", pieEnabled))
            val trigger = o.optString("pieTrigger", pieTrigger)
            // Keeps the backup trigger only if it is one of the three modes listed here. Otherwise
            // it stores "edges".
            putString(KEY_PIE_TRIGGER, if (trigger in listOf("edges", "left", "right")) trigger else "edges")
            putInt(KEY_PIE_SIZE, o.optInt("pieSizeDp", pieSizeDp).coerceIn(80, 480))
            putInt(KEY_PIE_EDGE_WIDTH, o.optInt("pieEdgeWidthDp", pieEdgeWidthDp).coerceIn(6, 60))
            putInt(KEY_PIE_TRIGGER_DISTANCE, o.optInt("pieTriggerDistanceDp", pieTriggerDistanceDp).coerceIn(10, 80))
            // Top and bottom are computed in locals so that bottom is clamped against the restored
            // top, not the stored one. Top 95 becomes 90, and bottom is then forced to at least
            // 100, giving 90..100 and keeping the 10-point gap.
            val zoneTop = o.optInt("pieZoneTopPercent", pieZoneTopPercent).coerceIn(0, 90)
            val zoneBottom = o.optInt("pieZoneBottomPercent", pieZoneBottomPercent).coerceIn(zoneTop + 10, 100)
            putInt(KEY_PIE_ZONE_TOP, zoneTop)
            putInt(KEY_PIE_ZONE_BOTTOM, zoneBottom)
            putInt(KEY_PIE_OPACITY, o.optInt("pieOpacity", pieOpacity).coerceIn(0, 100))
            putString(KEY_PIE_BG_COLOR, o.optString("pieBackgroundColor", pieBackgroundColor))
            putInt(KEY_PIE_ICON_PERCENT, o.optInt("pieIconSizePercent", pieIconSizePercent).coerceIn(60, 160))
            putBoolean(KEY_PIE_LABELS, o.optBoolean("pieShowLabels", pieShowLabels))
            putInt(KEY_PIE_LABEL_SIZE, o.optInt("pieLabelSizeSp", pieLabelSizeSp).coerceIn(8, 16))
            putBoolean(KEY_PIE_HAPTIC, o.optBoolean("pieHaptic", pieHaptic))
            putString(KEY_PIE_ANIMATION, o.optString("pieAnimation", pieAnimation))
            // Clamped to 1..2 like the property.
            putInt(KEY_PIE_RING_COUNT, o.optInt("pieRingCount", pieRingCount).coerceIn(1, 2))
            // Restored verbatim and unparsed. pieSlotKeys later reads only as many entries as the
            // restored ring count allows.
            putString(KEY_PIE_ENTRIES, o.optString("pieEntries", pieEntries))
            putString(KEY_ICON_PACK, o.optString("iconPack", iconPack))
            // The accent colour, like the icon pack name on the line above, is copied as-is.
            putString(KEY_ACCENT, o.optString("accentColor", accentColor))
        }
    }

    /**
     * Key strings are the on-disk identity of each setting. Renaming one orphans the stored value,
     * and the getter falls back to its default.
     */
    companion object {
        // 48dp is the 100% reference icon size.
        const val BASE_ICON_DP = 48f
        /**
         * File name passed to getSharedPreferences. All settings live in this single file.
         */
        private const val FILE = "selvotix_prefs"
        // Bumped on every settings write. Not a preference itself; used so UI
        // that reads prefs can recompose when the revision changes.
        private const val KEY_REVISION = "revision"
        private const val KEY_HOME_COLS = "home_columns"
        private const val KEY_HOME_ROWS = "home_rows"
        private const val KEY_ICON_SUBGRID = "icon_subgrid"
        private const val KEY_ICON_PERCENT = "icon_size_percent"
        /**
         * Read only by init and by no getter. Its presence also blocks the second icon-percent
         * migration.
         */
        private const val KEY_ICON_SIZE = "icon_size" // legacy dp; migrated in init
        private const val KEY_SHOW_LABELS = "show_labels"
        private const val KEY_LABELS_TWO_LINES = "labels_two_lines"
        private const val KEY_LABEL_SIZE = "label_size"
        private const val KEY_LABEL_FONT = "label_font"
        private const val KEY_DOCK_COUNT = "dock_count"
        /**
         * Flag key backing dockSingleRowMigrated.
         */
        private const val KEY_DOCK_SINGLE_ROW = "dock_single_row_v1"
        private const val KEY_SETTINGS_SHORTCUT_MIGRATED = "settings_shortcut_migrated"
        private const val KEY_DOCK_ICON_PERCENT = "dock_icon_size_percent"
        private const val KEY_DOCK_LABELS = "dock_labels"
        private const val KEY_DOCK_BG = "dock_background"
        private const val KEY_DOCK_DRAWER = "dock_drawer"
        private const val KEY_PAGE_INDICATOR = "page_indicator"
        private const val KEY_PAGE_INDICATOR_STYLE = "page_indicator_style"
        private const val KEY_HOME_EFFECT = "home_effect"
        private const val KEY_INFINITE_SCROLL = "infinite_scroll"
        private const val KEY_WALLPAPER_DIM = "wallpaper_dim"
        private const val KEY_LOCK_DESKTOP = "lock_desktop"
        private const val KEY_MAIN_PAGE = "main_page"
        private const val KEY_DRAWER_COLS = "drawer_columns"
        private const val KEY_DRAWER_ROWS = "drawer_rows"
        private const val KEY_DRAWER_ICON_PERCENT = "drawer_icon_size_percent"
        private const val KEY_DRAWER_LABELS = "drawer_labels"
        private const val KEY_DRAWER_SEARCH = "drawer_search"
        /**
         * Guard flags for the two drawer-search passes in init. Each flag has its own key, so each
         * pass runs once.
         */
        private const val KEY_DRAWER_SEARCH_MIGRATED = "drawer_search_migrated"
        private const val KEY_DRAWER_SEARCH_REPAIR = "drawer_search_repair"
        private const val KEY_DRAWER_SORT = "drawer_sort"
        private const val KEY_DRAWER_ORDER = "drawer_order"
        private const val KEY_HIDDEN_APPS = "hidden_apps"
        private const val KEY_DRAWER_ALPHABET = "drawer_alphabet"
        private const val KEY_DRAWER_NEW_APPS = "drawer_new_apps"
        private const val KEY_GESTURE_UP = "gesture_up"
        private const val KEY_GESTURE_DOWN = "gesture_down"
        private const val KEY_GESTURE_TWO_UP = "gesture_two_up"
        private const val KEY_GESTURE_TWO_DOWN = "gesture_two_down"
        private const val KEY_GESTURE_DOUBLE = "gesture_double"
        private const val KEY_GESTURE_LONG = "gesture_long"
        /**
         * Allowed values checked only by restoreBackupJson for the six non-app gestures. The "app"
         * value relies on the matching app-target string.
         */
        private val GESTURE_ACTIONS = setOf("drawer", "search", "pie", "settings", "wallpaper", "menu", "notifications", "app", "none")
        private const val KEY_GESTURE_APP_UP = "gesture_app_up"
        private const val KEY_GESTURE_APP_DOWN = "gesture_app_down"
        private const val KEY_GESTURE_APP_TWO_UP = "gesture_app_two_up"
        private const val KEY_GESTURE_APP_TWO_DOWN = "gesture_app_two_down"
        private const val KEY_GESTURE_APP_DOUBLE = "gesture_app_double"
        private const val KEY_WIDGET_SNAP = "widget_snap"
        private const val KEY_ALLOW_WIDGET_OVERLAP = "allow_widget_overlap"
        private const val KEY_PIXEL_STEP = "pixel_step"
        private const val KEY_PIXEL_STEP_PX = "pixel_step_px"
        private const val KEY_EDIT_GRID = "edit_grid"
        private const val KEY_WIDGET_RADIUS = "widget_radius"
        private const val KEY_ICON_RADIUS = "icon_radius"
        /**
         * Flag keys read and written only by init. Their string contents are opaque markers.
         */
        private const val KEY_ICON_RADIUS_DEFAULT_MIGRATED = "icon_radius_default_5_migrated"
        private const val KEY_LONG_PRESS_MENU_MIGRATED = "long_press_menu_migrated"
        private const val KEY_ICON_PERCENT_DEFAULT_MIGRATED = "icon_percent_default_98_migrated"
        private const val KEY_ICON_STYLE = "icon_style"
        private const val KEY_STACK_AUTO = "stack_auto"
        private const val KEY_STACK_INTERVAL = "stack_interval"
        private const val KEY_STACK_LOOP = "stack_loop"
        private const val KEY_STACK_SWIPE = "stack_swipe"
        private const val KEY_STACK_SWIPE_H = "stack_swipe_horizontal"
        private const val KEY_STACK_SWIPE_V = "stack_swipe_vertical"
        private const val KEY_PIE_ENABLED = "pie_enabled"
        private const val KEY_PIE_TRIGGER = "pie_trigger"
        private const val KEY_PIE_SIZE = "pie_size"
        private const val KEY_PIE_EDGE_WIDTH = "pie_edge_width"
        private const val KEY_PIE_TRIGGER_DISTANCE = "pie_trigger_distance"
        private const val KEY_PIE_ZONE_TOP = "pie_zone_top"
        private const val KEY_PIE_ZONE_BOTTOM = "pie_zone_bottom"
        private const val KEY_PIE_OPACITY = "pie_opacity"
        private const val KEY_PIE_BG_COLOR = "pie_bg_color"
        private const val KEY_PIE_ICON_PERCENT = "pie_icon_percent"
        private const val KEY_PIE_LABELS = "pie_labels"
        private const val KEY_PIE_LABEL_SIZE = "pie_label_size"
        private const val KEY_PIE_HAPTIC = "pie_haptic"
        private const val KEY_PIE_ANIMATION = "pie_animation"
        private const val KEY_PIE_ENTRIES = "pie_entries"
        private const val KEY_PIE_RING_COUNT = "pie_ring_count"
        /**
         * Public so other code can size pie layouts. Capacity is this value times pieRingCount.
         */
        const val PIE_SLOTS_PER_RING = 5
        private const val KEY_PIE_TRIGGER_MIGRATED = "pie_trigger_migrated"
        private const val KEY_ICON_PACK = "icon_pack"
        private const val KEY_ACCENT = "accent"
        private const val KEY_FIRST_RUN = "first_run"
        private const val KEY_ONBOARDING = "onboarding_shown"
        private const val KEY_LAYOUT_WIDTH = "layout_width"
        private const val KEY_LAYOUT_HEIGHT = "layout_height"
    }

    /**
     * Runs on every construction. The guard flags make each migration take effect once per
     * install. These writes use sp.edit() directly, so they do not bump revision. Order matters:
     * the icon-percent default pass relies on KEY_ICON_PERCENT having been written by the pass
     * before it.
     */
    init {
        // Retired trigger modes fall back to "edges" once.
        if (!sp.getBoolean(KEY_PIE_TRIGGER_MIGRATED, false)) {
            // A missing key reads as "edges" and matches none of the branches, so nothing is
            // rewritten.
            when (sp.getString(KEY_PIE_TRIGGER, "edges")) {
                "bottom", "up", "down", "longpress" ->
                    sp.edit().putString(KEY_PIE_TRIGGER, "edges").apply()
            }
            // The flag is set whether or not a rewrite happened, so a retired mode stored later is
            // not converted.
            sp.edit().putBoolean(KEY_PIE_TRIGGER_MIGRATED, true).apply()
        }
        // Icon size is now a percentage. Derive it once from the legacy dp value
        // so existing users keep roughly the size they had.
        if (!sp.contains(KEY_ICON_PERCENT)) {
            // A legacy 40 dp becomes 83%, and 48 dp becomes 100%. With no legacy key, the new
            // default of 65 is written.
            val pct = if (sp.contains(KEY_ICON_SIZE)) {
                val dp = sp.getInt(KEY_ICON_SIZE, 48).coerceIn(24, 96)
                (dp * 100f / BASE_ICON_DP).roundToInt()
            } else 65
            sp.edit().putInt(KEY_ICON_PERCENT, pct.coerceIn(40, 120)).apply()
        }
        // One-time: move a stored 100% without a legacy dp value to the 65%
        // default while preserving every other size.
        if (!sp.getBoolean(KEY_ICON_PERCENT_DEFAULT_MIGRATED, false)) {
            // Fires only for exactly 100 with no legacy key. A user migrated from 48 dp keeps the
            // 100% that came from the legacy value.
            if (sp.getInt(KEY_ICON_PERCENT, 65) == 100 && !sp.contains(KEY_ICON_SIZE)) {
                sp.edit().putInt(KEY_ICON_PERCENT, 65).apply()
            }
            sp.edit().putBoolean(KEY_ICON_PERCENT_DEFAULT_MIGRATED, true).apply()
        }
        // Widget snap is on by default; write the key explicitly when missing.
        if (!sp.contains(KEY_WIDGET_SNAP)) sp.edit().putBoolean(KEY_WIDGET_SNAP, true).apply()
        // Long press is set to open the menu once.
        if (!sp.getBoolean(KEY_LONG_PRESS_MENU_MIGRATED, false)) {
            // Overwrites any earlier long-press choice once, then sets the flag in the same apply.
            sp.edit()
                .putString(KEY_GESTURE_LONG, "menu")
                .putBoolean(KEY_LONG_PRESS_MENU_MIGRATED, true)
                .apply()
        }
        // An unset or old default (22) icon radius moves to 5 once; later
        // choices remain authoritative.
        if (!sp.getBoolean(KEY_ICON_RADIUS_DEFAULT_MIGRATED, false)) {
            // A missing key also reads as 22 in this check, so both the unset case and an explicit
            // 22 become 5. A stored 12 stays 12.
            if (!sp.contains(KEY_ICON_RADIUS) || sp.getInt(KEY_ICON_RADIUS, 22) == 22) {
                sp.edit().putInt(KEY_ICON_RADIUS, 5).apply()
            }
            sp.edit().putBoolean(KEY_ICON_RADIUS_DEFAULT_MIGRATED, true).apply()
        }
        // Turn drawer search on once.
        if (!sp.getBoolean(KEY_DRAWER_SEARCH_MIGRATED, false)) {
            // Forces drawer search on and records the flag in one apply.
            sp.edit()
                .putBoolean(KEY_DRAWER_SEARCH, true)
                .putBoolean(KEY_DRAWER_SEARCH_MIGRATED, true)
                .apply()
        }
        // A second one-time pass that turns drawer search on again.
        if (!sp.getBoolean(KEY_DRAWER_SEARCH_REPAIR, false)) {
            // Uses a separate flag, so installs that already ran the first pass still get search
            // forced on once more.
            sp.edit()
                .putBoolean(KEY_DRAWER_SEARCH, true)
                .putBoolean(KEY_DRAWER_SEARCH_REPAIR, true)
                .apply()
        }
    }
}
