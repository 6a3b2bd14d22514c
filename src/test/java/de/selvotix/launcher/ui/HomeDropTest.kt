/*
 * Drives home-screen drag and drop the way Android delivers it. The drop helper turns a position
 * relative to a target view into root coordinates, then dispatches the started, location, drop and
 * ended events to the activity root. The payload names the item and where it comes from. Tests
 * build it directly, take the one HomeDrag holds after a long press, or pass null for a drag whose
 * local state the window cannot see. Each test saves a layout, starts the launcher, drops, and
 * checks the live or saved layout.
 */
package de.selvotix.launcher.ui

import android.view.DragEvent
import android.view.MotionEvent
import android.view.View
import de.selvotix.launcher.TestLauncher
import de.selvotix.launcher.TestLauncher.click
import de.selvotix.launcher.TestLauncher.dialogRoot
import de.selvotix.launcher.model.HomeItem
import de.selvotix.launcher.model.ItemKind
import de.selvotix.launcher.model.LayoutModel
import de.selvotix.launcher.model.PageModel
import de.selvotix.launcher.ui.home.AppTileView
import de.selvotix.launcher.ui.home.DockView
import de.selvotix.launcher.ui.home.FolderPreviewView
import de.selvotix.launcher.ui.home.HomeDrag
import de.selvotix.launcher.ui.home.HomeDragPayload
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog

