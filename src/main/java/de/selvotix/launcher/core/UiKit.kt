/*
 * UiKit builds Android views in code: a fixed colour palette, drawable factories (rounded, oval,
 * ripple) and view factories that combine them, so iconButton layers a ripple over an oval behind
 * an icon, card uses rounded, and sectionTitle builds on text. The object holds no mutable state;
 * each call returns a new view or drawable. Several factories set LinearLayout.LayoutParams, so
 * their sizes and margins apply as such only inside a LinearLayout. Values passed in dp go through
 * context.dp or context.dpf before use.
 */
package de.selvotix.launcher.core

import android.app.Activity
import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.Outline
import android.graphics.Typeface
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.RippleDrawable
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.ViewOutlineProvider
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Space
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.core.widget.ImageViewCompat

import java.util.Locale

object UiKit {
    /**
     * Palette colours are parsed once, when the object is first touched, and stored as ARGB ints.
     */
    val BG = Color.parseColor("#05070C")
    val BG_SOFT = Color.parseColor("#070B12")
    val SURFACE = Color.parseColor("#0B1220")
    val SURFACE_HIGH = Color.parseColor("#101B2E")
    val SURFACE_HIGHEST = Color.parseColor("#16243A")
    val ACCENT = Color.parseColor("#3D8BFF")
    val ACCENT_LIGHT = Color.parseColor("#7DB4FF")
    val ACCENT_DARK = Color.parseColor("#1B4F9C")
    val TEXT = Color.parseColor("#EAF1FB")
    val TEXT_SECONDARY = Color.parseColor("#93A7C4")
    val TEXT_TERTIARY = Color.parseColor("#627694")
    val DIVIDER = Color.parseColor("#1B2A42")
    val DANGER = Color.parseColor("#FF5C7A")
    val SUCCESS = Color.parseColor("#38D39F")

    fun rounded(color: Int, radiusPx: Float, strokeColor: Int? = null, strokeWidthPx: Float = 1f): GradientDrawable =
        GradientDrawable().apply {
            shape = GradientDrawable.RECTANGLE
            setColor(color)
            cornerRadius = radiusPx
            // The stroke is added only when strokeColor is given; its width is truncated to an
            // int, then raised to at least 1, so 0.5f becomes 1 and 2.7f becomes 2.
            if (strokeColor != null) setStroke(strokeWidthPx.toInt().coerceAtLeast(1), strokeColor)
        }

    fun oval(color: Int): GradientDrawable =
        GradientDrawable().apply {
            shape = GradientDrawable.OVAL
            setColor(color)
        }

    fun clipRounded(view: View, radiusPx: Float) {
        // A zero or negative radius restores the background-based outline and turns clipping off,
        // so calling this again with 0 undoes an earlier rounded clip.
        if (radiusPx <= 0f) {
            view.outlineProvider = ViewOutlineProvider.BACKGROUND
            view.clipToOutline = false
            return
        }
        view.outlineProvider = object : ViewOutlineProvider() {
            override fun getOutline(v: View, outline: Outline) {
                // Before layout the width and height are 0 and the outline is left empty; the size
                // is read on each call rather than captured.
                if (v.width > 0 && v.height > 0) {
                    outline.setRoundRect(0, 0, v.width, v.height, radiusPx)
                }
            }
        }
        view.clipToOutline = true
    }

    /**
     * With a null mask the ripple is bounded by the content drawable's own shape, for example the
     * oval in iconButton.
     */
    fun ripple(content: Drawable, rippleColor: Int = Color.parseColor("#333D8BFF"), mask: Drawable? = null): RippleDrawable =
        RippleDrawable(ColorStateList.valueOf(rippleColor), content, mask)

    fun text(context: Context, text: CharSequence, sizeSp: Float = 15f, color: Int = TEXT, medium: Boolean = false, gravity: Int = Gravity.START): TextView =
        TextView(context).apply {
            this.text = text
            setTextSize(TypedValue.COMPLEX_UNIT_SP, sizeSp)
            setTextColor(color)
            this.gravity = gravity
            typeface = if (medium) Typeface.create("sans-serif-medium", Typeface.NORMAL) else Typeface.create("sans-serif", Typeface.NORMAL)
            // Turning off font padding keeps the view's height close to the text itself, so the
            // paddings set by callers such as sectionTitle are the real spacing.
            includeFontPadding = false
        }

    fun icon(context: Context, res: Int, sizeDp: Int = 24, tint: Int = TEXT, paddingDp: Int = 0): ImageView =
        ImageView(context).apply {
            setImageResource(res)
            scaleType = ImageView.ScaleType.FIT_CENTER
            ImageViewCompat.setImageTintList(this, ColorStateList.valueOf(tint))
            val p = context.dp(paddingDp)
            setPadding(p, p, p, p)
            // These plain params set the default size; iconButton and iconBubble pass their own
            // FrameLayout params to addView, which take their place.
            layoutParams = ViewGroup.LayoutParams(context.dp(sizeDp), context.dp(sizeDp))
        }

