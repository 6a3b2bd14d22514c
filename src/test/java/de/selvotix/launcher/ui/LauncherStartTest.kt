/*
 * Checks what the launcher does at start. It shows the default layout when no file is saved and
 * loads a saved one when it exists. It also asks for the home role, launches apps from tiles and
 * reacts when a package is uninstalled. The layout lives in home_layout.json in the app's files
 * directory, which the tests read or write directly. Tile labels are gathered from the whole decor
 * view, so dock tiles and page tiles both count.
 */
package de.selvotix.launcher.ui

import android.app.role.RoleManager
import android.content.Intent
import android.net.Uri
import android.os.Process
import android.widget.TextView
import de.selvotix.launcher.TestLauncher
import de.selvotix.launcher.TestLauncher.click
import de.selvotix.launcher.TestLauncher.dialogRoot
import de.selvotix.launcher.model.InternalItems
import de.selvotix.launcher.ui.home.AppTileView
import de.selvotix.launcher.ui.home.ClockWidgetView
import de.selvotix.launcher.ui.home.DockView
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowRoleManager

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class LauncherStartTest {
    private val app = TestLauncher.app
    /**
     * A getter, so the File is built afresh from filesDir on each access.
     */
    private val layoutFile get() = File(app.filesDir, "home_layout.json")

    private fun tiles(activity: LauncherActivity) =
        TestLauncher.find<AppTileView>(activity.window.decorView).map { it.labelView.text.toString() }

    @Test
    fun firstStartShowsDefaultLayoutWithClockDockAndDrawerButton() {
        val activity = TestLauncher.start().get()
        val root = activity.window.decorView
        assertEquals(1, TestLauncher.find<ClockWidgetView>(root).size)
        val dock = TestLauncher.find<DockView>(root).single()
        assertTrue(dock.height > 0)
        assertTrue(TestLauncher.views(dock).any { it.contentDescription == "Alle Apps" })
        // The drawer button is both a view described as "Alle Apps" and an item in the dock model.
        assertTrue(activity.layout.dock.any(InternalItems::isDrawer))
        // The first start writes the default layout to disk.
        assertTrue(layoutFile.exists())
        // The layout is made for the pager's real size, the dock's final height taken off.
        assertEquals((activity.pager.height / activity.resources.displayMetrics.density).toInt(), app.prefs.layoutHeightDp)
    }

    @Test
    fun launcherAsksForTheHomeRoleUntilItHoldsIt() {
        // Another package holds the home role, so the launcher should ask for it at start and
        // again from the home menu.
        ShadowRoleManager.addRoleHolder(RoleManager.ROLE_HOME, "com.example.otherhome", Process.myUserHandle())
        val activity = TestLauncher.start().get()
        assertEquals(DefaultLauncher.REQUEST_ROLE, shadowOf(activity).nextStartedActivityForResult.requestCode)
        TestLauncher.longPressHome(activity)
        click(dialogRoot(), "Als Standard-Launcher festlegen")
        assertEquals(DefaultLauncher.REQUEST_ROLE, shadowOf(activity).nextStartedActivityForResult.requestCode)
        // Once the launcher holds the role itself, the home menu no longer offers the entry.
        ShadowRoleManager.addRoleHolder(RoleManager.ROLE_HOME, app.packageName, Process.myUserHandle())
        TestLauncher.longPressHome(activity)
        assertTrue(TestLauncher.views(dialogRoot()).none { (it as? TextView)?.text == "Als Standard-Launcher festlegen" })
    }

    @Test
    fun savedLayoutIsLoadedInsteadOfTheDefault() {
        // A saved layout with one app and an empty dock; the app's custom label is what its tile
        // shows.
        layoutFile.writeText("""{"pages":[{"id":"p","items":[{"kind":"APP","package":"com.example.saved",
            "activity":"com.example.saved.Main","customLabel":"Gespeichert","x":10,"y":10}]}],"dock":[]}""")
        val activity = TestLauncher.start().get()
        // The missing clock shows the default layout was not used.
        assertTrue(TestLauncher.find<ClockWidgetView>(activity.window.decorView).isEmpty())
        assertTrue("Gespeichert" in tiles(activity))
    }

    @Test
    fun tapOnAppTileStartsThatApp() {
        val chrome = TestLauncher.installApp("com.android.chrome", "Chrome")
        val activity = TestLauncher.start().get()
        TestLauncher.find<AppTileView>(activity.window.decorView).first { it.labelView.text == "Chrome" }.performClick()
        // The tile starts exactly the component installApp returned.
        assertEquals(chrome, shadowOf(activity).nextStartedActivity.component)
    }

    @Test
    fun removedPackageLosesItsTileAndTheLayoutIsSaved() {
        TestLauncher.installApp("com.android.chrome", "Chrome")
        val activity = TestLauncher.start().get()
        assertTrue("Chrome" in tiles(activity))
        // The package is deleted and the removal broadcast is sent, as the system would do; idle
        // lets the receiver run.
        shadowOf(app.packageManager).deletePackage("com.android.chrome")
        app.sendBroadcast(Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:com.android.chrome")))
        TestLauncher.idle()
        assertFalse("Chrome" in tiles(activity))
        // The saved file no longer names the package either.
        assertFalse(layoutFile.readText().contains("com.android.chrome"))
    }
}
