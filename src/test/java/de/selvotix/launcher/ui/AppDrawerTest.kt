/*
 * Checks the app drawer of LauncherActivity under Robolectric, with apps installed through
 * TestLauncher. start installs three apps with mixed-case labels and launches the activity. shown
 * lays the window out at 1080 by 2400 pixels so the RecyclerView has children, then reads the tile
 * labels or header texts in adapter order. The tests cover opening from the dock, search, swipe to
 * close, a stable row height after a settings change, the alphabet rail, and hidden,
 * custom-ordered and new apps.
 */
package de.selvotix.launcher.ui

import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import de.selvotix.launcher.TestLauncher
import de.selvotix.launcher.ui.home.AppTileView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
class AppDrawerTest {

    private fun start(): LauncherActivity {
        TestLauncher.installApp("com.zeta", "Zeta")
        TestLauncher.installApp("com.alpha", "alpha")
        TestLauncher.installApp("com.mitte", "Mitte")
        return TestLauncher.start().get()
    }

    /** What the drawer's grid shows, in order: tile labels and header texts. */
    private fun shown(activity: LauncherActivity): List<String> {
        TestLauncher.idle()
        val decor = activity.window.decorView
        // A RecyclerView creates its visible children only after measure and layout, so the decor
        // view is sized with exact specs here.
        decor.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(2400, View.MeasureSpec.EXACTLY))
        decor.layout(0, 0, 1080, 2400)
        val recycler = TestLauncher.find<RecyclerView>(activity.drawer).single()
        // The children are sorted by adapter position, because the order of child views need not
        // follow the adapter.
        return (0 until recycler.childCount).map { recycler.getChildAt(it) }
            .sortedBy { recycler.getChildAdapterPosition(it) }
            .map { (it as? AppTileView)?.labelView?.text?.toString() ?: (it as TextView).text.toString() }
    }

    @Test
    fun dockButtonOpensDrawerInLabelOrderAndTapLaunches() {
        val activity = start()
        // Several views in the dock may carry this description, so only the clickable one is used
        // to open the drawer.
        TestLauncher.views(activity.dock).first { it.contentDescription == "Alle Apps" && it.isClickable }.performClick()
        assertTrue(activity.drawer.isOpen)
        // The order ignores case, so the lowercase "alpha" comes first, and the launcher itself is
        // listed too.
        assertEquals(listOf("alpha", "Mitte", "Selvotix Launcher", "Zeta"), shown(activity))

        TestLauncher.find<AppTileView>(activity.drawer).first { it.labelView.text == "Mitte" }.performClick()
        // A tap starts the tile's Main activity and closes the drawer.
        assertEquals("com.mitte.Main", shadowOf(activity).nextStartedActivity.component?.className)
        assertFalse(activity.drawer.isOpen)
    }

    @Test
    fun searchFiltersByLabelIgnoringCase() {
        val activity = start()
        activity.drawer.open(focusSearch = true)
        val search = TestLauncher.find<EditText>(activity.drawer).single()
        assertTrue(search.isFocused)
        // Uppercase "ALP" matches the lowercase label "alpha".
        search.setText("ALP")
        assertEquals(listOf("alpha"), shown(activity))
    }

    @Test
    fun swipeDownClosesDrawer() {
        val activity = start()
        activity.drawer.open()
        // shown lays the drawer out, so it has a size before the touch events arrive.
        shown(activity)
        val t = SystemClock.uptimeMillis()
        // A drag of 400 pixels straight down, with every event sharing the same time t.
        for ((action, y) in listOf(MotionEvent.ACTION_DOWN to 800f, MotionEvent.ACTION_MOVE to 1000f, MotionEvent.ACTION_UP to 1200f)) {
            activity.drawer.dispatchTouchEvent(MotionEvent.obtain(t, t, action, 500f, y, 0))
        }
        assertFalse(activity.drawer.isOpen)
    }

    @Test
    @Config(qualifiers = "w411dp-h891dp")
    fun rowsHaveTheirFinalHeightFromTheFirstOpen() {
        // Only one app is installed, and the Config line fixes the screen size for this test.
        TestLauncher.installApp("com.alpha", "alpha")
        val controller = TestLauncher.start()
        val drawer = controller.get().drawer
        fun rowHeight(): Int {
            drawer.open()
            TestLauncher.idle()
            return TestLauncher.find<AppTileView>(drawer).first().height
        }
        val first = rowHeight()
        drawer.close()
        // Any change of the settings makes the launcher hand the apps to the drawer again.
        controller.pause()
        TestLauncher.app.prefs.drawerNewApps = !TestLauncher.app.prefs.drawerNewApps
        controller.resume()
        // The row height after the apps are handed to the drawer again must equal the height from
        // the first open.
        assertEquals(rowHeight(), first)
    }

    @Test
    fun railPicksTheLetterDrawnNearestTheTouch() {
        val picked = mutableListOf<Char>()
        // The callback records each letter that the rail reports.
        val rail = AlphabetIndexView(TestLauncher.app) { picked += it }
        rail.measure(View.MeasureSpec.makeMeasureSpec(40, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(516, View.MeasureSpec.EXACTLY))
        rail.layout(0, 0, 40, 516)
        // The letters are drawn centred on 8 dp + i * step; M is the 13th.
        val pad = 8f * TestLauncher.app.resources.displayMetrics.density
        // 26 letters between the two paddings leave 25 gaps.
        val step = (516 - 2 * pad) / 25
        // The touch lies a third of a step above the centre of M, index 12, so it is nearer M than
        // L.
        TestLauncher.touch(rail, MotionEvent.ACTION_DOWN, 10f, pad + 12 * step - step / 3)
        assertEquals(listOf('M'), picked)
    }

    @Test
    fun hiddenAppsCustomOrderAndNewAppsSection() {
        // An install time of now places Neu in the new apps section.
        TestLauncher.installApp("com.neu", "Neu", installedAt = System.currentTimeMillis())
        TestLauncher.installApp("com.weg", "Weg")
        TestLauncher.app.prefs.apply {
            // Hidden once by key and once by bare package name, as a Nova import stores them.
            hiddenApps = setOf("com.weg/com.weg.Main", "com.alpha")
            drawerSort = "custom"
            // The custom order lists Zeta, then a package that is not installed, then Mitte.
            drawerOrder = "com.zeta/com.zeta.Main\ncom.gone/com.gone.Main\ncom.mitte/com.mitte.Main"
        }
        val activity = start()
        activity.drawer.open()
        // Neu appears in both sections. Apps that are not in the custom order follow Mitte, and
        // both hidden forms keep Weg and alpha out of the list.
        assertEquals(listOf("NEUE APPS", "Neu", "APPS", "Zeta", "Mitte", "Neu", "Selvotix Launcher"), shown(activity))
    }
}
