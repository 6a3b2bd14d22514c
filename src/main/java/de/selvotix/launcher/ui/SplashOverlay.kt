/*
 * Full-screen black cover with a centred logo that fades in on creation. dismiss fades the whole
 * overlay out, removes it if its parent is a FrameLayout, then calls onDone.
 */
package de.selvotix.launcher.ui

import android.content.Context
import android.graphics.Color
import android.view.Gravity
import android.widget.FrameLayout
import android.widget.ImageView
import de.selvotix.launcher.R

class SplashOverlay(context: Context) : FrameLayout(context) {
    private val logo = ImageView(context).apply {
        setImageResource(R.drawable.launcher_startup_logo)
        scaleType = ImageView.ScaleType.FIT_CENTER
        adjustViewBounds = true
        alpha = 0f
    }

    init {
        setBackgroundColor(Color.BLACK)
        // Clickable so touches don't fall through to views beneath while it shows.
        isClickable = true
        addView(
            logo,
            LayoutParams((resources.displayMetrics.widthPixels * 0.7f).toInt(), LayoutParams.WRAP_CONTENT).apply {
                gravity = Gravity.CENTER
            }
        )
        logo.animate().alpha(1f).setDuration(180).start()
    }

    fun dismiss(onDone: () -> Unit) {
        animate().alpha(0f).setDuration(260).withEndAction {
            (parent as? FrameLayout)?.removeView(this)
            onDone()
        }.start()
    }
}
