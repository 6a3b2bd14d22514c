/*
 * Exercises the home screen's menus and gestures through synthetic touches and dialog clicks.
 * Before each test, a layout with one app and one clock widget is saved and the launcher is
 * started. The app is installed first so its tile shows the label "Alpha". Item menus open by
 * clicking a tile while editMode is on, and dialog entries are found by their visible text. The
 * gesture helpers build MotionEvents aimed at the pager, with swipe positions measured upward from
 * its bottom edge.
 */
package de.selvotix.launcher.ui

import android.content.Intent
import android.os.SystemClock
import android.view.InputDevice
import android.view.MotionEvent
import android.widget.EditText
import de.selvotix.launcher.TestLauncher
import de.selvotix.launcher.TestLauncher.click
import de.selvotix.launcher.TestLauncher.dialogRoot
import de.selvotix.launcher.model.HomeItem
import de.selvotix.launcher.model.ItemKind
import de.selvotix.launcher.model.LayoutModel
import de.selvotix.launcher.model.PageModel
import de.selvotix.launcher.ui.home.AppTileView
import de.selvotix.launcher.ui.home.PageIndicatorView
import de.selvotix.launcher.ui.home.PageView
import de.selvotix.launcher.ui.home.ResizeHandleView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast
import java.time.Duration

