package de.selvotix.launcher

import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.robolectric.RuntimeEnvironment
import de.selvotix.launcher.model.LayoutModel
import de.selvotix.launcher.ui.LauncherActivity
import java.io.File
import java.time.Duration
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog

/** Shared by the tests: installs apps the way Robolectric's package manager knows them and starts the launcher. */
object TestLauncher {
    val app: SelvotixApp get() = RuntimeEnvironment.getApplication() as SelvotixApp

    /** Installs a launchable app; [installedAt] is its first install time. */
    fun installApp(pkg: String, label: String, activity: String = "$pkg.Main", installedAt: Long = 1L): ComponentName {
        val pm = shadowOf(app.packageManager)
        pm.installPackage(PackageInfo().apply {
            packageName = pkg
            firstInstallTime = installedAt
            applicationInfo = ApplicationInfo().apply { packageName = pkg; nonLocalizedLabel = label; enabled = true }
        })
        val component = ComponentName(pkg, activity)
        pm.addActivityIfNotPresent(component)
        pm.addIntentFilterForActivity(component, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
        return component
    }

    /** Starts the launcher as Android would and runs the main looper until the home screen shows. */
    fun start(): ActivityController<LauncherActivity> {
        val controller = Robolectric.buildActivity(LauncherActivity::class.java).setup()
        // The apps load on a background thread; the pages appear once they are back.
        val until = System.currentTimeMillis() + 10_000
        while (controller.get().pager.childCount == 0 && System.currentTimeMillis() < until) idle()
        idle()
        return controller
    }

    /** Runs the main looper until the app loader's background work has come back. */
    fun idle() {
        repeat(40) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
    }

    fun views(root: View): List<View> =
        listOf(root) + ((root as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { views(g.getChildAt(it)) } } ?: emptyList())

    inline fun <reified T : View> find(root: View): List<T> = views(root).filterIsInstance<T>()

    /** Stores [layout] as the saved home screen, which the next start loads. */
    fun saveLayout(layout: LayoutModel) = File(app.filesDir, "home_layout.json").writeText(layout.toJson().toString())

    fun savedLayout(): LayoutModel = LayoutModel.fromJson(JSONObject(File(app.filesDir, "home_layout.json").readText()))

    /** Sends one touch event to [view] at its local [x], [y]; raw coordinates equal local ones. */
    fun touch(view: View, action: Int, x: Float, y: Float, downTime: Long = SystemClock.uptimeMillis()) {
        val event = MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, x, y, 0)
        view.dispatchTouchEvent(event)
        event.recycle()
    }

    /** The window of the dialog shown last, such as a Dialogs sheet. */
    fun dialogRoot(): View = ShadowDialog.getLatestDialog().window!!.decorView

    /** The clickable view that holds the text [text], e.g. a sheet row or a button. */
    fun clickable(root: View, text: String): View {
        var view: View = views(root).filterIsInstance<TextView>().first { it.text.toString() == text }
        while (!view.isClickable) view = view.parent as View
        return view
    }

    fun click(root: View, text: String) {
        clickable(root, text).performClick()
        idle()
    }

    /** A press on the home screen's empty bottom edge, held past the pager's long-press delay, then lifted. */
    fun longPressHome(activity: LauncherActivity) {
        val (x, y) = activity.pager.width / 2f to activity.pager.height - 20f
        val down = SystemClock.uptimeMillis()
        touch(activity.pager, MotionEvent.ACTION_DOWN, x, y, down)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600))
        touch(activity.pager, MotionEvent.ACTION_UP, x, y, down)
    }
}
