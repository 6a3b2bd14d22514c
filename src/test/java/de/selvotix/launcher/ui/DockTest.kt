/*
 * Robolectric tests for the dock. Each test starts the launcher through TestLauncher, changes a
 * preference, then pauses and resumes the activity. It then checks both the live layout and the
 * layout TestLauncher reads back from storage. Tests that need a particular dock save a layout
 * before start, because start loads whatever layout was saved.
 */
package de.selvotix.launcher.ui

import de.selvotix.launcher.TestLauncher
import de.selvotix.launcher.model.HomeItem
import de.selvotix.launcher.model.InternalItems
import de.selvotix.launcher.model.LayoutModel
import de.selvotix.launcher.model.PageModel
import de.selvotix.launcher.ui.home.DockView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class DockTest {
    /**
     * The app's own preferences object; in these tests a change here is picked up at the next
     * pause and resume.
     */
    private val prefs = TestLauncher.app.prefs

    @Test
    fun fewerDockSlotsKeepEveryItemInside() {
        val controller = TestLauncher.start()
        val layout = controller.get().layout
        val count = layout.dock.size
        prefs.dockCount = 4
        // The new dock count is applied through this pause and resume cycle; the assertions below
        // check the result.
        controller.pause().resume()
        assertEquals(4, layout.slotsPerPage)
        assertEquals(count, layout.dock.size)
        // No item is dropped when the count shrinks, and every item keeps a slot below 8, twice
        // the new count of 4. The dock spans two pages of slotsPerPage slots each, as the
        // first-page filter in drawerButtonFollowsTheSetting also assumes.
        assertTrue(layout.dock.all { it.dockSlot in 0 until 8 })
        assertEquals(4, TestLauncher.savedLayout().slotsPerPage)
    }

    @Test
    fun appsThatNoLongerFitLeaveTheOthersInOrder() {
        // Seven apps A to G sit at slots 0 to 6, each labelled with its own letter, so they fill a
        // seven-slot dock exactly.
        val apps = "ABCDEFG".mapIndexed { slot, c -> HomeItem.app("com.$c", "com.$c.Main", "$c").apply { dockSlot = slot } }
        TestLauncher.saveLayout(LayoutModel(pages = mutableListOf(PageModel()), dock = apps.toMutableList(), slotsPerPage = 7))
        prefs.dockCount = 7
        // The drawer button is turned off and the settings migration is marked done before start,
        // so the dock's slots hold just these seven apps.
        prefs.dockShowDrawer = false
        prefs.settingsShortcutMigrated = true
        val controller = TestLauncher.start()
        prefs.dockCount = 3
        controller.pause().resume()
        val dock = TestLauncher.find<DockView>(controller.get().root).single()
        // With 3 slots per page, the two pages give 6 slots. A to F fill slots 0 to 5 in their old
        // order, and G, which no longer fits, is the app left out.
        assertEquals("ABCDEF".map { "$it" }, (0 until 6).map { dock.itemAtSlot(it)?.label })
        val slots = TestLauncher.savedLayout().dock.map { it.dockSlot }
        // No two saved items share a slot.
        assertEquals(slots.size, slots.toSet().size)
    }

    @Test
    fun drawerButtonFollowsTheSetting() {
        val controller = TestLauncher.start()
        val layout = controller.get().layout
        prefs.dockShowDrawer = false
        controller.pause().resume()
        assertTrue(layout.dock.none(InternalItems::isDrawer))
        prefs.dockShowDrawer = true
        controller.pause().resume()
        // Items whose slot is below slotsPerPage form the first dock page, sorted into slot order.
        val onFirstPage = layout.dock.filter { it.dockSlot < layout.slotsPerPage }.sortedBy { it.dockSlot }
        val drawerAt = onFirstPage.indexOfFirst(InternalItems::isDrawer)
        // The drawer button sits strictly inside the first page, neither first nor last, so apps
        // stand on both sides of it.
        assertTrue(drawerAt in 1 until onFirstPage.size - 1)
    }

    @Test
    fun emptyDockIsFilledFromInstalledAppsWithSettingsLast() {
        // Two apps are installed and a layout with an empty dock is saved, so the launcher has to
        // fill the dock itself at start.
        TestLauncher.installApp("com.google.android.dialer", "Telefon")
        TestLauncher.installApp("com.google.android.apps.messaging", "Messages")
        TestLauncher.saveLayout(LayoutModel(pages = mutableListOf(PageModel())))
        val dock = TestLauncher.start().get().layout.dock.sortedBy { it.dockSlot }
        val apps = dock.filterNot(InternalItems::isDrawer)
        assertEquals(listOf("com.google.android.dialer", "com.google.android.apps.messaging"), apps.take(2).map { it.packageName })
        // Without the drawer button, the dock is the two installed apps in install order, then the
        // settings item, three in all.
        assertTrue(InternalItems.isSettings(apps.last()))
        assertEquals(3, apps.size)
    }
}