/** Drops on the home screen, the way the system delivers a drag that HomeDrag started. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class HomeDropTest {
    /**
     * Two 60 by 80 dp apps side by side at x 4 and x 140 dp, far enough apart that a drop on one
     * cannot touch the other.
     */
    private val alpha = HomeItem.app("com.example.alpha", "com.example.alpha.Main", "Alpha").apply { xDp = 4f; yDp = 4f; wDp = 60f; hDp = 80f }
    private val beta = HomeItem.app("com.example.beta", "com.example.beta.Main", "Beta").apply { xDp = 140f; yDp = 4f; wDp = 60f; hDp = 80f }

    private fun start(vararg items: HomeItem): LauncherActivity {
        TestLauncher.saveLayout(LayoutModel(pages = mutableListOf(PageModel(items = items.toMutableList()))))
        return TestLauncher.start().get()
    }

    /**
     * Builds the payload for an item already on the home screen. The second argument is -1 for a
     * dock drag and 0 otherwise, and the item's kind travels by its enum name.
     */
    private fun payload(item: HomeItem, fromDock: Boolean = false, fromFolderId: String? = null) =
        HomeDragPayload(item.id, if (fromDock) -1 else 0, fromDock, 0f, 0f, item.kind.name, fromFolderId)

    /**
     * Drags [payload] to [x], [y] of [target] (pager or dock) and drops it there. A null payload is
     * what the launcher's window gets for a drag that another window started.
     */
    private fun drop(activity: LauncherActivity, payload: HomeDragPayload?, target: View, x: Float, y: Float) {
        // Drag events use coordinates relative to the view they are dispatched to, so the
        // target-relative x and y are shifted by the target's offset from the root. Example: a
        // target at window y 1700 under a root at y 0 turns y 40 into 1740.
        val rootAt = IntArray(2).also(activity.root::getLocationInWindow)
        val targetAt = IntArray(2).also(target::getLocationInWindow)
        val rx = x + targetAt[0] - rootAt[0]
        val ry = y + targetAt[1] - rootAt[1]
        var accepted = false
        for (action in listOf(DragEvent.ACTION_DRAG_STARTED, DragEvent.ACTION_DRAG_LOCATION, DragEvent.ACTION_DROP, DragEvent.ACTION_DRAG_ENDED)) {
            // The result of the drop is handed to ACTION_DRAG_ENDED through the last argument, as
            // the system reports it; the earlier events carry false.
            val event = DragEvent.obtain(action, rx, ry, 0f, 0f, 0, payload, null, null, null, null, accepted)
            val handled = activity.root.dispatchDragEvent(event)
            // Only the drop's return value counts as acceptance.
            if (action == DragEvent.ACTION_DROP) accepted = handled
        }
        // Runs posted work, such as saving and closing dialogs, before the assertions.
        TestLauncher.idle()
    }

    @Test
    fun appDraggedFromTheDrawerLandsOnThePageOnceTheDrawerMadeWay() {
        TestLauncher.installApp("com.example.gamma", "Gamma")
        val activity = start()
        // The drawer is open when the long press starts the drag. The test then checks that the
        // drawer has closed and its dialog is gone once the drop lands.
        activity.drawer.open()
        TestLauncher.idle()
        TestLauncher.find<AppTileView>(activity.drawer).first { it.labelView.text == "Gamma" }.performLongClick()
        // A drawer app has no home item yet, so the id is empty. The package, activity and label
        // travel in the payload instead, and the -1 marks a drag that did not come from a page.
        val payload = HomeDragPayload("", -1, false, 5f, 5f, "APP", null, "com.example.gamma", "com.example.gamma.Main", "Gamma")
        val (x, y) = activity.metrics().cellCenterPx(1, 4)
        drop(activity, payload, activity.pager, x, y)
        assertFalse(activity.drawer.isOpen)
        assertFalse(ShadowDialog.getLatestDialog().isShowing)
        // The new item takes the cell under the drop point, (1, 4).
        assertEquals(1 to 4, activity.layout.pages[0].items.single { it.packageName == "com.example.gamma" }.let { it.cellX to it.cellY })
    }

    @Test
    fun dropMovesAnAppToTheCellUnderTheFingerAndSavesIt() {
        val activity = start(alpha)
        val (x, y) = activity.metrics().cellCenterPx(2, 3)
        drop(activity, payload(alpha), activity.pager, x, y)
        val saved = TestLauncher.savedLayout().pages[0].items.single()
        assertEquals(2 to 3, saved.cellX to saved.cellY)
    }

    @Test
    fun dropOnAFreeDockSlotPutsTheAppInTheDock() {
        val activity = start(alpha)
        val dock = TestLauncher.find<DockView>(activity.root).single()
        // Finds the first slot in the lower half of the dock's slots, below maxItems() / 2, that
        // no item occupies.
        val slot = (0 until dock.maxItems() / 2).first { s -> activity.layout.dock.none { it.dockSlot == s } }
        // Scans pixel columns for the first x that maps to that slot, then moves 4 px further in
        // so the drop falls inside it.
        val x = (0 until dock.width).first { dock.slotIndexAt(it.toFloat()) == slot } + 4f
        drop(activity, payload(alpha), dock, x, dock.height / 2f)
        assertTrue(activity.layout.pages[0].items.isEmpty())
        assertEquals(slot, TestLauncher.savedLayout().dock.single { it.id == alpha.id }.dockSlot)
    }

    @Test
    fun appDroppedOnAnotherAppMakesAFolderThatOpensWithBoth() {
        val activity = start(alpha, beta)
        val density = activity.resources.displayMetrics.density
        // Drops on beta's centre in pixels: its position plus half its 60 by 80 dp size, times the
        // density.
        drop(activity, payload(alpha), activity.pager, (beta.xDp + 30f) * density, (beta.yDp + 40f) * density)
        val folder = activity.layout.pages[0].items.single()
        assertEquals(ItemKind.FOLDER, folder.kind)
        // The folder lists the app that was dropped on first, then the dropped app.
        assertEquals(listOf(beta.id, alpha.id), folder.folder.map { it.id })
        TestLauncher.find<FolderPreviewView>(activity.pager).single().performClick()
        TestLauncher.idle()
        val labels = TestLauncher.find<AppTileView>(activity.folderOverlay!!).map { it.labelView.text.toString() }
        assertEquals(setOf("Alpha", "Beta"), labels.toSet())
    }

    @Test
    fun moveFromTheItemMenuLandsAlthoughTheMenuWindowKeepsTheLocalState() {
        val activity = start(alpha)
        activity.editMode = true
        click(activity.pager, "Alpha")
        // Touching down on the menu's "Verschieben" entry starts the move. The drop below carries
        // no local state, as when the menu's own window holds it, and the item must still land.
        TestLauncher.touch(TestLauncher.clickable(dialogRoot(), "Verschieben"), MotionEvent.ACTION_DOWN, 5f, 5f)
        val (x, y) = activity.metrics().cellCenterPx(2, 3)
        drop(activity, null, activity.pager, x, y)
        val saved = TestLauncher.savedLayout().pages[0].items.single()
        assertEquals(2 to 3, saved.cellX to saved.cellY)
    }

    /**
     * A folder holding alpha and beta; the two tests below open it and long-press one of its apps.
     */
    private val folder = HomeItem(kind = ItemKind.FOLDER, xDp = 4f, yDp = 4f, wDp = 60f, hDp = 80f).apply { this.folder += listOf(alpha, beta) }

    /** Opens [folder] on the home screen and long-presses its app [label]: the app's menu shows and the drag starts. */
    private fun longPressInFolder(activity: LauncherActivity, label: String) {
        TestLauncher.find<FolderPreviewView>(activity.pager).single().performClick()
        TestLauncher.idle()
        TestLauncher.find<AppTileView>(activity.folderOverlay!!).first { it.labelView.text == label }.performLongClick()
        // The long press shows the app's menu dialog and leaves its drag in HomeDrag.active.
        assertTrue(ShadowDialog.getLatestDialog().isShowing)
    }

    @Test
    fun appDraggedOutOfAnOpenFolderLandsOnThePageAndLeavesTheFolder() {
        val activity = start(folder)
        longPressInFolder(activity, "Beta")
        val (x, y) = activity.metrics().cellCenterPx(3, 5)
        // The payload HomeDrag recorded for the long press is sent as the drag's local state.
        drop(activity, HomeDrag.active, activity.pager, x, y)
        // A drag that really moves closes the app menu.
        assertFalse(ShadowDialog.getLatestDialog().isShowing)
        val items = TestLauncher.savedLayout().pages[0].items
        // Beta leaves the folder, which keeps only alpha, and takes the cell under the drop.
        assertEquals(listOf(alpha.id), items.single { it.kind == ItemKind.FOLDER }.folder.map { it.id })
        assertEquals(3 to 5, items.single { it.id == beta.id }.let { it.cellX to it.cellY })
    }

    @Test
    fun appMenuInAFolderStaysWhenTheDragEndsUnmovedAndRemovesTheApp() {
        val activity = start(folder)
        longPressInFolder(activity, "Beta")
        val payload = HomeDrag.active
        assertEquals(beta.id, payload?.itemId)
        // The finger lifts where it went down: the drag ends unmoved and the menu stays.
        for (action in listOf(DragEvent.ACTION_DRAG_STARTED, DragEvent.ACTION_DRAG_ENDED)) {
            // Only started and ended are sent, both at the origin, with no location or drop event,
            // so the drag counts as unmoved.
            activity.root.dispatchDragEvent(DragEvent.obtain(action, 0f, 0f, 0f, 0f, 0, payload, null, null, null, null, false))
        }
        click(dialogRoot(), "Aus Ordner entfernen")
        // The removal shows in both the saved and the live layout.
        assertEquals(listOf(alpha.id), TestLauncher.savedLayout().pages[0].items.single().folder.map { it.id })
        assertEquals(listOf(alpha.id), activity.layout.pages[0].items.single().folder.map { it.id })
    }
}
