package de.selvotix.launcher.ui

import android.content.Context
import android.view.View
import de.selvotix.launcher.core.Prefs
import de.selvotix.launcher.data.AppRepository
import de.selvotix.launcher.data.IconLoader

/** SKELETON - replaced by the full pie. */
class PieMenuView(
    context: Context,
    private val prefs: Prefs,
    private val apps: AppRepository,
    private val icons: IconLoader,
    private val edge: Int,
    private val centerY: Float,
    private val onLaunch: (String) -> Unit,
) : View(context) {
    fun updateTouch(x: Float, y: Float) {}
    fun release(x: Float, y: Float) {}
    fun cancel() {}
}
