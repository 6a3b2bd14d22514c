/*
 * Tests the edge pie menu. A swipe in from the right edge of the PieEdgeOverlay opens the menu,
 * and lifting the finger over a slot launches the app stored for that slot. Slot keys are saved as
 * package/class strings before start, in slot order.
 */
package de.selvotix.launcher.ui

import android.view.MotionEvent
import de.selvotix.launcher.TestLauncher
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class PieMenuTest {
    @Test
    fun swipeFromTheRightEdgeAndReleaseOnTheFirstSlotLaunchesItsApp() {
        val a = TestLauncher.installApp("com.example.alpha", "Alpha")
        val b = TestLauncher.installApp("com.example.beta", "Beta")
        val prefs = TestLauncher.app.prefs
        prefs.savePieSlotKeys(listOf("${a.packageName}/${a.className}", "${b.packageName}/${b.className}"))
        val activity = TestLauncher.start().get()
        val decor = activity.window.decorView
        val overlay = TestLauncher.find<PieEdgeOverlay>(decor).single()
        val density = activity.resources.displayMetrics.density
        val w = overlay.width.toFloat()
        val y = overlay.height / 2f
        fun send(action: Int, x: Float, y: Float) =
            MotionEvent.obtain(0L, 0L, action, x, y, 0).also { overlay.dispatchTouchEvent(it); it.recycle() }

        send(MotionEvent.ACTION_DOWN, w - 2f, y)
        // The first move pulls 60 dp in from the edge before the finger heads for the slot.
        send(MotionEvent.ACTION_MOVE, w - 60f * density, y)
        // First slot: middle of the inner ring (35%..100% of pieSizeDp), at 18 degrees below the top.
        val r = prefs.pieSizeDp * 0.675f * density
        // PI / 10 is 18 degrees.
        val angle = PI / 10
        // The slot is placed about the edge point at the touch height: left of it by sin(angle)·r
        // and above it by cos(angle)·r.
        val slotX = w - (sin(angle) * r).toFloat()
        val slotY = y - (cos(angle) * r).toFloat()
        send(MotionEvent.ACTION_MOVE, slotX, slotY)
        send(MotionEvent.ACTION_UP, slotX, slotY)

        assertEquals(a, shadowOf(activity).nextStartedActivity?.component)
        // Releasing the finger also removes the menu view.
        assertTrue(TestLauncher.find<PieMenuView>(decor).isEmpty())
    }
}