    fun iconButton(
        context: Context,
        res: Int,
        sizeDp: Int = 44,
        iconSizeDp: Int = 22,
        tint: Int = TEXT,
        backgroundRes: Int? = null,
        description: String? = null,
        onClick: (() -> Unit)? = null
    ): FrameLayout = FrameLayout(context).apply {
        layoutParams = ViewGroup.LayoutParams(context.dp(sizeDp), context.dp(sizeDp))
        // A given backgroundRes replaces the ripple entirely, so any touch feedback must come from
        // that resource.
        background = if (backgroundRes != null) {
            ContextCompat.getDrawable(context, backgroundRes)
        } else {
            ripple(oval(Color.parseColor("#1FFFFFFF")))
        }
        val iv = icon(context, res, iconSizeDp, tint)
        addView(iv, FrameLayout.LayoutParams(context.dp(iconSizeDp), context.dp(iconSizeDp)).apply {
            gravity = Gravity.CENTER
        })
        // Description and click handling are set only when supplied; with a null onClick the view
        // is left non-clickable by this method.
        if (description != null) contentDescription = description
        if (onClick != null) {
            isClickable = true
            setOnClickListener { onClick() }
        }
    }

    fun divider(context: Context, leftInsetDp: Int = 0): View =
        View(context).apply {
            setBackgroundColor(DIVIDER)
            alpha = 0.75f
            // The height is kept at one pixel or more even if context.dp(1) yields 0; the alpha of
            // 0.75 dims the divider colour further.
            layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, context.dp(1).coerceAtLeast(1)).apply {
                leftMargin = context.dp(leftInsetDp)
                topMargin = context.dp(2)
                bottomMargin = context.dp(2)
            }
        }

    fun verticalSpace(context: Context, dp: Int): Space =
        Space(context).apply {
            // The unused cross dimension is 1 px, so the space only adds height inside a vertical
            // LinearLayout.
            layoutParams = LinearLayout.LayoutParams(1, context.dp(dp))
        }

    fun horizontalSpace(context: Context, dp: Int): Space =
        Space(context).apply {
            // Here only the width counts, for use in a horizontal LinearLayout.
            layoutParams = LinearLayout.LayoutParams(context.dp(dp), 1)
        }

    fun card(context: Context, paddingDp: Int = 16): LinearLayout =
        LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            // The 1f stroke width becomes a 1-pixel border through rounded.
            background = rounded(SURFACE, context.dpf(20), DIVIDER, 1f)
            setPadding(context.dp(paddingDp), context.dp(paddingDp), context.dp(paddingDp), context.dp(paddingDp))
            layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
                bottomMargin = context.dp(12)
            }
        }

    fun sectionTitle(context: Context, title: String): TextView =
        text(context, title.uppercase(Locale.ROOT), 12f, TEXT_TERTIARY, true).apply {
            letterSpacing = 0.12f
            setPadding(context.dp(8), context.dp(18), context.dp(8), context.dp(8))
        }

    fun row(context: Context, heightDp: Int = 64): LinearLayout =
        LinearLayout(context).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.CENTER_VERTICAL
            // minimumHeight is a floor, so taller content still grows the row beyond heightDp.
            minimumHeight = context.dp(heightDp)
            setPadding(context.dp(6), context.dp(8), context.dp(6), context.dp(8))
            layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        }

    fun iconBubble(context: Context, res: Int, tint: Int = ACCENT, sizeDp: Int = 40): FrameLayout =
        FrameLayout(context).apply {
            layoutParams = LinearLayout.LayoutParams(context.dp(sizeDp), context.dp(sizeDp))
            background = rounded(Color.parseColor("#1A3D8BFF"), context.dpf(13), Color.parseColor("#2A4E82"), 1f)
            // The icon is half the bubble, truncated before context.dp: sizeDp 40 gives 20 and 41
            // gives 20.
            val iv = icon(context, res, (sizeDp * 0.5f).toInt(), tint)
            addView(iv, FrameLayout.LayoutParams(context.dp((sizeDp * 0.5f).toInt()), context.dp((sizeDp * 0.5f).toInt())).apply {
                gravity = Gravity.CENTER
            })
        }

    /**
     * Only the four margins go through context.dp; width and height are used as given, so they
     * must be pixels or MATCH_PARENT/WRAP_CONTENT.
     */
    fun marginParams(context: Context, width: Int = ViewGroup.LayoutParams.MATCH_PARENT, height: Int = ViewGroup.LayoutParams.WRAP_CONTENT, left: Int = 0, top: Int = 0, right: Int = 0, bottom: Int = 0): ViewGroup.MarginLayoutParams =
        ViewGroup.MarginLayoutParams(width, height).apply {
            leftMargin = context.dp(left)
            topMargin = context.dp(top)
            rightMargin = context.dp(right)
            bottomMargin = context.dp(bottom)
        }

    fun setSelectable(view: View) {
        val value = TypedValue()
        // Resolving with resolveRefs true yields the theme's drawable resource id, which then
        // replaces any background the view already had.
        view.context.theme.resolveAttribute(android.R.attr.selectableItemBackground, value, true)
        view.setBackgroundResource(value.resourceId)
        view.isClickable = true
        view.isFocusable = true
    }

    fun statusBarHeight(context: Context): Int {
        // getIdentifier returns 0 when the system dimension is absent, and the fallback is
        // context.dp(24); the value is the resource size, not the inset the window actually
        // receives.
        val id = context.resources.getIdentifier("status_bar_height", "dimen", "android")
        return if (id > 0) context.resources.getDimensionPixelSize(id) else context.dp(24)
    }

    fun navBarHeight(context: Context): Int {
        val id = context.resources.getIdentifier("navigation_bar_height", "dimen", "android")
        return if (id > 0) context.resources.getDimensionPixelSize(id) else context.dp(24)
    }

    /**
     * Each call returns a new ColorDrawable in BG; the activity argument is not read.
     */
    fun activityRootBackground(activity: Activity): Drawable = ColorDrawable(BG)
}
