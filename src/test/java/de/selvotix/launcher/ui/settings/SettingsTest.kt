/*
 * Drives the settings screen through Robolectric and checks that its controls write the
 * preferences and reach the running launcher. openSection builds SettingsActivity and taps an
 * overview entry. The tests then click rows and dialog entries by their visible text, and they
 * call SeekBar listeners directly, as a drag would.
 */
package de.selvotix.launcher.ui.settings

import android.os.Looper
import android.view.View
import android.widget.SeekBar
import android.widget.TextView
import de.selvotix.launcher.TestLauncher
import de.selvotix.launcher.TestLauncher.click
import de.selvotix.launcher.TestLauncher.dialogRoot
import de.selvotix.launcher.ui.home.AppTileView
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Opens the settings screen and taps the overview entry [section]. */
internal fun openSection(section: String): SettingsActivity =
    Robolectric.buildActivity(SettingsActivity::class.java).setup().get().also { click(it.window.decorView, section) }

@RunWith(RobolectricTestRunner::class)
class SettingsTest {
    /**
     * This is a getter, so each read goes to TestLauncher's current app.
     */
    private val prefs get() = TestLauncher.app.prefs

    /**
     * Sliders are told apart by their content description, which carries their title.
     */
    private fun slider(activity: SettingsActivity, title: String) =
        TestLauncher.find<SeekBar>(activity.window.decorView).first { it.contentDescription == title }

    @Test
    fun labelsSwitchedOffLeaveTheHomeTilesOnResume() {
        TestLauncher.installApp("com.android.chrome", "Chrome")
        val launcher = TestLauncher.start()
        // Gives one flag per tile on the pager, telling whether its label is visible.
        fun labelled() = TestLauncher.find<AppTileView>(launcher.get().pager).map { it.labelView.visibility == View.VISIBLE }
        // isNotEmpty keeps all and none from passing on an empty pager.
        assertTrue(labelled().isNotEmpty() && labelled().all { it })
        // The launcher is paused while settings are open and resumed afterwards, so the change has
        // to be picked up on resume.
        launcher.pause()
        click(openSection("Startbildschirm").window.decorView, "Beschriftungen anzeigen")
        launcher.resume()
        TestLauncher.idle()
        assertFalse(prefs.showLabels)
        assertTrue(labelled().isNotEmpty() && labelled().none { it })
    }

    @Test
    @Suppress("DEPRECATION")
    fun columnSliderCoversTheClampAndBackLeadsOut() {
        val activity = openSection("Startbildschirm")
        val bar = slider(activity, "Spalten")
        val listener = shadowOf(bar).onSeekBarChangeListener
        // Progress 0 to 9 maps to 3 to 12 columns, that is, progress plus 3.
        assertEquals(9, bar.max)
        listener.onProgressChanged(bar, 0, true)
        assertEquals(3, prefs.homeColumns)
        listener.onProgressChanged(bar, 9, true)
        assertEquals(12, prefs.homeColumns)
        // The first back returns from the section to the overview, which lists Gesten, and the
        // second closes the screen.
        activity.onBackPressed()
        assertTrue(TestLauncher.views(activity.window.decorView).any { (it as? TextView)?.text == "Gesten" })
        activity.onBackPressed()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun gestureChoiceStoresActionOrApp() {
        TestLauncher.installApp("com.example.mail", "Mail")
        TestLauncher.start()
        val root = openSection("Gesten").window.decorView
        click(root, "Doppeltippen")
        click(dialogRoot(), "Pie-Menü")
        // Each choice is stored as a short key: pie for the pie menu and app for an app.
        assertEquals("pie", prefs.gestureDoubleTap)
        click(root, "Nach oben wischen")
        click(dialogRoot(), "App starten")
        click(dialogRoot(), "Mail")
        assertEquals("app", prefs.gestureSwipeUp)
        // The chosen app is kept as the package/class of the installed Mail activity.
        assertEquals("com.example.mail/com.example.mail.Main", prefs.gestureAppUp)
        // Long press has no app key, so it offers no app.
        click(root, "Lange drücken")
        assertTrue(TestLauncher.views(dialogRoot()).none { (it as? TextView)?.text == "App starten" })
    }

    @Test
    fun settingsBroughtBackAloneLoadTheAppsForTheReset() {
        TestLauncher.installApp("com.android.chrome", "Chrome")
        // The size an earlier run of the launcher stored.
        prefs.layoutWidthDp = 411
        prefs.layoutHeightDp = 741
        // With no launcher started, the reset has to load the installed apps itself to put Chrome
        // on the first page.
        click(openSection("Sicherung").window.decorView, "Layout zurücksetzen")
        click(dialogRoot(), "Zurücksetzen")
        assertTrue(TestLauncher.app.layouts.layout.pages[0].items.any { it.packageName == "com.android.chrome" })
    }

    @Test
    fun pieZoneSliderShowsPreviewWhileHeld() {
        val activity = openSection("Pie-Menü")
        val bar = slider(activity, "Bereich oben")
        val preview = TestLauncher.find<PieZonePreviewView>(activity.window.decorView).single()
        val listener = shadowOf(bar).onSeekBarChangeListener
        // The preview appears as soon as tracking starts.
        listener.onStartTrackingTouch(bar)
        assertEquals(View.VISIBLE, preview.visibility)
        listener.onProgressChanged(bar, 30, true)
        // While dragging, the preview follows the progress.
        assertEquals(30, preview.topPercent)
        // The top stays 10 below the bottom (94): the bar goes back to the stored 84.
        listener.onProgressChanged(bar, 90, true)
        assertEquals(84, prefs.pieZoneTopPercent)
        assertEquals(84, bar.progress)
        listener.onStopTrackingTouch(bar)
        // The hide only takes effect once the main looper has advanced, here by two seconds, after
        // the drag ends.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        assertEquals(View.GONE, preview.visibility)
    }
}
