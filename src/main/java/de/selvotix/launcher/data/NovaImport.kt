/*
 * Reads a backup file chosen by the user, extracts a SharedPreferences-style XML map from it,
 * parses that map into typed values and copies the recognised keys into Prefs. The calls run in
 * order: read, then parse on ReadResult.xml, then apply on the parsed map. read scans ZIP data
 * from offset zero and from the first ZIP signature. It scores every XML entry it finds and keeps
 * the best one, and it also picks up a matching .db entry on the side. parse turns attribute-style
 * elements, text-style elements and string sets into Boolean, Int, Long, Float, String or Set
 * values. apply counts every preference it writes and turns that count into a Result.
 */
package de.selvotix.launcher.data

import android.content.Context
import android.net.Uri
import android.util.Xml
import de.selvotix.launcher.core.Prefs
import java.io.ByteArrayInputStream
import java.io.IOException
import java.io.StringReader
import java.util.zip.ZipInputStream
import kotlin.math.roundToInt
import org.xmlpull.v1.XmlPullParser
import org.xmlpull.v1.XmlPullParserException

/**
 * Liest eine Nova-Launcher-Sicherung (ZIP oder XML) und uebernimmt ihre Einstellungen.
 *
 * Nova schreibt seine Einstellungen als SharedPreferences in XML:
 *   <map>
 *     <boolean name="…" value="true" />
 *     <int name="…" value="6" />
 *     <string name="…">…</string>
 *     <set name="hide_app_packages"><string>com.foo</string></set>
 *   </map>
 * Solche Sicherungen liegen oft als ZIP mit mehreren Dateien vor – daher wird
 * die XML darin gesucht (bevorzugt die SharedPreferences-Datei "nova.xml").
 */
object NovaImport {

    /**
     * The outcome of apply: ok is false only when no setting was written, and message holds the
     * German text for the user.
     */
    data class Result(val ok: Boolean, val message: String)

    /**
     * Ergebnis des Einlesens: die Roh-XML samt Metadaten zur Diagnose, damit bei
     * einem leeren Import klar wird, was die App in der Datei gefunden hat.
     *
     * [database] ist zusaetzlich die Nova-Datenbank aus dem ZIP, falls vorhanden.
     */
    data class ReadResult(
        val xml: String?,
        val source: String? = null,
        val error: String? = null,
        val database: ByteArray? = null,
        val databaseSource: String? = null
    ) { val ok: Boolean get() = xml != null }

    /**
     * Oeffnet die Datei ueber den ContentResolver und extrahiert die XML.
     * Bei ZIP-Containern wird die wahrscheinlichste XML gewaehlt und bevorzugt
     * "nova.xml" genommen. Fehler/Diagnose werden mitgereicht, statt still zu scheitern.
     */
    fun read(context: Context, uri: Uri): ReadResult {
        // The whole file is loaded into memory, because both ZIP scans reread the same bytes from
        // different offsets and the plain-XML check needs them as text. Any Throwable from opening
        // or reading becomes an error ReadResult instead of propagating.
        val bytes: ByteArray? = try {
            context.contentResolver.openInputStream(uri)?.use { it.readBytes() }
        } catch (t: Throwable) {
            return ReadResult(null, null, "Die Datei konnte nicht geöffnet werden: ${t.message ?: "Unbekannter Fehler"}")
        }
        // openInputStream can return null, and that case gets its own message.
        if (bytes == null) {
            return ReadResult(null, null, "Die Datei konnte nicht geöffnet werden.")
        }
        if (bytes.isEmpty()) {
            return ReadResult(null, null, "Die ausgewählte Datei ist leer.")
        }

        // ZIP-Container: ggf. erst nach einem Fremd-Praefix suchen und alle XML-Dateien einsammeln.
        val zipCandidates = readZipCandidates(bytes)
        // The database lookup runs independently of the XML search. Its result is attached only to
        // a successful ReadResult and is dropped on failure.
        val database = readDatabase(bytes)
        // On equal scores maxByOrNull keeps the first candidate, so the earlier ZIP entry wins,
        // and a match from offset 0 beats one from a prefixed offset.
        val best = zipCandidates.maxByOrNull { it.score }
        if (best != null) {
            return ReadResult(best.xml, best.name, database = database?.second, databaseSource = database?.first)
        }

        // Reine XML-Datei?
        val text = String(bytes, Charsets.UTF_8).replaceFirst("\uFEFF", "")
        // When no ZIP entry qualified, the file itself is tried as XML after removing the first
        // BOM. The reported source is then always "nova.xml".
        if (looksLikeMap(text)) return ReadResult(text, "nova.xml", database = database?.second, databaseSource = database?.first)

        // This is only used to choose the wording of the failure message, which also carries the
        // byte count, e.g. "(2048 Bytes)".
        val hasZip = findZipOffset(bytes) >= 0
        val detail = when {
            hasZip -> "Die ZIP-Datei enthält keine lesbare SharedPreferences-XML."
            else -> "Weder eine ZIP-Datei noch eine SharedPreferences-XML erkannt."
        }
        return ReadResult(null, null, "$detail (${bytes.size} Bytes)")
    }

