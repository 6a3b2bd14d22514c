package de.selvotix.launcher

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * Starts the launcher in Robolectric, the host here: Robolectric creates SelvotixApp from the
 * manifest, the home activity is the one the manifest's MAIN/HOME filter resolves to. Saves what
 * the window shows as target/launcher-home.png. Run by the README's start command, not by `mvn test`.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class LauncherHost {
    @Test
    fun start() {
        val home = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME).setPackage(TestLauncher.app.packageName)
        val name = TestLauncher.app.packageManager.resolveActivity(home, 0)!!.activityInfo.name
        @Suppress("UNCHECKED_CAST")
        val activity = Robolectric.buildActivity(Class.forName(name) as Class<Activity>, home).setup().get()
        TestLauncher.idle()
        val window = activity.window.decorView
        val bitmap = Bitmap.createBitmap(window.width, window.height, Bitmap.Config.ARGB_8888)
        // No wallpaper in the host: a dark fill stands in for it behind the transparent window.
        Canvas(bitmap).apply { drawColor(Color.rgb(24, 38, 64)); window.draw(this) }
        val file = File("target/launcher-home.png").absoluteFile
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Home screen saved to $file")
    }
}
