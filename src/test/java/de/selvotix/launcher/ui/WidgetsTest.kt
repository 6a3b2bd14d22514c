/*
 * Covers the widgets the launcher hosts: an app widget bound from an installed provider, a stack
 * that switches entries on a swipe, and the clock widget's tap and time-zone behaviour. When the
 * test class is built, before any activity starts, a RecordingHost is written into SelvotixApp's
 * private widgetHost field through reflection. The launcher then works through this host, so every
 * widget id it deletes is recorded.
 */
package de.selvotix.launcher.ui

import android.appwidget.AppWidgetHost
import android.appwidget.AppWidgetHostView
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProviderInfo
import android.content.ComponentName
import android.content.Context
import android.content.pm.ActivityInfo
import android.content.pm.ApplicationInfo
import android.provider.AlarmClock
import android.os.Looper
import android.view.MotionEvent
import android.widget.TextView
import de.selvotix.launcher.SelvotixApp
import de.selvotix.launcher.TestLauncher
import de.selvotix.launcher.TestLauncher.click
import de.selvotix.launcher.TestLauncher.dialogRoot
import de.selvotix.launcher.model.HomeItem
import de.selvotix.launcher.model.ItemKind
import de.selvotix.launcher.model.LayoutModel
import de.selvotix.launcher.model.PageModel
import de.selvotix.launcher.model.StackEntry
import de.selvotix.launcher.ui.home.ClockWidgetView
import de.selvotix.launcher.ui.home.WidgetStackView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.text.SimpleDateFormat
import java.time.Duration
import java.util.Date
import java.util.Locale
import java.util.TimeZone

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class WidgetsTest {
    /** Records the ids the launcher gives back. */
    private class RecordingHost(context: Context) : AppWidgetHost(context, SelvotixApp.WIDGET_HOST_ID) {
        /**
         * Ids in the order deleteAppWidgetId was called; each call still goes on to the real host.
         */
        val deleted = mutableListOf<Int>()
        override fun deleteAppWidgetId(appWidgetId: Int) {
            deleted += appWidgetId
            super.deleteAppWidgetId(appWidgetId)
        }
    }

    private val app = TestLauncher.app
    /**
     * This initialiser runs for each test instance, so each test gets a new host with an empty
     * list.
     */
    private val host = RecordingHost(app).also { host ->
        SelvotixApp::class.java.getDeclaredField("widgetHost").apply { isAccessible = true }.set(app, host)
    }

    @Test
    fun addingAnInstalledProviderPlacesABoundWidgetAndRemovingItFreesTheId() {
        val weather = ComponentName("com.example.weather", "com.example.weather.Widget")
        shadowOf(AppWidgetManager.getInstance(app)).apply {
            // Binding is allowed, so the launcher can bind the widget without a permission prompt.
            setAllowedToBindAppWidgets(true)
            addInstalledProvider(AppWidgetProviderInfo().apply {
                provider = weather
                minWidth = 180
                minHeight = 110
                providerInfo = ActivityInfo().apply {
                    packageName = weather.packageName
                    name = weather.className
                    // The label the widget list shows, which the test clicks.
                    nonLocalizedLabel = "Wetter"
                    applicationInfo = ApplicationInfo().apply { packageName = weather.packageName }
                }
            })
        }
        val activity = TestLauncher.start().get()
        activity.showHomeMenu()
        click(dialogRoot(), "Widget hinzufügen")
        click(dialogRoot(), "Wetter")
        val widget = activity.layout.pages[0].items.single { it.kind == ItemKind.WIDGET }
        // The placed widget's id is bound to the chosen provider.
        assertEquals(weather, AppWidgetManager.getInstance(app).getAppWidgetInfo(widget.widgetId).provider)
        assertEquals(1, TestLauncher.find<AppWidgetHostView>(activity.pager).size)

        activity.editMode = true
        // Opens the widget's item menu directly, with edit mode on.
        activity.onItemMenu(widget, activity.pager)
        click(dialogRoot(), "Entfernen")
        // Removing the widget gives back exactly its id, once.
        assertEquals(listOf(widget.widgetId), host.deleted)
        assertTrue(activity.layout.pages[0].items.none { it.kind == ItemKind.WIDGET })
    }

    @Test
    fun stackWithTwoAppsSwitchesOnASwipe() {
        // A 300 by 160 dp stack with Alpha first, then Beta.
        val stack = HomeItem(kind = ItemKind.STACK, xDp = 0f, yDp = 200f, wDp = 300f, hDp = 160f).apply {
            this.stack += StackEntry(packageName = "com.example.alpha", activityName = "com.example.alpha.Main", label = "Alpha")
            this.stack += StackEntry(packageName = "com.example.beta", activityName = "com.example.beta.Main", label = "Beta")
        }
        TestLauncher.saveLayout(LayoutModel(pages = mutableListOf(PageModel(items = mutableListOf(stack)))))
        val activity = TestLauncher.start().get()
        val view = TestLauncher.find<WidgetStackView>(activity.pager).single()
        assertEquals("Alpha", view.currentEntry()?.label)
        val down = android.os.SystemClock.uptimeMillis()
        // One gesture moves left 190 units, from x 250 down to x 60, with 2 units of vertical
        // drift, and advances to the next entry.
        TestLauncher.touch(view, MotionEvent.ACTION_DOWN, 250f, 80f, down)
        TestLauncher.touch(view, MotionEvent.ACTION_MOVE, 150f, 82f, down)
        TestLauncher.touch(view, MotionEvent.ACTION_UP, 60f, 82f, down)
        assertEquals("Beta", view.currentEntry()?.label)
    }

    @Test
    fun tapOnTheClockOpensTheAlarms() {
        val activity = TestLauncher.start().get()
        TestLauncher.find<ClockWidgetView>(activity.pager).single().performClick()
        // Tapping the clock opens the alarms screen.
        assertEquals(AlarmClock.ACTION_SHOW_ALARMS, shadowOf(activity).nextStartedActivity.action)
    }

    @Test
    fun clockShowsTheTimeOfAZoneTheUserSwitchesTo() {
        // Saved so the finally block restores the default zone for later tests.
        val zone = TimeZone.getDefault()
        try {
            val activity = TestLauncher.start().get()
            val clock = TestLauncher.find<ClockWidgetView>(activity.pager).single()
            // Android sets the new default zone in the launcher's process when the user changes it.
            TimeZone.setDefault(TimeZone.getTimeZone(if (zone.getOffset(System.currentTimeMillis()) == 0) "GMT+05:30" else "GMT"))
            // Runs 15 seconds of main-looper time so the clock's scheduled updates can run.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15))
            // The clock's first TextView must show the current time as HH:mm, formatted in the new
            // default zone that SimpleDateFormat picks up.
            assertEquals(SimpleDateFormat("HH:mm", Locale.GERMAN).format(Date()), TestLauncher.find<TextView>(clock).first().text.toString())
        } finally {
            TimeZone.setDefault(zone)
        }
    }
}
