/*
 * Checks the first home page and the dock that DefaultLayoutFactory builds from a screen size, a
 * list of installed AppEntry values and the shared prefs. The grid and dock settings come from
 * prefs, so each test sets the values it depends on before calling create. app() builds an entry
 * whose label is the last part of the package name and whose activity defaults to pkg.Main.
 */
package de.selvotix.launcher.data

import de.selvotix.launcher.TestLauncher
import de.selvotix.launcher.model.InternalItems
import de.selvotix.launcher.model.ItemKind
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DefaultLayoutFactoryTest {
    private val prefs = TestLauncher.app.prefs
    private fun app(pkg: String, activity: String = "$pkg.Main") = AppEntry(pkg, activity, pkg.substringAfterLast('.'))

    @Test
    fun createPutsTheClockOnTopAndTheKnownAppsOnTheLastRow() {
        prefs.homeColumns = 5
        prefs.homeRows = 6
        val apps = listOf(app("org.other"), app("com.android.vending.beta"), app("com.android.chrome"))
        // 360 by 600 is passed as the screen size, and the layout is expected to hold exactly one
        // page.
        val items = DefaultLayoutFactory.create(360f, 600f, apps, prefs).pages.single().items
        val clock = items.first()
        // The clock fills the whole top row, across all five columns.
        assertEquals(listOf<Any>(ItemKind.CLOCK, 0, 0, 5, 1), listOf(clock.kind, clock.cellX, clock.cellY, clock.spanX, clock.spanY))
        // Without Gmail its middle column stays empty; Play counts by its sub-package.
        assertEquals(listOf("com.android.chrome" to 0, "com.android.vending.beta" to 4), items.drop(1).map { it.packageName to it.cellX })
        // With six rows the last row has index 5.
        assertTrue(items.drop(1).all { it.cellY == 5 })
    }

    @Test
    fun firstDockFollowsTheDrawerSetting() {
        // Nine slots are asked for, but seven items are expected, with the drawer at index 3 of
        // the sorted list.
        prefs.dockCount = 9
        // The dialer is installed with an activity other than the default one, and slot 0 must use
        // that activity name.
        val installed = app("com.samsung.android.dialer", "com.samsung.android.dialer.Other")
        val withDrawer = DefaultLayoutFactory.create(360f, 600f, listOf(installed), prefs).dock.sortedBy { it.dockSlot }
        assertEquals(7, withDrawer.size)
        assertTrue(InternalItems.isDrawer(withDrawer[3]))
        assertEquals("com.samsung.android.dialer.Other", withDrawer[0].activityName)
        assertEquals("com.sec.android.app.camera", withDrawer[4].packageName)
        // Without the drawer and with four slots, the slots run from 0 to 3 and the camera takes
        // the last one.
        prefs.dockShowDrawer = false
        prefs.dockCount = 4
        val without = DefaultLayoutFactory.create(360f, 600f, emptyList(), prefs).dock.sortedBy { it.dockSlot }
        assertEquals(listOf(0, 1, 2, 3), without.map { it.dockSlot })
        assertEquals("com.sec.android.app.camera", without[3].packageName)
        assertTrue(without.none(InternalItems::isDrawer))
    }

    @Test
    fun dockItemsTakeOneAppPerSlotAndSettingsLast() {
        val apps = listOf(app("com.textra.pro"), app("org.other"), app("com.android.dialer"), app("com.sec.android.app.camera"))
        // The expected order does not follow the input: the dialer comes first, the textra package
        // second and the camera third. org.other is left out, and the internal settings item comes
        // last.
        val dock = DefaultLayoutFactory.dockItems(apps)
        assertEquals(listOf("com.android.dialer", "com.textra.pro", "com.sec.android.app.camera", InternalItems.INTERNAL_PACKAGE),
            dock.map { it.packageName })
        assertEquals(listOf(0, 1, 2, 3), dock.map { it.dockSlot })
        // With no apps the dock holds only the settings item.
        assertTrue(InternalItems.isSettings(DefaultLayoutFactory.dockItems(emptyList()).single()))
    }
}
