/*
 * Hosts one app widget, identified by item.widgetId, inside a padded and rounded frame. If the
 * provider info is missing or view creation throws, it shows a tappable error panel instead.
 * rebuild() looks up the provider, works out a size in dp, publishes that size as widget options
 * and creates the host view. reportSize() runs after every size change and once more in a posted
 * call after rebuild; it republishes only when the rounded dp size differs from lastSizeKey.
 * optionsFor() turns a size into the min/max option bundle and, on Android 12 and later, into a
 * list of sizes as well.
 */
package de.selvotix.launcher.ui.home

import android.appwidget.AppWidgetHost
import android.appwidget.AppWidgetHostView
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProviderInfo
import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.os.Build
import android.os.Bundle
import android.util.SizeF
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import de.selvotix.launcher.SelvotixApp
import de.selvotix.launcher.R
import de.selvotix.launcher.core.UiKit
import de.selvotix.launcher.core.dp
import de.selvotix.launcher.core.dpf
import de.selvotix.launcher.model.HomeItem
import kotlin.math.roundToInt

/**
 * Host für ein (App-)Widget. Ist das Widget nicht verfügbar, wird stattdessen ein
 * antippbarer Hinweis angezeigt, der onUnavailable auslöst.
 */
class WidgetFrameView(
    context: Context,
    private val item: HomeItem,
    cornerRadiusDp: Int = 18
) : FrameLayout(context) {

    /**
     * Requires the application object to be SelvotixApp; any other application class makes the
     * cast throw during construction.
     */
    private val app = context.applicationContext as SelvotixApp
    private val host: AppWidgetHost = app.widgetHost
    /**
     * Null while the error panel is shown; applySizeToView does nothing in that state.
     */
    private var hostView: AppWidgetHostView? = null

    /**
     * Called only from the error panel's click listener.
     */
    var onUnavailable: (() -> Unit)? = null

    /**
     * Last size published, as built by sizeKey; reportSize compares against it to skip updates
     * when the size has not changed.
     */
    private var lastSizeKey: String? = null

    init {
        // With fillWidget the 2 dp inset is dropped, so the widget covers the whole frame.
        val margin = if (item.fillWidget) 0 else dp(context, 2)
        setPadding(margin, margin, margin, margin)
        clipToPadding = false
        UiKit.clipRounded(this, dpf(context, cornerRadiusDp))
        // Runs before layout, when width and height are still 0, so the first build falls back to
        // the item's stored dp size.
        rebuild()
    }

    fun rebuild() {
        removeAllViews()
        hostView = null
        // Cleared so that a rebuild never treats an old size as already published.
        lastSizeKey = null

        val manager = AppWidgetManager.getInstance(context)
        // A lookup that throws is treated like a missing provider and leads to the error panel.
        val info = runCatching { manager.getAppWidgetInfo(item.widgetId) }.getOrNull()
        if (info == null) {
            addView(errorView(), LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
            return
        }

        // The measured inner size is used once it is known; before that, item.wDp and item.hDp are
        // converted to pixels.
        val wPx = if (width > 0) innerWidth() else dp(context, item.wDp.roundToInt())
        val hPx = if (height > 0) innerHeight() else dp(context, item.hDp.roundToInt())
        val (wDp, hDp) = dpSize(wPx, hPx)
        // Recorded before the posted reportSize runs, so that call returns early unless layout
        // produced a different dp size.
        lastSizeKey = sizeKey(wDp, hDp)

        publishOptions(manager, info, wPx, hPx)

        try {
            val view = host.createView(context, item.widgetId, info)
            hostView = view
            view.setPadding(0, 0, 0, 0)
            addView(view, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
            applySizeToView(info, wPx, hPx)
            // Posted so it runs after layout, when the real size may differ from the fallback
            // size.
            post { reportSize() }
        } catch (_: Throwable) {
            addView(errorView(), LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        }
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        reportSize()
    }

    /** Fordert das Widget (und seine Datenquellen) aktiv zum Neuladen auf. */
    fun requestWidgetUpdate() {
        val manager = AppWidgetManager.getInstance(context)
        val ids = intArrayOf(item.widgetId)
        // Tells collection views under the id android.R.id.list that their data changed; failures
        // are ignored, and the host view is rebuilt in either case.
        runCatching { manager.notifyAppWidgetViewDataChanged(ids, android.R.id.list) }
        rebuild()
    }

    private fun reportSize() {
        val wPx = innerWidth()
        val hPx = innerHeight()
        // A zero or negative inner size means there is nothing to report yet.
        if (wPx <= 0 || hPx <= 0) return
        val (wDp, hDp) = dpSize(wPx, hPx)
        val key = sizeKey(wDp, hDp)
        if (key == lastSizeKey) return
        lastSizeKey = key

        val manager = AppWidgetManager.getInstance(context)
        // Provider info is read again each time; if it is gone, the size is recorded but nothing
        // is published.
        val info = runCatching { manager.getAppWidgetInfo(item.widgetId) }.getOrNull() ?: return
        publishOptions(manager, info, wPx, hPx)
        applySizeToView(info, wPx, hPx)
    }

    private fun publishOptions(manager: AppWidgetManager, info: AppWidgetProviderInfo, wPx: Int, hPx: Int) {
        val (wDp, hDp) = dpSize(wPx, hPx)
        runCatching {
            manager.updateAppWidgetOptions(item.widgetId, optionsFor(info, wDp, hDp).bundle)
        }
    }

    private fun applySizeToView(info: AppWidgetProviderInfo, wPx: Int, hPx: Int) {
        val view = hostView ?: return
        val (wDp, hDp) = dpSize(wPx, hPx)
        val params = optionsFor(info, wDp, hDp)
        runCatching {
            // The overload that takes a list of sizes is used only on Android 12 and later with a
            // non-empty list; otherwise the four min/max values come from the bundle.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && params.sizes.isNotEmpty()) {
                view.updateAppWidgetSize(params.bundle, params.sizes)
            } else {
                view.updateAppWidgetSize(
                    params.bundle,
                    params.bundle.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH),
                    params.bundle.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT),
                    params.bundle.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH),
                    params.bundle.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT)
                )
            }
        }
    }

    private fun optionsFor(info: AppWidgetProviderInfo, wDp: Int, hDp: Int): WidgetOptions {
        // On Android 12 and later a positive minResizeWidth replaces minWidth as the provider's
        // lower bound.
        val providerMinWidth = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && info.minResizeWidth > 0) {
            info.minResizeWidth
        } else {
            info.minWidth
        }
        val providerMinHeight = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && info.minResizeHeight > 0) {
            info.minResizeHeight
        } else {
            info.minHeight
        }

        // coerceIn clamps the provider minimum into 1..wDp; for example, a minimum of 300 in a 250
        // dp slot gives 250. dpSize keeps wDp at least 1, so the range is always valid.
        val minWidth = if (item.fillWidget) wDp else providerMinWidth.coerceIn(1, wDp)
        val minHeight = if (item.fillWidget) hDp else providerMinHeight.coerceIn(1, hDp)
        // A second, differently shaped size is offered only to non-fill widgets that resize in
        // both directions, sit in a slot of at least 250×250 dp and accept 200 dp or less.
        val allowResponsive = !item.fillWidget &&
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.S &&
            info.resizeMode == AppWidgetProviderInfo.RESIZE_BOTH &&
            wDp >= 250 && hDp >= 250 &&
            providerMinWidth <= 200 && providerMinHeight <= 200

        // Example with a 300×400 dp slot and a provider minimum of 150: responsiveW = 472 and
        // responsiveH = 225, giving min 300×225, max 472×400 and sizes [300×400, 472×225].
        val responsiveW = (hDp * 1.18f).roundToInt().coerceAtLeast(providerMinWidth)
        val responsiveH = (wDp * 0.75f).roundToInt().coerceAtLeast(providerMinHeight)
        val finalMinWidth = if (allowResponsive) minOf(wDp, responsiveW) else minWidth
        val finalMinHeight = if (allowResponsive) minOf(hDp, responsiveH) else minHeight
        val finalMaxWidth = if (allowResponsive) maxOf(wDp, responsiveW) else wDp
        val finalMaxHeight = if (allowResponsive) maxOf(hDp, responsiveH) else hDp

        val sizes = arrayListOf<SizeF>()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            sizes.add(SizeF(wDp.toFloat(), hDp.toFloat()))
            // The extra entry is added only when it differs from the actual size, so the list
            // holds no duplicate.
            if (allowResponsive && (responsiveW != wDp || responsiveH != hDp)) {
                sizes.add(SizeF(responsiveW.toFloat(), responsiveH.toFloat()))
            }
        }

        val bundle = Bundle().apply {
            putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, finalMinWidth)
            putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT, finalMinHeight)
            putInt(AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH, finalMaxWidth)
            putInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT, finalMaxHeight)
            putInt(AppWidgetManager.OPTION_APPWIDGET_HOST_CATEGORY, AppWidgetProviderInfo.WIDGET_CATEGORY_HOME_SCREEN)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                putParcelableArrayList(AppWidgetManager.OPTION_APPWIDGET_SIZES, sizes)
            }
        }
        return WidgetOptions(bundle, sizes)
    }

    /**
     * Keeps the bundle and the size list together, because applySizeToView needs both.
     */
    private data class WidgetOptions(val bundle: Bundle, val sizes: List<SizeF>)

    /**
     * Excludes the padding, which is the 2 dp inset unless fillWidget is set.
     */
    private fun innerWidth(): Int = width - paddingLeft - paddingRight
    private fun innerHeight(): Int = height - paddingTop - paddingBottom

    private fun dpSize(wPx: Int, hPx: Int): Pair<Int, Int> {
        val density = resources.displayMetrics.density
        // Values are rounded and kept at least 1; for example, 413 px at density 2.625 gives 157
        // dp.
        val wDp = (wPx / density).roundToInt().coerceAtLeast(1)
        val hDp = (hPx / density).roundToInt().coerceAtLeast(1)
        return wDp to hDp
    }

    /**
     * Used only for equality checks; the text is never parsed.
     */
    private fun sizeKey(wDp: Int, hDp: Int): String = "$wDp x $hDp fill=${item.fillWidget}"

    /**
     * A new panel is built on each failure, because rebuild has already removed every child view.
     */
    private fun errorView(): View = LinearLayout(context).apply {
        orientation = LinearLayout.VERTICAL
        gravity = Gravity.CENTER
        background = UiKit.rounded(Color.parseColor("#99101B2E"), dpf(context, 18), UiKit.DANGER, 1f)
        setPadding(dp(context, 14), dp(context, 12), dp(context, 14), dp(context, 12))
        isClickable = true
        setOnClickListener { onUnavailable?.invoke() }

        addView(ImageView(context).apply {
            setImageResource(R.drawable.ic_widgets)
            setColorFilter(UiKit.DANGER)
        }, LinearLayout.LayoutParams(dp(context, 26), dp(context, 26)))
        addView(TextView(context).apply {
            text = "Widget nicht verfügbar"
            setTextColor(UiKit.TEXT)
            textSize = 13f
            typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)
            gravity = Gravity.CENTER
        }, LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT).apply { topMargin = dp(context, 6) })
        addView(TextView(context).apply {
            text = "Tippen zum Ersetzen oder Entfernen"
            setTextColor(UiKit.TEXT_SECONDARY)
            textSize = 10f
            gravity = Gravity.CENTER
        }, LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT).apply { topMargin = dp(context, 3) })
    }
}