/** Home menu, edit mode, item menus, resizing, pages and the home gestures. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class HomeEditTest {
    private val appItem = HomeItem.app("com.example.alpha", "com.example.alpha.Main").apply { xDp = 8f; yDp = 8f }
    /**
     * The clock is the item with a resize handle in this layout; its 200 by 100 dp size is the
     * baseline the resize test must grow past.
     */
    private val clock = HomeItem(kind = ItemKind.CLOCK, xDp = 0f, yDp = 300f, wDp = 200f, hDp = 100f)
    private lateinit var activity: LauncherActivity

    @Before
    fun start() {
        TestLauncher.installApp("com.example.alpha", "Alpha")
        TestLauncher.saveLayout(LayoutModel(pages = mutableListOf(PageModel(items = mutableListOf(appItem, clock)))))
        activity = TestLauncher.start().get()
    }

    /**
     * Null when no tile has that label, which is how the removal test sees that the tile is gone.
     */
    private fun tile(label: String) =
        TestLauncher.find<AppTileView>(activity.pager).firstOrNull { it.labelView.text == label }

    private fun longPressEmpty() = TestLauncher.longPressHome(activity)

    @Test
    fun longPressMenuTurnsEditModeOn() {
        longPressEmpty()
        click(dialogRoot(), "Bearbeiten")
        assertTrue(activity.editMode)
        // Edit mode reaches every page view, not just the activity flag.
        assertTrue(TestLauncher.find<PageView>(activity.pager).all { it.editMode })
    }

    @Test
    fun removingAnAppThroughItsMenuDropsItFromPageAndSavedLayout() {
        activity.editMode = true
        // Clicking a tile in edit mode opens that item's menu rather than launching the app.
        click(activity.pager, "Alpha")
        click(dialogRoot(), "Entfernen")
        assertEquals(null, tile("Alpha"))
        assertTrue(TestLauncher.savedLayout().pages[0].items.none { it.id == appItem.id })
    }

    @Test
    fun renamingSetsTheTileLabel() {
        activity.editMode = true
        click(activity.pager, "Alpha")
        click(dialogRoot(), "Umbenennen")
        TestLauncher.find<EditText>(dialogRoot()).single().setText("Mail")
        click(dialogRoot(), "OK")
        assertTrue(tile("Mail") != null)
        assertEquals("Mail", TestLauncher.savedLayout().pages[0].items.first { it.id == appItem.id }.customLabel)
    }

    @Test
    fun resizingAWidgetThroughItsHandleStoresTheNewSize() {
        val handle = TestLauncher.find<ResizeHandleView>(activity.pager).single()
        // These touches are in the handle's own coordinates: a drag from 0,0 to 120,80, which must
        // enlarge both the width and the height.
        TestLauncher.touch(handle, MotionEvent.ACTION_DOWN, 0f, 0f)
        TestLauncher.touch(handle, MotionEvent.ACTION_MOVE, 60f, 40f)
        TestLauncher.touch(handle, MotionEvent.ACTION_UP, 120f, 80f)
        val saved = TestLauncher.savedLayout().pages[0].items.first { it.kind == ItemKind.CLOCK }
        assertTrue(saved.wDp > 200f && saved.hDp > 100f)
        // The live layout holds the same width as the saved one.
        assertEquals(saved.wDp, activity.layout.pages[0].items.first { it.kind == ItemKind.CLOCK }.wDp)
    }

    /** A one-finger swipe on empty space: down at [from], up at [to] pixels above the pager's bottom. */
    private fun swipe(from: Float, to: Float) {
        val pager = activity.pager
        // All three events share one down time, so they form a single gesture.
        val down = SystemClock.uptimeMillis()
        // The move halfway between the ends keeps the gesture continuous. Example: swipe(40, 400)
        // goes from 40 px to 220 px to 400 px above the bottom, an upward swipe.
        for ((action, y) in listOf(MotionEvent.ACTION_DOWN to from, MotionEvent.ACTION_MOVE to (from + to) / 2, MotionEvent.ACTION_UP to to)) {
            TestLauncher.touch(pager, action, pager.width / 2f, pager.height - y, down)
        }
    }

    @Test
    fun swipeUpOnEmptySpaceOpensTheDrawer() {
        swipe(40f, 400f)
        assertTrue(activity.drawer.isOpen)
    }

    /** Sends [action] to the pager with the fingers down at that moment, each as pointer id to x, y. */
    private fun fingers(action: Int, down: Long, vararg fingers: Triple<Int, Float, Float>) {
        // Pointer ids and coordinates are listed in the same order, and that order gives each
        // finger its pointer index in the event.
        val properties = fingers.map { MotionEvent.PointerProperties().apply { id = it.first; toolType = MotionEvent.TOOL_TYPE_FINGER } }
        val coords = fingers.map { MotionEvent.PointerCoords().apply { x = it.second; y = it.third } }
        val event = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, fingers.size, properties.toTypedArray(),
            coords.toTypedArray(), 0, 0, 1f, 1f, 0, 0, InputDevice.SOURCE_TOUCHSCREEN, 0)
        activity.pager.dispatchTouchEvent(event)
        event.recycle()
    }

    /**
     * Packs a pointer index into a POINTER_DOWN or POINTER_UP action, so the event says which
     * finger changed. Example: index 1 shifts 1 into the index bits above the action code.
     */
    private fun pointer(action: Int, index: Int) = action or (index shl MotionEvent.ACTION_POINTER_INDEX_SHIFT)

    @Test
    fun pageDragJoinedByASecondFingerSnapsBackWhenBothLift() {
        val pager = activity.pager
        val (x, y) = pager.width / 2f to pager.height - 20f
        val down = SystemClock.uptimeMillis()
        fingers(MotionEvent.ACTION_DOWN, down, Triple(0, x, y))
        for (step in 1..4) fingers(MotionEvent.ACTION_MOVE, down, Triple(0, x - step * 40f, y))
        // Four moves of 40 px to the left, 160 px in all, have started a page drag.
        assertTrue(pager.scrollX != 0)
        // A second finger lands and lifts while the first holds still at 160 px.
        fingers(pointer(MotionEvent.ACTION_POINTER_DOWN, 1), down, Triple(0, x - 160f, y), Triple(1, x, y - 100f))
        fingers(pointer(MotionEvent.ACTION_POINTER_UP, 1), down, Triple(0, x - 160f, y), Triple(1, x, y - 100f))
        fingers(MotionEvent.ACTION_UP, down, Triple(0, x - 160f, y))
        // Advances the main looper 400 ms so any settling animation finishes before the check.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(400))
        // With both fingers up after a 160 px drag, the pager is back at scroll 0.
        assertEquals(0, pager.scrollX)
    }

    @Test
    fun oneFingerMovingAfterAFingerChangeIsNoTwoFingerSwipe() {
        val pager = activity.pager
        val (x, y) = pager.width / 2f to pager.height - 40f
        val down = SystemClock.uptimeMillis()
        fingers(MotionEvent.ACTION_DOWN, down, Triple(0, x - 100f, y))
        // Two fingers 200 px apart at the same height.
        fingers(pointer(MotionEvent.ACTION_POINTER_DOWN, 1), down, Triple(0, x - 100f, y), Triple(1, x + 100f, y))
        // The first finger lifts; a new one lands under the freed id 0, listed before the finger that stayed.
        fingers(pointer(MotionEvent.ACTION_POINTER_UP, 0), down, Triple(0, x - 100f, y), Triple(1, x + 100f, y))
        fingers(pointer(MotionEvent.ACTION_POINTER_DOWN, 0), down, Triple(0, x - 100f, y), Triple(1, x + 100f, y))
        // Only finger 1 moves, 100 px upward per step and 400 px in all, while finger 0 stays put.
        for (step in 1..4) fingers(MotionEvent.ACTION_MOVE, down, Triple(0, x - 100f, y), Triple(1, x + 100f, y - step * 100f))
        fingers(pointer(MotionEvent.ACTION_POINTER_UP, 1), down, Triple(0, x - 100f, y), Triple(1, x + 100f, y - 400f))
        fingers(MotionEvent.ACTION_UP, down, Triple(0, x - 100f, y))
        TestLauncher.idle()
        // Two fingers up would open the settings.
        assertNull(shadowOf(activity).nextStartedActivity)
    }

    @Test
    fun wallpaperEntryOpensTheChooserAndSwipeDownExpandsTheStatusBar() {
        longPressEmpty()
        click(dialogRoot(), "Hintergrundbild")
        val chooser = shadowOf(activity).nextStartedActivity
        // The wallpaper entry opens a chooser that wraps the set-wallpaper intent.
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        @Suppress("DEPRECATION")
        assertEquals(Intent.ACTION_SET_WALLPAPER, chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)?.action)
        // The fake service is registered under the name "statusbar" before the downward swipe.
        val statusBar = StatusBar()
        @Suppress("DEPRECATION")
        shadowOf(activity.application).setSystemService("statusbar", statusBar)
        // Starts 400 px above the bottom and ends 40 px above it, a downward swipe.
        swipe(400f, 40f)
        assertTrue(statusBar.expanded)
        // Where the system has no status bar to pull down, a toast says so.
        @Suppress("DEPRECATION")
        shadowOf(activity.application).setSystemService("statusbar", Any())
        swipe(400f, 40f)
        // With a service object that lacks the expand method, the swipe shows this toast instead.
        assertEquals("Benachrichtigungen lassen sich nicht öffnen", ShadowToast.getTextOfLatestToast())
    }

    /** Stands in for the system's status bar service, which the launcher reaches by name, and records the pull-down. */
    class StatusBar {
        var expanded = false
        fun expandNotificationsPanel() { expanded = true }
    }

    @Test
    fun mainPageStaysTheSamePageWhenOneIsAddedBeforeIt() {
        longPressEmpty()
        // Adds a page, then marks a page as main; main records the id of page 1, the page expected
        // to be marked.
        click(dialogRoot(), "Seite hinzufügen")
        longPressEmpty()
        click(dialogRoot(), "Als Hauptseite")
        val main = activity.layout.pages[1].id
        // Back to page 0, so the next add puts a page before the main one.
        activity.pager.setPage(0, false)
        longPressEmpty()
        click(dialogRoot(), "Seite hinzufügen")
        // A fresh start reloads the saved layout, and its current page must still be the one
        // marked main, now at index 2.
        val restarted = TestLauncher.start().get().layout
        assertEquals(main, restarted.pages[restarted.currentPage].id)
    }

    @Test
    fun addingAPageMakesTwoPagesAndTheIndicatorShowsTwo() {
        longPressEmpty()
        click(dialogRoot(), "Seite hinzufügen")
        assertEquals(2, activity.layout.pages.size)
        // The indicator is looked up from the decor view, outside the pager.
        assertEquals(2, TestLauncher.find<PageIndicatorView>(activity.window.decorView).single().count)
        // The added page comes after the existing one and starts empty.
        assertTrue(activity.layout.pages[1].items.isEmpty())
    }
}
