/*
 * Checks NovaImport in three stages. read opens a chosen file and finds the SharedPreferences XML
 * and database, inside a zip or as plain text. parse turns that XML into a map of typed values.
 * apply writes the known keys into the shared prefs and reports a count. The helper read writes
 * the given bytes to one cache file, or deletes it for null, and passes its file Uri, so each call
 * replaces the previous input.
 */
package de.selvotix.launcher.data

import android.net.Uri
import de.selvotix.launcher.TestLauncher
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class NovaImportTest {
    private val app = TestLauncher.app
    private val novaXml = """<map><string name="desktop_grid">6x5</string></map>"""

    private fun read(bytes: ByteArray?): NovaImport.ReadResult {
        val file = File(app.cacheDir, "sicherung.novabackup")
        if (bytes == null) file.delete() else file.writeBytes(bytes)
        return NovaImport.read(app, Uri.fromFile(file))
    }

    /**
     * Builds a zip in memory with the entries in the order given.
     */
    private fun zip(vararg entries: Pair<String, ByteArray>): ByteArray = ByteArrayOutputStream().also { out ->
        ZipOutputStream(out).use { z -> entries.forEach { (name, data) -> z.putNextEntry(ZipEntry(name)); z.write(data) } }
    }.toByteArray()

    @Test
    fun zipAfterAPrefixYieldsNovaXmlAndTheDatabase() {
        val db = byteArrayOf(1, 2, 3, 0, 4)
        // The name nova.xml outweighs a root-level file with every grid key.
        val other = """<?xml version="1.0"?><map><string name="desktop_grid_drawer_grid_desktop_cellspecs" /></map>"""
        // Text is placed in front of the archive, and both a launcher.db and an other.xml compete
        // with the expected entries.
        val bytes = "Nova-Kopf\n".toByteArray() + zip(
            "other.xml" to other.toByteArray(), "launcher.db" to byteArrayOf(9),
            "shared_prefs/nova.xml" to novaXml.toByteArray(), "databases/nova_launcher.db" to db)
        val result = read(bytes)
        assertEquals("shared_prefs/nova.xml" to novaXml, result.source to result.xml)
        // The expected database source is the bare file name, without its folder.
        assertEquals("nova_launcher.db", result.databaseSource)
        assertArrayEquals(db, result.database)
    }

    @Test
    fun plainXmlEmptyUnknownAndMissingFilesGiveTheirAnswers() {
        // A byte-order mark is dropped, while the newline and spaces after it stay in xml. Plain
        // XML gets "nova.xml" as its source.
        val plain = read("\uFEFF\n  $novaXml".toByteArray())
        assertEquals("nova.xml" to "\n  $novaXml", plain.source to plain.xml)
        assertNull(plain.database)
        assertEquals("Die ausgewählte Datei ist leer.", read(ByteArray(0)).error)
        // The error reports the file size, which is 5 bytes for "hallo".
        assertEquals("Weder eine ZIP-Datei noch eine SharedPreferences-XML erkannt. (5 Bytes)", read("hallo".toByteArray()).error)
        val noXml = zip("readme.txt" to "kein xml".toByteArray())
        assertEquals("Die ZIP-Datei enthält keine lesbare SharedPreferences-XML. (${noXml.size} Bytes)", read(noXml).error)
        // Only the start of the message is checked, because the rest comes from the failure to
        // open the deleted file.
        assertEquals(true, read(null).error?.startsWith("Die Datei konnte nicht geöffnet werden: "))
    }

    @Test
    fun parseReadsAttributesTextAndSets() {
        // int takes its value attribute, while float, boolean and string take their text.
        val values = NovaImport.parse("""
            <map>
              <int name="a" value="6" />
              <float name="f">1.5</float>
              <int name="kaputt" value="x" />
              <boolean name="b">TRUE</boolean>
              <string name="s"> Text </string>
              <set name="hide_app_packages"><string>com.x</string><string>com.x</string><string>com.y</string></set>
            </map>""")
        // The int "x" is dropped, TRUE is read as true, the string is trimmed, and the repeated
        // set entry collapses.
        assertEquals(mapOf("a" to 6, "f" to 1.5f, "b" to true, "s" to "Text", "hide_app_packages" to setOf("com.x", "com.y")), values)
        // A root element other than map throws IllegalArgumentException.
        assertEquals(IllegalArgumentException::class, runCatching { NovaImport.parse("<list/>") }.exceptionOrNull()!!::class)
    }

    @Test
    fun applyTakesTheGridStringFirstAndTheFirstPresentGestureKey() {
        val prefs = app.prefs
        // "7x4 subgrid" wins over desktop_grid_cols and gives 7 rows, 4 columns and the subgrid.
        // The cellspecs fields give 85 %, no labels, size 13 and the font "medium". The unknown
        // swipe-up value is passed over for swipe_up_action.
        val result = NovaImport.apply(prefs, mapOf(
            "desktop_grid" to "7x4 subgrid", "desktop_grid_cols" to 9,
            "desktop_cellspecs" to "0.85:false:13:0:0:sans-serif-medium", "desktop_icon_size" to 30,
            "gesture_swipe_up" to "UNBEKANNT", "swipe_up_action" to "#Intent;launcher_action=APP_SEARCH;end",
            "gesture_two_finger_scroll_down" to "#Intent;launcher_action=APP_DRAWER;end",
            "hide_app_packages" to setOf("com.x"),
        ))
        assertEquals(NovaImport.Result(true, "8 Nova-Einstellungen übernommen (Halbraster)."), result)
        assertEquals(listOf<Any>(7, 4, true, 85, false, 13, "medium"), listOf(prefs.homeRows, prefs.homeColumns,
            prefs.iconSubgrid, prefs.iconSizePercent, prefs.showLabels, prefs.labelSizeSp, prefs.labelFont))
        assertEquals(listOf("drawer", "drawer"), listOf(prefs.gestureSwipeUp, prefs.gestureSwipeDown))
        assertEquals(setOf("com.x"), prefs.hiddenApps)
        // A map with no known key reports failure.
        assertEquals(false, NovaImport.apply(prefs, mapOf("unbekannt" to 1)).ok)
    }
}