    /** Byte-Offset der ersten ZIP-Signatur (PK\x03 bzw. PK\x05) im ersten MiB – -1, wenn keine. */
    private fun findZipOffset(bytes: ByteArray): Int {
        // Below four bytes a signature check has no room, so the scan is skipped.
        if (bytes.size < 4) return -1
        // Because last is at most size − 4, the index i + 2 always stays inside the array. The
        // scan covers at most the first 1,048,577 start positions.
        val last = minOf(bytes.size - 4, 1_048_576)
        for (i in 0..last) {
            // This matches "PK" followed by 0x03 or 0x05, and the fourth signature byte is not
            // checked.
            if (bytes[i] == 0x50.toByte() && bytes[i + 1] == 0x4B.toByte() &&
                (bytes[i + 2] == 0x03.toByte() || bytes[i + 2] == 0x05.toByte())
            ) return i
        }
        return -1
    }

    /**
     * Sucht in einem (ggf. Praefix-versetzten) ZIP eine Nova-Datenbank
     * (*.db mit "nova" im Dateinamen) und liefert Name und Roh-Bytes.
     */
    private fun readDatabase(bytes: ByteArray): Pair<String, ByteArray>? {
        // Offset 0 is always tried, and findZipOffset adds a second start when data precedes the
        // archive. distinct drops a second 0, and the indices filter drops −1.
        val offsets = listOf(0, findZipOffset(bytes)).distinct().filter { it in bytes.indices }
        for (offset in offsets) {
            // A corrupt or non-ZIP stream throws, and the catch then moves on to the next offset.
            try {
                // The ByteArrayInputStream reads a window of the existing array starting at
                // offset. use closes the stream even when the loop returns early.
                ZipInputStream(ByteArrayInputStream(bytes, offset, bytes.size - offset)).use { zin ->
                    var entry = zin.nextEntry
                    while (entry != null) {
                        // Only the file name is matched, so the folder inside the archive doesn't
                        // matter, but the returned name loses its path.
                        val name = entry.name.substringAfterLast('/')
                        if (!entry.isDirectory && name.endsWith(".db", true) &&
                            (name.contains("nova", true) || name.equals("nova.db", true))
                        ) {
                            // readBytes reads only to the end of the current entry. The first
                            // matching entry wins and later matches are ignored.
                            return name to zin.readBytes()
                        }
                        zin.closeEntry()
                        entry = zin.nextEntry
                    }
                }
            } catch (_: Throwable) { /* anderer Offset / kein ZIP */ }
        }
        return null
    }

    /**
     * One XML entry found in an archive: its full entry path, its decoded text and its ranking
     * score.
     */
    private data class Candidate(val name: String, val xml: String, val score: Int)

