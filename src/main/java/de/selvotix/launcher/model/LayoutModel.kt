/*
 * Holds a launcher home layout made of pages plus a single dock whose items each carry a dockSlot
 * index spanning DOCK_PAGE_COUNT pages of slotsPerPage slots. ensureDockPages clamps the settings
 * and gives every dock item a distinct slot. setDockSlotsPerPage remaps the slots to a new
 * per-page count, then normalizes. insertDrawerCentered and removeDrawer add or drop the drawer
 * item. toJson and fromJson persist the model, and fromJson ends with ensureDockPages so loaded
 * slots are consistent.
 */
package de.selvotix.launcher.model

import org.json.JSONArray
import org.json.JSONObject
import kotlin.math.abs

data class LayoutModel(
    val pages: MutableList<PageModel> = mutableListOf(),

    // Single dock: up to DOCK_PAGE_COUNT (=2) dock pages × slotsPerPage each.
    val dock: MutableList<HomeItem> = mutableListOf(),

    // Kept for persistence only; cleared by ensureDockPages.
    val dockPages: MutableList<MutableList<HomeItem>> = mutableListOf(),

    var currentPage: Int = 0,
    var currentDockPage: Int = 0,
    var slotsPerPage: Int = DOCK_SLOTS_PER_PAGE,
) {
    /**
     * Items are visited by valid slot, then id, so the lowest id keeps a contested slot while
     * duplicates and out-of-range slots move to the first free slot. For example, with capacity 12
     * and slots 3, 3 and 20, the first item keeps 3, the second gets 0 and the third gets 1. If
     * every slot is taken, indexOfFirst returns -1 and the item is left with dockSlot -1.
     */
    fun ensureDockPages() {
        dockPages.clear()
        slotsPerPage = slotsPerPage.coerceIn(DOCK_SLOTS_PER_PAGE_MIN, DOCK_SLOTS_PER_PAGE_MAX)
        currentDockPage = currentDockPage.coerceIn(0, DOCK_PAGE_COUNT - 1)

        val occupied = BooleanArray(dockCapacity)
        dock.sortedWith(
            compareBy<HomeItem> { item ->
                if (item.dockSlot in 0 until dockCapacity) item.dockSlot else Int.MAX_VALUE
            }.thenBy { it.id },
        ).forEach { item ->
            var slot = item.dockSlot
            if (slot !in 0 until dockCapacity || occupied[slot]) {
                slot = occupied.indexOfFirst { !it }
            }
            item.dockSlot = slot
            if (slot >= 0) occupied[slot] = true
        }
    }

    val dockPageCount: Int
        get() = DOCK_PAGE_COUNT

    /**
     * slotsPerPage is a public var, so it is clamped again here; 6 slots per page gives a capacity
     * of 12.
     */
    val dockCapacity: Int
        get() = slotsPerPage.coerceIn(DOCK_SLOTS_PER_PAGE_MIN, DOCK_SLOTS_PER_PAGE_MAX) * DOCK_PAGE_COUNT

    /**
     * The index is ignored; the whole dock is returned.
     */
    fun dockPageAt(index: Int): List<HomeItem> = dock

    val dockPageLists: List<List<HomeItem>>
        get() = listOf(dock)

    fun allDockItems(): List<HomeItem> = dock

    fun setDockSlotsPerPage(value: Int) {
        val newSlots = value.coerceIn(DOCK_SLOTS_PER_PAGE_MIN, DOCK_SLOTS_PER_PAGE_MAX)
        // Even an unchanged count still runs normalization.
        if (newSlots == slotsPerPage) {
            ensureDockPages()
            return
        }
        val oldSlots = slotsPerPage.coerceIn(DOCK_SLOTS_PER_PAGE_MIN, DOCK_SLOTS_PER_PAGE_MAX)
        val newCapacity = newSlots * DOCK_PAGE_COUNT
        val occupied = BooleanArray(newCapacity)
        // Sorting uses the old capacity, so valid old slots claim their remapped positions before
        // stray items take whatever is left.
        dock.sortedWith(
            compareBy<HomeItem> { item ->
                if (item.dockSlot in 0 until (oldSlots * DOCK_PAGE_COUNT)) item.dockSlot else Int.MAX_VALUE
            }.thenBy { it.id },
        ).forEach { item ->
            val next = remapSlot(item.dockSlot, oldSlots, newSlots, occupied)
            item.dockSlot = next
            if (next >= 0) occupied[next] = true
        }
        slotsPerPage = newSlots
        ensureDockPages()
    }

    /**
     * Keeps the item's page and its position within the page, clamped to the new last slot. It
     * searches forward, then backward on the same page, and finally the first free slot anywhere,
     * returning -1 when the dock is full. For example, going from 6 to 4 slots, old slot 11 (page
     * 1, index 5) prefers 1*4+3 = 7, then tries 4, 5 and 6.
     */
    private fun remapSlot(oldSlot: Int, oldSlots: Int, newSlots: Int, occupied: BooleanArray): Int {
        val newCapacity = newSlots * DOCK_PAGE_COUNT
        if (oldSlot !in 0 until oldSlots * DOCK_PAGE_COUNT) return occupied.indexOfFirst { !it }
        val page = oldSlot / oldSlots
        val index = oldSlot % oldSlots
        val preferred = index.coerceAtMost(newSlots - 1)
        for (candidate in preferred until newSlots) {
            val slot = page * newSlots + candidate
            if (slot < newCapacity && !occupied[slot]) return slot
        }
        for (candidate in 0 until preferred) {
            val slot = page * newSlots + candidate
            if (slot < newCapacity && !occupied[slot]) return slot
        }
        return occupied.indexOfFirst { !it }
    }

    // Places the drawer near the middle of the page, shifting items toward the nearest free slot.
    fun insertDrawerCentered(page: Int, slots: Int = slotsPerPage): HomeItem? {
        if (dock.any { InternalItems.isDrawer(it) }) return null
        val clampedSlots = slots.coerceIn(DOCK_SLOTS_PER_PAGE_MIN, DOCK_SLOTS_PER_PAGE_MAX)
        val safePage = page.coerceIn(0, DOCK_PAGE_COUNT - 1)
        val start = safePage * clampedSlots
        val occupied = BooleanArray(clampedSlots)
        // occupied is relative to the page, so items on the other page fall outside its indices
        // and are ignored.
        dock.forEach { item -> (item.dockSlot - start).takeIf { it in occupied.indices }?.let { occupied[it] = true } }
        if (occupied.all { it }) return null
        val occupiedCount = occupied.count { it }
        // With 6 slots and 3 occupied, center is (3+1)/2 = 2.
        val center = ((occupiedCount + 1) / 2).coerceAtMost(clampedSlots - 1)
        val target = if (!occupied[center]) {
            center
        } else {
            (0 until clampedSlots).filter { !occupied[it] }.minByOrNull { abs(it - center) } ?: return null
        }
        // Items between the free target and center shift one step toward the target, which frees
        // center. For example, with target 0 and center 2, slot 1 moves to 0 and slot 2 moves to
        // 1. When target equals center, the downward loop is empty.
        if (target < center) {
            for (i in (target + 1)..center) {
                dock.firstOrNull { it.dockSlot == start + i }?.dockSlot = start + i - 1
            }
        } else {
            for (i in (target - 1) downTo center) {
                dock.firstOrNull { it.dockSlot == start + i }?.dockSlot = start + i + 1
            }
        }
        val drawer = InternalItems.drawerItem().also { it.dockSlot = start + center }
        dock.add(drawer)
        return drawer
    }

    fun removeDrawer() {
        dock.removeAll { InternalItems.isDrawer(it) }
    }

    fun toJson(): JSONObject = JSONObject().apply {
        // The version written here is never checked by fromJson.
        put("version", 4)
        put("currentPage", currentPage)
        put("currentDockPage", currentDockPage)
        put("slotsPerPage", slotsPerPage)
        put("pages", JSONArray().apply { pages.forEach { put(it.toJson()) } })
        put("dock", JSONArray().apply { dock.forEach { put(it.toJson()) } })
        put(
            "dockPages",
            JSONArray().apply {
                dockPages.forEach { page ->
                    put(JSONArray().apply { page.forEach { put(it.toJson()) } })
                }
            },
        )
    }

    companion object {
        const val DOCK_PAGE_COUNT = 2
        const val DOCK_SLOTS_PER_PAGE_MIN = 1
        const val DOCK_SLOTS_PER_PAGE_MAX = 9
        const val DOCK_SLOTS_PER_PAGE = 6
        const val DOCK_MAX_SLOTS = DOCK_SLOTS_PER_PAGE_MAX * DOCK_PAGE_COUNT

        fun fromJson(o: JSONObject): LayoutModel {
            // Falls back to the key "dockSlotsPerPage" and then to 6, and the result is clamped to
            // 1..9.
            val slots = o.optInt("slotsPerPage", o.optInt("dockSlotsPerPage", DOCK_SLOTS_PER_PAGE))
                .coerceIn(DOCK_SLOTS_PER_PAGE_MIN, DOCK_SLOTS_PER_PAGE_MAX)
            val layout = LayoutModel(
                currentPage = o.optInt("currentPage", 0),
                currentDockPage = o.optInt("currentDockPage", 0),
                slotsPerPage = slots,
            )
            o.optJSONArray("pages")?.let { arr ->
                for (i in 0 until arr.length()) {
                    // Entries that are not objects are skipped.
                    arr.optJSONObject(i)?.let { layout.pages.add(PageModel.fromJson(it)) }
                }
            }
            o.optJSONArray("dock")?.let { arr ->
                for (i in 0 until arr.length()) {
                    arr.optJSONObject(i)?.let { layout.dock.add(HomeItem.fromJson(it)) }
                }
            }
            // dockPages read here are cleared again by ensureDockPages at the end of loading.
            o.optJSONArray("dockPages")?.let { pagesArray ->
                for (p in 0 until pagesArray.length()) {
                    val page = mutableListOf<HomeItem>()
                    pagesArray.optJSONArray(p)?.let { arr ->
                        for (i in 0 until arr.length()) {
                            arr.optJSONObject(i)?.let { page.add(HomeItem.fromJson(it)) }
                        }
                    }
                    layout.dockPages.add(page)
                }
            }
            // Guarantees that at least one page exists.
            if (layout.pages.isEmpty()) layout.pages.add(PageModel())
            layout.ensureDockPages()
            return layout
        }
    }
}
