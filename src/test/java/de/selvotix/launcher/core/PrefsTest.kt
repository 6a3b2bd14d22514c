/*
 * Checks that Prefs clamps values, migrates legacy keys once when it is built, pads and trims the
 * pie slot lists, and restores and exports backups. Every test builds Prefs through fresh. fresh
 * wipes the shared private file, writes the seed and commits it, and only then builds Prefs, so
 * that construction sees exactly the seeded keys. A later Prefs(app) on the same file shows what
 * the first construction left behind.
 */
package de.selvotix.launcher.core

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class PrefsTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * The file name must match the one Prefs reads, or the seeds written here would never reach
     * it.
     */
    private val sp: SharedPreferences = app.getSharedPreferences("selvotix_prefs", Context.MODE_PRIVATE)

    /** Prefs on a file holding only [seed], as an older version left it. */
    private fun fresh(seed: SharedPreferences.Editor.() -> Unit = {}): Prefs {
        // This apply is Kotlin's scope function that runs seed on the editor. The commit writes
        // synchronously, so the stored values are in place before Prefs is built.
        sp.edit().clear().apply { seed() }.commit()
        return Prefs(app)
    }

    @Test
    fun settersClampAndSomeGettersClampStoredValues() {
        // The stored 20 and 0 are out of range. The getters bring them to 9 and 1 when they are
        // read.
        val p = fresh { putInt("drawer_rows", 20); putInt("dock_count", 0) }
        assertEquals(9, p.drawerRows)
        assertEquals(1, p.dockCount)
        // Each setter clamps its value: 2 columns rise to 3, 40 rows fall to 12, 200 % falls to
        // 120, page -3 becomes 0 and step 0 becomes 1.
        p.homeColumns = 2; p.homeRows = 40; p.iconSizePercent = 200; p.mainPage = -3; p.pixelStepPx = 0
        assertEquals(listOf(3, 12, 120, 0, 1), listOf(p.homeColumns, p.homeRows, p.iconSizePercent, p.mainPage, p.pixelStepPx))
        // The pie zone keeps 10 % between top and bottom, each clamped against the other's stored value.
        p.pieZoneTopPercent = 50
        // 55 is less than the top value 50 plus 10, so the bottom value is stored as 60.
        p.pieZoneBottomPercent = 55
        assertEquals(60, p.pieZoneBottomPercent)
        // 58 is more than the bottom value 60 minus 10, so the top value is held at 50.
        p.pieZoneTopPercent = 58
        assertEquals(50, p.pieZoneTopPercent)
    }

    @Test
    fun initMigratesLegacyValuesOnce() {
        // The expected numbers fit a scale where 48 dp is 100 %: 36 dp gives 75 %, and 96 dp would
        // give 200 %, which is held at the 120 maximum.
        assertEquals(75, fresh { putInt("icon_size", 36) }.iconSizePercent)
        assertEquals(120, fresh { putInt("icon_size", 96) }.iconSizePercent)
        // A legacy 48 dp gives 100 %, which the 100 % -> 65 % pass keeps; a bare stored 100 % moves.
        assertEquals(100, fresh { putInt("icon_size", 48) }.iconSizePercent)
        assertEquals(65, fresh { putInt("icon_size_percent", 100) }.iconSizePercent)
        assertEquals(90, fresh { putInt("icon_size_percent", 90) }.iconSizePercent)
        // With no stored radius the default is 5. A stored 22 is also replaced by 5, while another
        // value such as 12 stays.
        assertEquals(5, fresh().iconCornerRadiusDp)
        assertEquals(5, fresh { putInt("icon_radius", 22) }.iconCornerRadiusDp)
        assertEquals(12, fresh { putInt("icon_radius", 12) }.iconCornerRadiusDp)
        // The legacy trigger "longpress" becomes "edges", and other triggers pass through
        // unchanged.
        assertEquals("edges", fresh { putString("pie_trigger", "longpress") }.pieTrigger)
        assertEquals("left", fresh { putString("pie_trigger", "left") }.pieTrigger)
        // A long-press gesture of "pie" migrates to "menu", and a stored false for drawer search
        // is turned to true.
        val p = fresh { putString("gesture_long", "pie"); putBoolean("drawer_search", false) }
        assertEquals("menu", p.gestureLongPress)
        assertEquals(true, p.drawerSearch)
        // The markers are set now: values written later survive the next construction.
        sp.edit().putInt("icon_radius", 22).putString("pie_trigger", "bottom")
            .putInt("icon_size_percent", 100).putString("gesture_long", "pie").commit()
        val again = Prefs(app)
        assertEquals(listOf<Any>(22, "bottom", 100, "pie"),
            listOf(again.iconCornerRadiusDp, again.pieTrigger, again.iconSizePercent, again.gestureLongPress))
    }

    @Test
    fun pieSlotKeysPadTruncateAndTrim() {
        val p = fresh()
        // The default ring count gives ten slots, all empty while no entries are stored.
        assertEquals(List(10) { "" }, p.pieSlotKeys())
        // Entries are trimmed, a blank entry keeps its place, and the list is padded with blanks
        // up to the slot count.
        p.pieEntries = JSONArray(listOf(" a ", "", "c")).toString()
        assertEquals(listOf("a", "", "c") + List(7) { "" }, p.pieSlotKeys())
        // One ring holds five slots, so of the seven entries only the first five are kept.
        p.pieRingCount = 1
        p.pieEntries = JSONArray((1..7).map { "k$it" }).toString()
        assertEquals((1..5).map { "k$it" }, p.pieSlotKeys())
        // JSON that cannot be parsed gives empty slots rather than an exception.
        p.pieEntries = "{kaputt"
        assertEquals(List(5) { "" }, p.pieSlotKeys())
        // Saving trims each key and pads the list to the current five slots.
        p.savePieSlotKeys(listOf(" x ", "y"))
        assertEquals("""["x","y","","",""]""", p.pieEntries)
    }

    @Test
    fun restoreClampsAndValidates() {
        val p = fresh()
        // These values are set beforehand, so the test can show the restore overwriting or
        // clearing them.
        p.gestureSwipeUp = "search"
        p.drawerSearch = false
        p.hiddenApps = setOf("com.old")
        // The numbers clamp: columns 99 to 12, rows 1 to 3, rings 5 to 2, opacity -4 to 0. A top
        // value of 95 is held to 90, and the bottom value is then lifted to 100.
        p.restoreBackupJson(JSONObject(mapOf(
            "homeColumns" to 99, "drawerRows" to 1, "pieRingCount" to 5, "pieOpacity" to -4,
            "pieZoneTopPercent" to 95, "pieZoneBottomPercent" to 50,
            "gestureSwipeUp" to "rakete", "gestureDoubleTap" to "pie", "gestureUpApp" to "com.a/.Main",
            "pieTrigger" to "bottom", "pageIndicatorStyle" to "stars", "drawerSearch" to false,
            "iconSizeDp" to 36,
        )))
        assertEquals(listOf(12, 3, 2, 0, 90, 100),
            listOf(p.homeColumns, p.drawerRows, p.pieRingCount, p.pieOpacity, p.pieZoneTopPercent, p.pieZoneBottomPercent))
        // An unknown gesture gets the fixed default, not the value stored before.
        assertEquals(listOf("drawer", "pie", "com.a/.Main"), listOf(p.gestureSwipeUp, p.gestureDoubleTap, p.gestureAppUp))
        // An unknown trigger and an unknown indicator style fall back to "edges" and "dots".
        assertEquals(listOf("edges", "dots"), listOf(p.pieTrigger, p.pageIndicatorStyle))
        // Drawer search restores as true even though the backup says false.
        assertEquals(true, p.drawerSearch)
        // The legacy key iconSizeDp with 36 is converted to 75 %.
        assertEquals(75, p.iconSizePercent)
        // The backup has no hiddenApps, so the earlier set is cleared.
        assertEquals(emptySet<String>(), p.hiddenApps)
    }

    @Test
    fun backupRoundTripsEveryValueOntoFreshPrefs() {
        // Every exported value changed to another valid one, so a name the restore misreads shows.
        val backup = fresh().toBackupJson()
        // The keys are copied into a list before the loop writes to the same object.
        backup.keys().asSequence().toList().forEach { key ->
            val v = backup.get(key)
            // Keys that only take a fixed set of values get another valid value. Adding 1 or a
            // suffix to them would make restore fall back to a default. Gestures that do not name
            // an app become "none", Booleans flip, Ints go up by one and other strings get "-x".
            backup.put(key, when {
                key == "drawerSearch" -> true
                key == "pieRingCount" -> 1
                key == "hiddenApps" -> JSONArray(listOf("com.hidden"))
                key == "pieTrigger" -> "left"
                key == "pageIndicatorStyle" -> "lines"
                key.startsWith("gesture") && !key.endsWith("App") -> "none"
                v is Boolean -> !v
                v is Int -> v + 1
                else -> "$key-x"
            })
        }
        val restored = fresh()
        // Parsing the text again gives restore the same types that a file read from disk would
        // give.
        restored.restoreBackupJson(JSONObject(backup.toString()))
        // Comparing the text of the new export checks every key and value at once.
        assertEquals(backup.toString(), restored.toBackupJson().toString())
    }
}