    /** Sammelt alle SharedPreferences-XML-Dateien aus einem ZIP (ab jedem ZIP-Offset) samt Bewertung. */
    private fun readZipCandidates(bytes: ByteArray): List<Candidate> {
        /**
         * The offsets follow the same rule as in readDatabase: 0 always, plus the first signature
         * position when it differs.
         */
        val offsets = listOf(0, findZipOffset(bytes)).distinct().filter { it in bytes.indices }
        /**
         * This list is shared across both offsets. Candidates added before an exception at one
         * offset stay in the list.
         */
        val out = mutableListOf<Candidate>()
        for (offset in offsets) {
            try {
                ZipInputStream(ByteArrayInputStream(bytes, offset, bytes.size - offset)).use { zin ->
                    var entry = zin.nextEntry
                    while (entry != null) {
                        // Entries ending in .db are left to readDatabase. Every other file entry
                        // is decoded as UTF-8 whatever its extension is.
                        if (!entry.isDirectory && !entry.name.endsWith(".db", true)) {
                            val content = zin.readBytes().toString(Charsets.UTF_8).replaceFirst("\uFEFF", "")
                            if (looksLikeMap(content)) {
                                val name = entry.name
                                val base = name.substringAfterLast('/')
                                // The base score is one point per thousand characters, capped at
                                // 100, and bonuses are added to it. Example: a root-level
                                // "nova.xml" of 5,000 characters containing desktop_grid scores 5
                                // + 1000 + 100 + 300 = 1405, so the file-name bonus outweighs any
                                // size.
                                var s = minOf(content.length / 1000, 100)
                                if (base.equals("nova.xml", true)) s += 1000   // Standard-Name der Einstellungen
                                if (!name.contains('/')) s += 100              // Datei im ZIP-Wurzelverzeichnis
                                if (content.contains("desktop_grid", true)) s += 300
                                if (content.contains("desktop_cellspecs", true)) s += 150
                                if (content.contains("drawer_grid", true)) s += 100
                                out.add(Candidate(name, content, s))
                            }
                        }
                        // closeEntry skips any unread data so that nextEntry lands on the next
                        // header.
                        zin.closeEntry()
                        entry = zin.nextEntry
                    }
                }
            } catch (_: Throwable) {
                // anderer Offset oder kein gueltiges ZIP – einfach ignorieren
            }
        }
        return out
    }

    /**
     * Only the start of the text is inspected: either a map tag comes first, or an XML declaration
     * comes first with a map tag anywhere after it. Leading BOMs and whitespace are ignored.
     */
    private fun looksLikeMap(text: String): Boolean {
        val t = text.trimStart('\uFEFF', ' ', '\t', '\r', '\n')
        return t.startsWith("<map", ignoreCase = true) ||
            (t.startsWith("<?xml", ignoreCase = true) && t.contains("<map", ignoreCase = true))
    }

    /** Parst die SharedPreferences-XML in eine Key/Value-Map. */
    @Throws(IOException::class, XmlPullParserException::class)
    fun parse(xml: String): Map<String, Any> {
        // The loop below runs a small state machine. currentName and currentType track a named
        // element whose value is its text. inSet and inSetString track set contents, text buffers
        // characters, and setValues collects the set entries.
        val parser = Xml.newPullParser()
        parser.setInput(StringReader(xml.replaceFirst("\uFEFF", "")))

        val out = mutableMapOf<String, Any>()
        var currentName: String? = null
        var currentType: String? = null
        var inSet = false
        var inSetString = false
        val text = StringBuilder()
        val setValues = mutableListOf<String>()

        // Wert als Text zwischen den Tags (kein value=""-Attribut) uebernehmen
        fun finalizeScalar(expectedTag: String? = null) {
            // When nothing is pending, this returns early and leaves all state as it is.
            val name = currentName ?: return
            val type = currentType ?: return
            // A closing tag of another type leaves the pending element alone, so </int> cannot
            // finish a pending string.
            if (expectedTag != null && !type.equals(expectedTag, ignoreCase = true)) return
            val raw = text.toString().trim()
            // Empty or whitespace-only text stores nothing, but the pending state is still
            // cleared.
            if (raw.isNotEmpty()) putValue(out, name, type, raw)
            currentName = null
            currentType = null
            text.setLength(0)
        }

        var event = parser.eventType
        var sawMap = false
        while (event != XmlPullParser.END_DOCUMENT) {
            when (event) {
                // Unknown tags are ignored, and their text is not collected because nothing is
                // pending for them.
                XmlPullParser.START_TAG -> when (parser.name) {
                    "map" -> sawMap = true
                    "set" -> {
                        inSet = true
                        // The set keeps its name in currentName until </set>. A set without a name
                        // attribute is dropped at its end.
                        currentName = parser.getAttributeValue(null, "name")
                        currentType = "set"
                        setValues.clear()
                        text.setLength(0)
                    }
                    "boolean", "string", "int", "long", "float", "double" -> {
                        val tag = parser.name
                        // Inside a set, a string element is an entry rather than a named value.
                        // Other scalar tags inside a set take the named-value path.
                        if (inSet && tag == "string") {
                            // Eintrag einer <set>
                            inSetString = true
                            text.setLength(0)
                        } else {
                            val n = parser.getAttributeValue(null, "name")
                            val v = parser.getAttributeValue(null, "value")
                            if (!n.isNullOrBlank()) {
                                // When a value attribute is present, the entry is stored at once.
                                // Otherwise it waits for its text and closing tag. Elements
                                // without a name are skipped entirely.
                                if (v != null) {
                                    putValue(out, n, tag, v)
                                } else {
                                    currentName = n
                                    currentType = tag
                                    text.setLength(0)
                                }
                            }
                        }
                    }
                }
                XmlPullParser.END_TAG -> when (parser.name) {
                    "string" -> if (inSetString) {
                        // Each set entry is trimmed, and blank entries are kept as empty strings.
                        setValues.add(text.toString().trim())
                        inSetString = false
                        text.setLength(0)
                    } else {
                        finalizeScalar("string")
                    }
                    "set" -> {
                        val name = currentName
                        // toSet removes duplicates, so two identical package names end up as a
                        // single entry.
                        if (!name.isNullOrBlank()) out[name] = setValues.toSet()
                        inSet = false
                        currentName = null
                        currentType = null
                        setValues.clear()
                    }
                    "boolean", "int", "long", "float", "double" -> finalizeScalar(parser.name)
                }
                XmlPullParser.TEXT, XmlPullParser.CDSECT -> {
                    // Text is buffered only inside a set entry, or for a pending named element
                    // outside a set. Text anywhere else is discarded.
                    if (inSetString || (!inSet && currentName != null && currentType != null)) {
                        text.append(parser.text)
                    }
                }
            }
            event = parser.next()
        }
        // A document without a map tag throws IllegalArgumentException, even when values were
        // collected. Callers must catch it along with the declared exceptions.
        if (!sawMap) throw IllegalArgumentException("Keine SharedPreferences-Map gefunden")
        return out
    }

