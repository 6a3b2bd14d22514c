/*
 * Checks BackupManager.restore against the shared test launcher's layout store and prefs. The
 * inputs are a full backup from buildBackup, a layout-only export from exportJson, and several
 * files that are rejected. Each case checks the returned RestoreResult, including its German
 * message for the user, and whether the settings and pages really changed. The first test also
 * reads the layout back through a new LayoutRepository, to show that restore saved it.
 */
package de.selvotix.launcher.data

import de.selvotix.launcher.TestLauncher
import de.selvotix.launcher.model.LayoutModel
import de.selvotix.launcher.model.PageModel
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class BackupManagerTest {
    private val app = TestLauncher.app
    private val layouts = app.layouts
    private val prefs = app.prefs
    /**
     * Two named pages make a restored layout easy to tell apart from the empty LayoutModel() set
     * before the restore.
     */
    private fun twoPages() = LayoutModel(pages = mutableListOf(PageModel("p1"), PageModel("p2")))

    @Test
    fun fullBackupRestoresSettingsAndPagesAndSavesThem() {
        prefs.homeColumns = 5
        layouts.layout = twoPages()
        val text = BackupManager.buildBackup(layouts, prefs)
        // Changed after the backup was built, so a restored 5 proves the setting came from the
        // file.
        prefs.homeColumns = 8
        layouts.layout = LayoutModel()
        assertEquals(BackupManager.RestoreResult(true, "Einstellungen und Startseiten wurden wiederhergestellt."),
            BackupManager.restore(text, layouts, prefs))
        assertEquals(5, prefs.homeColumns)
        // Reading through a new repository checks the saved copy, not only the layout held in
        // memory.
        assertEquals(listOf("p1", "p2"), LayoutRepository(app).load()?.pages?.map { it.id })
    }

    @Test
    fun layoutOnlyExportKeepsTheSettings() {
        layouts.layout = twoPages()
        // The exportJson text carries pages but no settings, so homeColumns keeps the 8 set
        // afterwards.
        val text = layouts.exportJson()
        prefs.homeColumns = 8
        layouts.layout = LayoutModel()
        assertEquals(BackupManager.RestoreResult(true, "Startseiten wurden wiederhergestellt."),
            BackupManager.restore(text, layouts, prefs))
        assertEquals(8, prefs.homeColumns)
        assertEquals(2, layouts.layout.pages.size)
    }

    @Test
    fun unknownUnreadableAndPagelessFilesChangeNothing() {
        layouts.layout = twoPages()
        // Settings without a layout count as an unknown format.
        assertEquals(BackupManager.RestoreResult(false, "Unbekanntes Dateiformat."),
            BackupManager.restore("""{"settings":{"homeColumns":4}}""", layouts, prefs))
        assertEquals(BackupManager.RestoreResult(false, "Die Datei konnte nicht gelesen werden."),
            BackupManager.restore("kein json", layouts, prefs))
        // A full backup with an empty page list is rejected with a message of its own.
        assertEquals(BackupManager.RestoreResult(false, "Die Sicherung enthält keine Startseiten."),
            BackupManager.restore("""{"layout":{"pages":[]},"settings":{"homeColumns":4}}""", layouts, prefs))
        assertEquals(BackupManager.RestoreResult(false, "Die Datei enthält keine Startseiten."),
            BackupManager.restore("""{"pages":[]}""", layouts, prefs))
        // None of the rejected files changed the settings or the two pages, not even those that
        // carried homeColumns 4.
        assertEquals(6, prefs.homeColumns)
        assertEquals(2, layouts.layout.pages.size)
    }
}
