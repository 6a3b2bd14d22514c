/*
 * Checks IconPackManager against packages installed into Robolectric's shadow package manager,
 * each backed by a real APK file in the cache directory. installPack zips a plain asset appfilter,
 * installResPack compiles one into res/xml with the aapt tool, and install registers the package
 * and a Theme activity that answers the given intent actions. The tests check which packages count
 * as icon packs, the order they are listed in, and the order in which appfilter entries are
 * matched for a component.
 */
package de.selvotix.launcher.data

import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.graphics.drawable.ColorDrawable
import de.selvotix.launcher.TestLauncher
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class IconPackManagerTest {
    private val app = TestLauncher.app
    private val pm = shadowOf(app.packageManager)

    /** Installs [pkg] from an APK holding only assets/appfilter.xml, answering the theme [actions]. */
    private fun installPack(pkg: String, label: String, appfilter: String = "<resources/>", vararg actions: String) {
        // The APK is only a zip file. sourceDir points at it, so its assets can be opened.
        val apk = File(app.cacheDir, "$pkg.apk")
        ZipOutputStream(apk.outputStream()).use { zip ->
            zip.putNextEntry(ZipEntry("assets/appfilter.xml"))
            zip.write(appfilter.toByteArray())
        }
        install(pkg, label, apk, *actions)
    }

    /** Installs [pkg] from an APK that aapt builds with only res/xml/appfilter.xml, as many packs ship it. */
    private fun installResPack(pkg: String, appfilter: String) {
        // aapt needs a manifest and a res folder, and the XML must sit under res/xml to be
        // compiled.
        val dir = File(app.cacheDir, pkg).apply { File(this, "res/xml").mkdirs() }
        File(dir, "AndroidManifest.xml").writeText("""<manifest package="$pkg"/>""")
        File(dir, "res/xml/appfilter.xml").writeText(appfilter)
        val apk = File(dir, "pack.apk")
        // aapt compiles against a framework-res.apk at a fixed path on the host. The test
        // therefore needs aapt on the PATH and that file present, and it fails on any non-zero
        // exit code.
        val aapt = ProcessBuilder("aapt", "package", "-f", "-M", "$dir/AndroidManifest.xml", "-S", "$dir/res",
            "-I", "/usr/share/android-framework-res/framework-res.apk", "-F", apk.path).inheritIO().start()
        assertEquals(0, aapt.waitFor())
        install(pkg, pkg, apk)
    }

    private fun install(pkg: String, label: String, apk: File, vararg actions: String) {
        pm.installPackage(PackageInfo().apply {
            packageName = pkg
            applicationInfo = ApplicationInfo().apply {
                // Both source directories point at the built APK, and nonLocalizedLabel gives the
                // label the packs are sorted by.
                packageName = pkg; nonLocalizedLabel = label; sourceDir = apk.path; publicSourceDir = apk.path
            }
        })
        val component = ComponentName(pkg, "$pkg.Theme")
        // The activity must exist before intent filters can be attached to it.
        pm.addActivityIfNotPresent(component)
        // Each filter carries CATEGORY_DEFAULT, which an implicit intent needs in order to resolve
        // to an activity.
        actions.forEach { pm.addIntentFilterForActivity(component, IntentFilter(it).apply { addCategory(Intent.CATEGORY_DEFAULT) }) }
    }

    @Test
    fun installedPacksComeFromTheThemeActionsOncePerPackageByLabel() {
        // zeta answers two actions but must appear only once, and com.plain answers no action and
        // is left out.
        installPack("com.zeta", "zeta", actions = arrayOf("org.adw.launcher.THEMES", "com.novalauncher.THEME"))
        installPack("com.alpha", "Alpha", actions = arrayOf("com.anddoes.launcher.THEME"))
        installPack("com.plain", "Plain")
        assertEquals(listOf("com.alpha", "com.zeta"), IconPackManager(app).installedPacks().map { it.packageName })
    }

    @Test
    fun appfilterIsLookedUpByComponentThenShortFormThenPackage() {
        // The drawables are the framework's plain colours, so each answer shows which entry was used.
        installPack("com.pack", "Pack", """
            <resources>
              <item component="ComponentInfo{com.a/com.a.ui.Main}" drawable="android:drawable/screen_background_dark"/>
              <item component="ComponentInfo{com.a/.Main}" drawable="android:drawable/screen_background_light"/>
              <item component="com.c/com.c.Only" drawable="android:drawable/screen_background_dark_transparent"/>
              <item component="com.d/com.d.Main" drawable="gibtsnicht"/>
            </resources>""")
        val packs = IconPackManager(app)
        // Returns null when no icon is found or the drawable is not a ColorDrawable.
        fun color(pkg: String, cls: String) = (packs.getIcon("com.pack", ComponentName(pkg, cls)) as ColorDrawable?)?.color
        // An exact ComponentInfo match wins over the short form listed below it.
        assertEquals(0xff000000.toInt(), color("com.a", "com.a.ui.Main"))
        // Another class in com.a has no exact entry and is answered by the .Main entry.
        assertEquals(0xffffffff.toInt(), color("com.a", "com.a.other.Main"))
        // A class with no entry of its own falls back to an entry for its package, here one
        // written without the ComponentInfo wrapper.
        assertEquals(0x80000000.toInt(), color("com.c", "com.c.Else"))
        // com.b has no entry at all, so there is no icon.
        assertNull(color("com.b", "com.b.Main"))
        // An entry that names a drawable the pack does not have also gives null.
        assertNull(color("com.d", "com.d.Main"))
        // A pack that is not installed gives null rather than an exception.
        assertNull(IconPackManager(app).getIcon("com.fehlt", ComponentName("com.a", "com.a.ui.Main")))
    }

    @Test
    fun appfilterInResXmlIsRead() {
        installResPack("com.respack", """<resources><item component="ComponentInfo{com.a/com.a.Main}" drawable="android:drawable/screen_background_dark"/></resources>""")
        // The same lookup works when the appfilter exists only as a compiled resource and not as
        // an asset.
        val icon = IconPackManager(app).getIcon("com.respack", ComponentName("com.a", "com.a.Main")) as ColorDrawable?
        assertEquals(0xff000000.toInt(), icon?.color)
    }
}