    private fun putValue(out: MutableMap<String, Any>, name: String, type: String, raw: String) {
        // Type names are compared case-insensitively. A boolean is true only for "true" and false
        // for any other text. Unparsable int, long or float text leaves the key out. float and
        // double both become Float, e.g. "1.5" → 1.5f. string and unknown types keep the raw text.
        when (type.lowercase()) {
            "boolean" -> out[name] = raw.equals("true", true)
            "int" -> raw.trim().toIntOrNull()?.let { out[name] = it }
            "long" -> raw.trim().toLongOrNull()?.let { out[name] = it }
            "float", "double" -> raw.trim().toFloatOrNull()?.let { out[name] = it }
            else -> out[name] = raw
        }
    }

    /** Uebernimmt bekannte Nova-Keys in unsere Prefs. */
    fun apply(prefs: Prefs, values: Map<String, Any>): Result {
        // This is incremented once per write to prefs and decides the Result. Some keys count
        // twice; for example, desktop_grid feeds both the grid size and the subgrid flag.
        var applied = 0

        fun has(key: String): Boolean = values.containsKey(key)

        // Blank strings count as missing. Numbers are turned into strings so that the grid and
        // action helpers can read them as text.
        fun text(key: String): String? = when (val value = values[key]) {
            is String -> value.takeIf { it.isNotBlank() }
            is Number -> value.toString()
            else -> null
        }

        // A number is true when it is non-zero, and any string other than "true" is false.
        // fallback is used only for a missing value or one of another type.
        fun bool(key: String, fallback: Boolean): Boolean = when (val v = values[key]) {
            is Boolean -> v
            is String -> v.equals("true", ignoreCase = true)
            is Number -> v.toInt() != 0
            else -> fallback
        }

        fun number(key: String, fallback: Int): Int = when (val v = values[key]) {
            is Number -> v.toInt()
            is String -> v.toIntOrNull() ?: fallback
            else -> fallback
        }

        fun optionalNumber(key: String): Int? = when (val v = values[key]) {
            is Number -> v.toInt()
            is String -> v.toIntOrNull()
            else -> null
        }

        // Raster wie "6x5", "6×5", "6_5" oder "6 5" → (Zeilen, Spalten)
        fun grid(key: String): Pair<Int, Int>? {
            val raw = text(key) ?: return null
            // The first number pair in the text is taken, separated by x, X, ×, an underscore or
            // whitespace. Example: "6x5" → (6, 5) and "6_5" → (6, 5). Text without such a pair
            // yields null.
            val match = Regex("(\\d+)\\s*(?:[xX×]|_|\\s)\\s*(\\d+)").find(raw) ?: return null
            val rows = match.groupValues[1].toIntOrNull() ?: return null
            val columns = match.groupValues[2].toIntOrNull() ?: return null
            return rows to columns
        }

        // --- Gesten (Action-Strings auf Nova-Standardaktionen abbilden) -----
        fun gesture(key: String, onValue: (String) -> Unit) {
            // An action that mapGesture cannot map is neither written nor counted.
            text(key)?.let { mapGesture(it) }?.let { action -> onValue(action); applied++ }
        }

        // Der erste vorhandene Key der Liste zaehlt.
        fun gestureFrom(keys: Array<String>, onValue: (String) -> Unit) {
            // Only the first key that is present gets tried. If its value does not map, the later
            // keys in the list are not consulted.
            keys.firstOrNull { has(it) }?.let { k -> gesture(k, onValue) }
        }

        // --- Homescreen-Raster ----------------------------------------------
        // Nova speichert das Raster als String wie "6x5" bzw. "6_5" ("desktop_grid")
        // oder als getrennte Zahlen desktop_grid_rows / desktop_grid_cols.
        val desktopGridText = text("desktop_grid")
        // A parsed grid string wins over desktop_grid_rows and desktop_grid_cols. A missing
        // separate number falls back to the current preference. Example: "6x5" sets 6 rows and 5
        // columns, while 15 rows would be clamped to 12.
        val desktopGrid = grid("desktop_grid")
        if (desktopGrid != null || has("desktop_grid_cols") || has("desktop_grid_rows")) {
            val rows = desktopGrid?.first ?: number("desktop_grid_rows", prefs.homeRows)
            val columns = desktopGrid?.second ?: number("desktop_grid_cols", prefs.homeColumns)
            prefs.homeRows = rows.coerceIn(3, 12)
            prefs.homeColumns = columns.coerceIn(3, 12)
            applied++
        }
        // Enthaelt der Rasterwert "subgrid", ist das Halbraster aktiv.
        if (desktopGridText?.contains("subgrid", true) == true) { prefs.iconSubgrid = true; applied++ }
        else if (has("desktop_grid")) { prefs.iconSubgrid = false; applied++ }

        // --- Nova "desktop_cellspecs": durch ":" getrennte CellProperties ---
        // Genutzt: 0 = Skalierung, 1 = Beschriftung, 2 = Textgroesse, 5 = Schrift
        val desktopSpecs = text("desktop_cellspecs")?.split(":")?.map { it.trim() } ?: emptyList()
        // Example: "0.9:true:13" gives iconSizePercent 90, showLabels true and labelSizeSp 13.
        // Fields 3 and 4 are never read, and the font needs at least six fields. Size is clamped
        // to 40–120 percent and the label size to 8–20 sp.
        if (desktopSpecs.isNotEmpty()) {
            desktopSpecs[0].toFloatOrNull()?.let {
                prefs.iconSizePercent = (it * 100f).roundToInt().coerceIn(40, 120); applied++
            }
            if (desktopSpecs.size > 1) { prefs.showLabels = desktopSpecs[1].equals("true", true); applied++ }
            if (desktopSpecs.size > 2) desktopSpecs[2].toFloatOrNull()?.let {
                prefs.labelSizeSp = it.roundToInt().coerceIn(8, 20); applied++
            }
            if (desktopSpecs.size > 5) { prefs.labelFont = mapFont(desktopSpecs[5]); applied++ }
        } else {
            // Alternative: explizite Icon-Groessen in dp
            val iconSizeDp = optionalNumber("desktop_icon_size") ?: optionalNumber("icon_size_dp")
            // The dp size is converted relative to Prefs.BASE_ICON_DP, so a size equal to that
            // base gives 100 percent before clamping. This branch runs only when there is no
            // desktop_cellspecs text.
            if (iconSizeDp != null) {
                prefs.iconSizePercent = (iconSizeDp * 100f / Prefs.BASE_ICON_DP).roundToInt().coerceIn(40, 120); applied++
            }
            optionalNumber("desktop_label_size")?.let {
                prefs.labelSizeSp = it.coerceIn(8, 20); applied++
            }
        }

        // --- Drawer-Raster ---------------------------------------------------
        val drawerGrid = grid("drawer_grid")
        // An explicit column count wins over the drawer_grid string, and either value is clamped
        // to 3–12.
        if (has("drawer_app_grid_cols")) {
            prefs.drawerColumns = number("drawer_app_grid_cols", prefs.drawerColumns).coerceIn(3, 12); applied++
        } else if (drawerGrid != null) {
            prefs.drawerColumns = drawerGrid.second.coerceIn(3, 12); applied++
        }
        // Drawer rows follow the same precedence but are clamped to the narrower range 3–9.
        val importedDrawerRows: Int? = when {
            has("drawer_app_grid_rows") -> number("drawer_app_grid_rows", prefs.drawerRows)
            drawerGrid != null -> drawerGrid.first
            else -> null
        }
        if (importedDrawerRows != null) {
            prefs.drawerRows = importedDrawerRows.coerceIn(3, 9); applied++
        }
        val drawerSpecs = text("drawer_cellspecs")?.split(":")?.map { it.trim() } ?: emptyList()
        // Only the second cellspec field is used for the drawer, so "1.0:false" hides drawer
        // labels.
        if (drawerSpecs.size > 1) { prefs.drawerShowLabels = drawerSpecs[1].equals("true", true); applied++ }
        // Suchleiste: ein vorhandener Key aktiviert die Suche
        if (has("drawer_searchbar_position")) { prefs.drawerSearch = true; applied++ }

        // --- Icon-Form -------------------------------------------------------
        val style = when (text("adaptive_icon_shape")?.uppercase()) {
            "CIRCLE", "OVAL" -> "circle"
            "ROUNDED", "ROUND_SQUARE" -> "rounded"
            "SQUARE" -> "square"
            else -> null
        }
        // An unknown or missing shape leaves iconStyle unchanged.
        if (style != null) { prefs.iconStyle = style; applied++ }

        // --- Symbolpaket -----------------------------------------------------
        text("theme_icon_pack")
            ?.takeIf { it.isNotBlank() && !it.contains("BUILTIN", true) &&
                !it.startsWith("System:", true) && !it.contains("teslacoilsw.launcher", true) }
            ?.let { prefs.iconPack = it; applied++ }

        // Each direction takes the first key from its list that is present.
        gestureFrom(arrayOf("gesture_swipe_up", "gesture_scroll_up", "swipe_up_action")) { prefs.gestureSwipeUp = it }
        gestureFrom(arrayOf("gesture_swipe_down", "gesture_scroll_down", "swipe_down_action")) { prefs.gestureSwipeDown = it }
        // Fallback: Zwei-Finger-Wischgesten, falls keine normale Wischgeste gesetzt ist
        if (!has("gesture_swipe_up") && !has("gesture_scroll_up"))
            // This fallback checks only the first two keys. A present swipe_up_action therefore
            // does not stop it, and a mappable two-finger action then replaces the value set
            // above; the same holds for swiping down.
            gestureFrom(arrayOf("gesture_two_finger_scroll_up", "gesture_two_finger_scroll_up_action")) { prefs.gestureSwipeUp = it }
        if (!has("gesture_swipe_down") && !has("gesture_scroll_down"))
            gestureFrom(arrayOf("gesture_two_finger_scroll_down", "gesture_two_finger_scroll_down_action")) { prefs.gestureSwipeDown = it }
        gestureFrom(arrayOf("double_tap_gesture", "gesture_double_tap", "double_tap_action")) { prefs.gestureDoubleTap = it }

        // --- Weitere Optionen ------------------------------------------------
        if (has("desktop_infinite_scroll")) {
            // The presence of the key alone counts as a setting, even when bool keeps the current
            // value.
            prefs.infiniteScroll = bool("desktop_infinite_scroll", prefs.infiniteScroll); applied++
        }
        // A value that isn't text, such as a Boolean, makes text return null. null is not in the
        // set, so the indicator is turned on.
        if (has("desktop_scroll_indicator"))          // "NONE" = aus
        { prefs.showPageIndicator = text("desktop_scroll_indicator")
            ?.uppercase() !in setOf("NONE", "OFF", "DISABLED"); applied++ }
        if (has("desktop_lock") || has("lock_desktop")) {
            // When both keys exist, desktop_lock wins.
            prefs.lockDesktop = bool(if (has("desktop_lock")) "desktop_lock" else "lock_desktop", prefs.lockDesktop)
            applied++
        }

        // Dock-Beschriftung: dock_show_labels, sonst zweites Feld von dock_cellspecs
        if (has("dock_show_labels")) {
            prefs.showDockLabels = bool("dock_show_labels", prefs.showDockLabels); applied++
        } else {
            // Without dock_show_labels, the second field of dock_cellspecs decides, as it does for
            // the drawer.
            val dockSpecs = text("dock_cellspecs")?.split(":")?.map { it.trim() } ?: emptyList()
            if (dockSpecs.size > 1) { prefs.showDockLabels = dockSpecs[1].equals("true", true); applied++ }
        }
        if (has("widget_corner_radius")) {
            // The imported radius is clamped to 0–48 dp.
            prefs.widgetCornerRadiusDp = number("widget_corner_radius", prefs.widgetCornerRadiusDp).coerceIn(0, 48); applied++
        }
        if (has("wallpaper_dim")) {
            // The imported dim is clamped to 0–70.
            prefs.wallpaperDim = number("wallpaper_dim", prefs.wallpaperDim).coerceIn(0, 70); applied++
        }

        // Uebergangseffekt ("activity_animation")
        mapEffect(text("activity_animation"))
            ?.let { prefs.homeEffect = it; applied++ }

        // --- ausgeblendete Apps ---------------------------------------------
        // Erster vorhandene Set-Key: hide_app_packages, hidden_apps, drawer_hidden_apps
        (values["hide_app_packages"] as? Set<*>
            ?: values["hidden_apps"] as? Set<*>
            ?: values["drawer_hidden_apps"] as? Set<*>)?.let {
            // The first of the three keys whose value is a Set is used, and its entries are turned
            // into strings. A non-set value under an earlier key is passed over in favour of the
            // next key.
            prefs.hiddenApps = it.map { e -> e.toString() }.toSet(); applied++
        }

        // A count of 7 gives a success message starting with 7. The half-grid note is added
        // whenever iconSubgrid is true afterwards, including when it was already true before the
        // import.
        return if (applied == 0)
            Result(false, "Die Datei enthält keine übernehmbaren Nova-Einstellungen. Bitte eine .novabackup-Sicherung von Nova Launcher auswählen.")
        else Result(true, "$applied Nova-Einstellungen übernommen" +
            (if (prefs.iconSubgrid) " (Halbraster)" else "") + ".")
    }

