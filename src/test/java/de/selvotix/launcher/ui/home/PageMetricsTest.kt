/*
 * Checks how PageMetrics snaps icon positions, widget sizes and stepped drags to its grid, and how
 * it moves an overlapping rectangle to a free cell.
 */
package de.selvotix.launcher.ui.home

import android.graphics.RectF
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PageMetricsTest {
    // 400 × 800 dp at density 2, 5 × 10 cells of 80 dp (160 px).
    private val m = PageMetrics(800, 1600, 2f, 5, 10)

    @Test
    fun iconPositionsSnapToHalfOrWholeCellsInsideThePage() {
        // With the subgrid, 57 and 61 go to the nearest multiple of 40, which is half a cell,
        // giving 40 and 80.
        assertEquals(40f to 80f, m.snapIconPosition(57f, 61f, 60f, 60f))
        assertEquals(80f to 80f, m.copy(subgrid = false).snapIconPosition(57f, 61f, 60f, 60f))
        // The 60-wide icon is pulled back so it ends at 400, and y -30 becomes 0.
        assertEquals(340f to 0f, m.snapIconPosition(390f, -30f, 60f, 60f))
    }

    @Test
    fun widgetSizesSnapToWholeCellsButAtLeastHalfACell() {
        // Width 64 rises to half a 160 px cell, and height 250 goes to two cells, 320.
        assertEquals(RectF(10f, 20f, 90f, 340f), m.snapWidgetSize(RectF(10f, 20f, 74f, 270f)))
        // Two cells wide from x 700 would leave the page, so it moves left.
        assertEquals(RectF(480f, 0f, 800f, 160f), m.snapWidgetSize(RectF(700f, 0f, 1000f, 150f)))
    }

    @Test
    fun pixelStepSnapsPositionOnlyWithTheStepClamped() {
        // The 100 × 50 size is kept, and step 40 is not applied as given.
        assertEquals(RectF(32f, 48f, 132f, 98f), m.snapPositionToPixelStep(RectF(30f, 50f, 130f, 100f), 40))
        assertEquals(RectF(30f, 50f, 130f, 100f), m.snapPositionToPixelStep(RectF(30.25f, 49.75f, 130.25f, 99.75f), 0))
        // x 790 moves back so the right edge is 800, and y -8 becomes 0.
        assertEquals(RectF(700f, 0f, 800f, 50f), m.snapPositionToPixelStep(RectF(790f, -8f, 890f, 42f), 5))
    }

    @Test
    fun nearestFreeMoveTakesTheClosestFreeCellWithinTheThreshold() {
        val base = RectF(160f, 160f, 320f, 320f)
        // The cell to the left only shares an edge with the base, so it counts as free.
        assertEquals(RectF(0f, 160f, 160f, 320f), m.nearestFreeMove(base, listOf(base), 200f))
        assertEquals(RectF(160f, 0f, 320f, 160f), m.nearestFreeMove(base, listOf(base, RectF(0f, 160f, 160f, 320f)), 200f))
        // With the default threshold, the same instance comes back unmoved.
        assertSame(base, m.nearestFreeMove(base, listOf(base)))
        assertEquals(base, m.nearestFreeMove(base, listOf(RectF(0f, 0f, 100f, 100f))))
    }
}
