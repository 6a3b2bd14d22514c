/*
 * Runs the backup section of the settings from end to end. Each test taps a row, answers the
 * document picker with a file in the cache directory, then checks the toast, the preferences and
 * the launcher layout. Backups are written and read back. An imported preference XML is applied
 * both on its own and as a zip that also carries a favorites database.
 */
package de.selvotix.launcher.ui.settings

import android.app.Activity
import android.content.Intent
import android.database.sqlite.SQLiteDatabase
import android.net.Uri
import de.selvotix.launcher.TestLauncher
import de.selvotix.launcher.TestLauncher.click
import de.selvotix.launcher.TestLauncher.dialogRoot
import de.selvotix.launcher.data.BackupManager
import de.selvotix.launcher.model.PageModel
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class BackupImportTest {
    /**
     * These are getters, so each use reads TestLauncher.app afresh.
     */
    private val app get() = TestLauncher.app
    private val prefs get() = app.prefs

    /**
     * Creates or overwrites the named file, and an empty one serves as the target for a new
     * backup.
     */
    private fun file(name: String, bytes: ByteArray = ByteArray(0)) = File(app.cacheDir, name).apply { writeBytes(bytes) }

    /** Taps [row] in the backup section and answers its document picker with [file]; returns the picker's intent. */
    private fun pick(row: String, file: File): Intent {
        val activity = openSection("Sicherung")
        click(activity.window.decorView, row)
        val started = shadowOf(activity).nextStartedActivityForResult
        val uri = Uri.fromFile(file)
        // Closing a file descriptor needs java.io opened to Robolectric under JDK 17, which the build does not do.
        shadowOf(app.contentResolver).registerOutputStreamSupplier(uri) { FileOutputStream(file) }
        // Delivering RESULT_OK with the file's URI makes the settings screen read or write that
        // file before the toast is checked.
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, Intent().setData(uri))
        return started.intent
    }

    @Test
    fun backupBringsBackSettingAndRemovedPage() {
        // Two extra pages give the backup something to restore after one is removed below.
        app.layouts.layout.pages.addAll(listOf(PageModel(), PageModel()))
        prefs.homeColumns = 5
        val backup = file("backup.json")
        val request = pick("Sicherung erstellen", backup)
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, request.action)
        assertEquals(BackupManager.MIME_TYPE, request.type)
        assertEquals("Sicherung gespeichert.", ShadowToast.getTextOfLatestToast())
        // These changes come after the backup, and the restore must undo them.
        prefs.homeColumns = 8
        app.layouts.layout.pages.removeAt(1)
        pick("Wiederherstellen", backup)
        assertEquals("Einstellungen und Startseiten wurden wiederhergestellt.", ShadowToast.getTextOfLatestToast())
        assertEquals(5, prefs.homeColumns)
        assertEquals(2, app.layouts.layout.pages.size)
    }

    @Test
    fun restoreWithoutPagesKeepsLayout() {
        val layout = app.layouts.layout.also { it.pages.add(PageModel()) }
        // This backup's layout has no pages, though it still carries settings.
        pick("Wiederherstellen", file("empty.json", """{"layout":{"pages":[]},"settings":{"homeColumns":4}}""".toByteArray()))
        assertEquals("Die Sicherung enthält keine Startseiten.", ShadowToast.getTextOfLatestToast())
        assertSame(layout, app.layouts.layout)
        // The value is still 6, not the file's 4, so the settings are left alone too.
        assertEquals(6, prefs.homeColumns)
    }

    @Test
    fun novaXmlSetsGridAndHiddenApps() {
        // desktop_grid 5x4 gives 5 rows and 4 columns, and hide_app_packages becomes the hidden
        // set.
        pick("Nova importieren", file("nova.xml", NOVA_XML.toByteArray()))
        assertEquals(5, prefs.homeRows)
        assertEquals(4, prefs.homeColumns)
        assertEquals(setOf("com.hidden"), prefs.hiddenApps)
    }

    @Test
    fun novaZipLayoutReplacesPagesAfterConfirm() {
        val dbFile = File(app.cacheDir, "source.db")
        SQLiteDatabase.openOrCreateDatabase(dbFile, null).use { db ->
            db.execSQL("CREATE TABLE favorites (_id INTEGER PRIMARY KEY, title TEXT, intent TEXT, container INTEGER, screen INTEGER," +
                " cellX INTEGER, cellY INTEGER, spanX INTEGER, spanY INTEGER, itemType INTEGER, appWidgetProvider TEXT, rank INTEGER)")
            // com.a and com.b sit in container -100 on screen 0 at cellX 1 and 2, while com.c sits
            // in container -101.
            for ((id, pkg, container) in listOf(Triple(1, "com.a", -100), Triple(2, "com.b", -100), Triple(3, "com.c", -101))) {
                // The columns are, in order: id, no title, intent URI, container, screen 0, cellX
                // from the id, cellY 0, a 1 × 1 span, itemType 0, no widget provider and rank 0.
                db.execSQL("INSERT INTO favorites VALUES (?, NULL, ?, ?, 0, ?, 0, 1, 1, 0, NULL, 0)",
                    arrayOf(id, "#Intent;component=$pkg/.Main;end", container, id))
            }
        }
        val zip = ByteArrayOutputStream().also { out ->
            ZipOutputStream(out).use { z ->
                z.putNextEntry(ZipEntry("nova.xml")); z.write(NOVA_XML.toByteArray())
                z.putNextEntry(ZipEntry("nova.db")); z.write(dbFile.readBytes())
            }
        }.toByteArray()
        pick("Nova importieren", file("backup.novabackup", zip))
        // Confirms the dialog that the layout import raises.
        click(dialogRoot(), "Übernehmen")
        val layout = app.layouts.layout
        // The -100 items fill a single page in order, and the -101 item lands in the dock exactly
        // once.
        assertEquals(listOf("com.a", "com.b"), layout.pages.single().items.map { it.packageName })
        assertEquals(1, layout.dock.count { it.packageName == "com.c" })
    }

    private companion object {
        /**
         * Preferences in the shared-preferences XML form, used alone and as the zip's nova.xml
         * entry.
         */
        const val NOVA_XML = """<?xml version='1.0' encoding='utf-8' standalone='yes' ?>
<map><string name="desktop_grid">5x4</string><set name="hide_app_packages"><string>com.hidden</string></set></map>"""
    }
}