    /** Ordnet Nova-Animationsstile unseren Effekten zu (null = nicht ableitbar). */
    private fun mapEffect(a: String?): String? = when (a?.uppercase()) {
        "SYSTEM", "NONE", "SLIDE", "PSEUDO_PIE" -> "none"
        "FADE" -> "fade"
        "CUBE" -> "cube"
        "STACK" -> "stack"
        "SCALE" -> "scale"
        else -> null
    }

    /** Fontstil-Bezeichner aus der Nova-Cellspec auf den unseren abbilden. */
    private fun mapFont(s: String): String = when {
        // The checks run in order, so a name with several markers takes the first match:
        // "sans-serif-condensed" → "condensed" and "sans-serif-medium" → "medium". Anything
        // unmatched becomes "sans".
        s.contains("condensed", true) -> "condensed"
        s.contains("mono", true) -> "mono"
        s.contains("light", true) -> "light"
        s.contains("medium", true) -> "medium"
        s.contains("serif", true) -> "serif"
        else -> "sans"
    }

    /**
     * Substrings of the upper-cased action string are matched, so a marker can sit anywhere inside
     * a longer intent string. Only an exact "NONE" maps to "none". Unmatched text returns null,
     * which gesture treats as not applied.
     */
    private fun mapGesture(a: String): String? {
        val u = a.uppercase()
        return when {
            u.contains("LAUNCHER_ACTION=APP_DRAWER") -> "drawer"
            u.contains("LAUNCHER_ACTION=APP_SEARCH") -> "search"
            u.contains("LAUNCHER_ACTION=TEXT_SEARCH") -> "search"
            u.contains("LAUNCHER_ACTION=SEARCH") -> "search"
            u.contains("LAUNCHER_ACTION=EXPAND_STATUS_BAR") -> "notifications"
            u.contains("SETTINGSACTIVITY") || u.contains("ACTION_SETTINGS") -> "settings"
            u.contains("LAUNCHER_ACTION=EDIT_MODE") -> "menu"
            a.equals("NONE", true) -> "none"
            else -> null
        }
    }
}
