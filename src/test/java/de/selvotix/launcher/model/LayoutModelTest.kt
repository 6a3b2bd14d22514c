/*
 * Checks LayoutModel's dock bookkeeping and its JSON form. ensureDockPages, setDockSlotsPerPage
 * and insertDrawerCentered rewrite dockSlot numbers, which count across pages as page times
 * slotsPerPage plus the index on the page. Page 1 of six slots starts at 6. The slots helper turns
 * the result into a map from item id to slot. The JSON tests check that toJson and fromJson
 * round-trip pages, the dock, nested folders and stacks, and that missing or blank fields get
 * defaults.
 */
package de.selvotix.launcher.model

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LayoutModelTest {
    private fun item(id: String, slot: Int) = HomeItem(id = id, packageName = "com.$id", dockSlot = slot)
    private fun slots(layout: LayoutModel) = layout.dock.associate { it.id to it.dockSlot }

    @Test
    fun ensureDockPagesSettlesDuplicateAndOutOfRangeSlots() {
        val layout = LayoutModel(
            dock = mutableListOf(item("b", 3), item("e", 0), item("a", 3), item("d", -1), item("c", 20)),
            dockPages = mutableListOf(mutableListOf(item("x", 0))),
            currentDockPage = 5, slotsPerPage = 15,
        )
        // With 15 slots per page asked for, the result holds 9. e keeps 0 and a keeps 3, b, c and
        // d take 1, 2 and 4, and page 5 becomes 1.
        layout.ensureDockPages()
        // The lower id keeps a shared slot; the others fill the lowest free slots in id order.
        assertEquals(mapOf("a" to 3, "b" to 1, "c" to 2, "d" to 4, "e" to 0), slots(layout))
        assertEquals(listOf(9, 1, 0), listOf(layout.slotsPerPage, layout.currentDockPage, layout.dockPages.size))
        // A full dock leaves the last item without a slot.
        val full = LayoutModel(dock = mutableListOf(item("a", 0), item("b", 0), item("c", 0)), slotsPerPage = 1)
        // With one slot per page only slots 0 and 1 are filled, and c is left at -1.
        full.ensureDockPages()
        assertEquals(mapOf("a" to 0, "b" to 1, "c" to -1), slots(full))
    }

    @Test
    fun fewerSlotsPerPageKeepPageAndIndexWherePossible() {
        val layout = LayoutModel(dock = listOf(0, 4, 5, 6, 10, 11).map { item("s$it", it) }.toMutableList())
        // The old pages have six slots, so s4 and s5 sit at indices 4 and 5 of page 0. The new
        // limit of four moves s4 to index 3, s5 to the free index 1, and s10 and s11 to 7 and 5.
        layout.setDockSlotsPerPage(4)
        // Index 4 and 5 both prefer index 3; the later one takes the first free index of its page.
        assertEquals(mapOf("s0" to 0, "s4" to 3, "s5" to 1, "s6" to 4, "s10" to 7, "s11" to 5), slots(layout))
        assertEquals(4, layout.slotsPerPage)
    }

    @Test
    fun drawerGoesToTheCentreAndItemsMoveTowardTheFreeSlot() {
        val left = LayoutModel(dock = (1..5).map { item("s$it", it) }.toMutableList())
        // Page 0's centre slot is 3. s3 moves left into the free slot 2 because s1 and s2 shift
        // down toward slot 0.
        assertEquals(3, left.insertDrawerCentered(0)?.dockSlot)
        assertEquals(mapOf("s1" to 0, "s2" to 1, "s3" to 2, "s4" to 4, "s5" to 5), slots(left).filterKeys { it != left.dock.last().id })
        // On this layout the next call, for page 1, returns null.
        assertNull(left.insertDrawerCentered(1))
        // On page 1 the slots count from 6; the item on the centre moves right.
        val right = LayoutModel(dock = (6..8).map { item("s$it", it) }.toMutableList())
        val drawer = right.insertDrawerCentered(1)!!
        assertTrue(InternalItems.isDrawer(drawer))
        // Page 1 holds 6 to 11. The drawer takes 8, index 2, and s8 moves right to 9.
        assertEquals(mapOf("s6" to 6, "s7" to 7, "s8" to 9, drawer.id to 8), slots(right))
        val full = LayoutModel(dock = (0..5).map { item("s$it", it) }.toMutableList())
        // A page with every slot taken gives null.
        assertNull(full.insertDrawerCentered(0))
    }

    @Test
    fun jsonRoundTripKeepsPagesAndDockAndDropsDockPages() {
        val layout = LayoutModel(
            pages = mutableListOf(PageModel("p1", mutableListOf(HomeItem(id = "i", kind = ItemKind.CLOCK, spanX = 4))), PageModel("p2")),
            dock = mutableListOf(item("a", 2)),
            dockPages = mutableListOf(mutableListOf(item("old", 0))),
            currentPage = 1, currentDockPage = 1, slotsPerPage = 4,
        )
        // Parsing the text of the JSON tests the same path a saved file would take.
        val back = LayoutModel.fromJson(JSONObject(layout.toJson().toString()))
        // dockPages is not written to JSON, so only a copy without it compares equal.
        assertEquals(layout.copy(dockPages = mutableListOf()), back)
        // An older file: slot count under its legacy name, no pages.
        val legacy = LayoutModel.fromJson(JSONObject("""{"dockSlotsPerPage":12,"dockPages":[[{"id":"z"}]]}"""))
        // The legacy slot count of 12 is held at 9, a file with no pages still gets one page, and
        // the old dockPages are dropped.
        assertEquals(listOf(9, 1, 0), listOf(legacy.slotsPerPage, legacy.pages.size, legacy.dockPages.size))
    }

    @Test
    fun missingFieldsTakeTheDefaultsAndBlankIdsAFreshOne() {
        // The id is blank, the kind is unknown, the label is only spaces, and the stack holds one
        // object and one plain number.
        val o = JSONObject("""{"id":" ","kind":"GADGET","customLabel":"  ","stack":[{"kind":"PIE"}, 3]}""")
        val item = HomeItem.fromJson(o)
        val other = HomeItem.fromJson(o)
        assertTrue(item.id.isNotBlank())
        // Each parse generates its own id, so two reads of the same object differ.
        assertNotEquals(item.id, other.id)
        // Every field except the id equals the default. The number in the stack is skipped, and
        // the entry of kind PIE becomes a default StackEntry.
        assertEquals(HomeItem(id = item.id, stack = mutableListOf(StackEntry())), item)
        // A blank page id gets a generated one, and an item that is not an object is skipped.
        val page = PageModel.fromJson(JSONObject("""{"id":"","items":[{"id":"a"},"kaputt"]}"""))
        assertTrue(page.id.isNotBlank())
        assertEquals(listOf("a"), page.items.map { it.id })
        assertEquals(0, PageModel.fromJson(JSONObject("{}")).items.size)
    }

    @Test
    fun nestedFoldersAndStacksRoundTrip() {
        // A folder inside a folder, with a float position on the inner app, checks that nesting
        // and decimal values survive.
        val inner = HomeItem(id = "inner", kind = ItemKind.FOLDER, folderName = "Innen",
            folder = mutableListOf(HomeItem.app("com.a", "com.a.Main", "A").apply { id = "a"; xDp = 1.5f }))
        val stack = HomeItem(id = "s", kind = ItemKind.STACK, widgetId = 7, fillWidget = true, stack = mutableListOf(
            StackEntry(StackKind.WIDGET, widgetId = 4, label = "W"), StackEntry(StackKind.CLOCK)))
        val outer = HomeItem(id = "outer", kind = ItemKind.FOLDER, folder = mutableListOf(inner, stack), dockSlot = 2)
        val page = PageModel("p", mutableListOf(outer))
        assertEquals(page, PageModel.fromJson(JSONObject(page.toJson().toString())))
    }
}
