package de.selvotix.launcher

import de.selvotix.launcher.ui.LauncherActivity
import de.selvotix.launcher.ui.home.ClockWidgetView
import android.view.View
import android.view.ViewGroup
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import android.os.Looper

@RunWith(RobolectricTestRunner::class)
class SmokeTest {
    @Test fun starts() {
        val c = Robolectric.buildActivity(LauncherActivity::class.java).setup()
        repeat(20) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(50) }
        fun all(v: View): List<View> = listOf(v) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { all(g.getChildAt(it)) } } ?: emptyList())
        val views = all(c.get().window.decorView)
        println("views: " + views.groupingBy { it.javaClass.simpleName }.eachCount())
        assertTrue(views.any { it is ClockWidgetView })
    }
}
