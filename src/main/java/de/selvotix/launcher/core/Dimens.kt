package de.selvotix.launcher.core

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import android.view.View
import android.widget.ImageView
import android.widget.Toast
import kotlin.math.roundToInt

/** dp in whole pixels, rounded: 1.5 dp at density 3 gives 5 px (4.5 rounded). */
fun dp(context: Context, value: Int): Int = dp(context, value.toFloat())
fun dp(context: Context, value: Float): Int = dpf(context, value).roundToInt()
fun dpf(context: Context, value: Int): Float = dpf(context, value.toFloat())
fun dpf(context: Context, value: Float): Float = value * context.resources.displayMetrics.density

// The receiver forms get their own JVM names; on the JVM they would clash with the forms above.
@JvmName("contextDp") fun Context.dp(value: Int): Int = dp(this, value)
@JvmName("contextDp") fun Context.dp(value: Float): Int = dp(this, value)
@JvmName("contextDpf") fun Context.dpf(value: Int): Float = dpf(this, value)
@JvmName("contextDpf") fun Context.dpf(value: Float): Float = dpf(this, value)
fun View.dp(value: Int): Int = dp(context, value)
fun View.dp(value: Float): Int = dp(context, value)
fun View.dpf(value: Int): Float = dpf(context, value)
fun View.dpf(value: Float): Float = dpf(context, value)

fun toast(context: Context, text: CharSequence) {
    Toast.makeText(context.applicationContext, text, Toast.LENGTH_SHORT).show()
}

@JvmName("contextToast") fun Context.toast(text: CharSequence) = toast(this, text)

/** Opens the system's app details page of [packageName]. */
fun Context.openAppInfo(packageName: String) {
    try {
        startActivity(
            Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", packageName, null))
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        )
    } catch (_: ActivityNotFoundException) {
        toast("App-Info nicht verfügbar")
    }
}

/** Icon sizes and shapes shared by home tiles, dock, drawer, folders and stacks. */
object IconGeometry {
    /**
     * Side of a square icon that fits a [wDp] × [hDp] area, scaled by [factor]: the shorter side
     * times the factor, e.g. 68.5 × 78 dp at 0.65 gives 45 dp. Never below 1 dp.
     */
    fun squareDp(wDp: Float, hDp: Float, factor: Float): Int =
        (minOf(wDp, hDp) * factor).roundToInt().coerceAtLeast(1)

    /**
     * Clips [view] to the icon style: "circle" to an oval, "rounded" to [radiusDp] corners,
     * "square" and "system" to the plain icon.
     */
    fun applyCornerRadius(view: ImageView, style: String, radiusDp: Int) {
        when (style) {
            "circle" -> {
                view.outlineProvider = object : android.view.ViewOutlineProvider() {
                    override fun getOutline(v: View, outline: android.graphics.Outline) {
                        outline.setOval(0, 0, v.width, v.height)
                    }
                }
                view.clipToOutline = true
            }
            "rounded" -> UiKit.clipRounded(view, view.dpf(radiusDp))
            else -> UiKit.clipRounded(view, 0f)
        }
    }
}
