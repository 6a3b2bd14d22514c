/*
 * Builds every dialog the same way: `panel` makes a rounded column with a title, an optional
 * subtitle and a spacer, the caller adds rows or a field and buttons, and `show` sizes, places and
 * opens the window. Bottom sheets span the screen minus a margin and sit at the bottom. Centred
 * dialogs are capped at 420 dp wide. Long lists go through `scroll`, which measures the content in
 * advance and limits its height. Every button or row handler dismisses the dialog before it calls
 * the caller's callback.
 */
package de.selvotix.launcher.ui

import android.annotation.SuppressLint
import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.text.InputType
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import de.selvotix.launcher.R
import de.selvotix.launcher.core.UiKit
import de.selvotix.launcher.core.dp
import de.selvotix.launcher.core.dpf
import de.selvotix.launcher.data.AppEntry
import de.selvotix.launcher.data.AppRepository
import de.selvotix.launcher.data.IconLoader

/** The launcher's dialogs: bottom sheets of actions, text input, confirmations and an app picker. */
object Dialogs {

    /** A bottom sheet listing [actions]; a tap closes the sheet, then runs the action. */
    @SuppressLint("ClickableViewAccessibility")
    fun sheet(context: Context, title: String, subtitle: String?, actions: List<MenuAction>): Dialog {
        val panel = panel(context, title, subtitle)
        // The dialog exists before the rows, so their click handlers can capture it and dismiss
        // it.
        val dialog = Dialog(context, R.style.Dialog_Selvotix)
        val list = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL }
        for (action in actions) {
            // A destructive action colours both its icon and its title.
            val color = if (action.destructive) UiKit.DANGER else UiKit.TEXT
            val row = UiKit.row(context, 56)
            UiKit.setSelectable(row)
            // Rows without iconRes get no icon view, so their text starts at the row's left
            // padding.
            action.iconRes?.let { res ->
                row.addView(UiKit.icon(context, res, 22, color), LinearLayout.LayoutParams(context.dp(22), context.dp(22)).apply {
                    rightMargin = context.dp(16)
                })
            }
            val texts = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL }
            texts.addView(UiKit.text(context, action.title, 15f, color, medium = true))
            action.subtitle?.let { texts.addView(UiKit.text(context, it, 12f, UiKit.TEXT_SECONDARY).apply { setPadding(0, context.dp(3), 0, 0) }) }
            // Width 0 with weight 1 gives the text column all the width the icon leaves.
            row.addView(texts, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
            // onPointerDown fires on the press itself, before any click, which only comes on
            // release.
            action.onPointerDown?.let { down ->
                row.setOnTouchListener { v, e ->
                    if (e.actionMasked == MotionEvent.ACTION_DOWN) down(v)
                    // Returning false leaves the event unconsumed, so the row's click handling
                    // still sees it.
                    false
                }
            }
            row.setOnClickListener {
                // The sheet closes first, so the action runs with this sheet already dismissed.
                dialog.dismiss()
                action.onClick()
            }
            list.addView(row)
        }
        // The list is added through scroll, so a long action list scrolls instead of growing past
        // the height cap.
        panel.addView(scroll(context, list))
        return show(dialog, panel, bottom = true)
    }

    /** Asks for a text; OK hands the entered text to [onOk]. */
    fun input(context: Context, title: String, initial: String, onOk: (String) -> Unit): Dialog {
        val panel = panel(context, title, null)
        val dialog = Dialog(context, R.style.Dialog_Selvotix)
        val field = EditText(context).apply {
            setText(initial)
            // Puts the cursor after the last character, e.g. at 6 for a six-letter initial text.
            setSelection(initial.length)
            setSingleLine()
            // A single line of plain text that starts sentences with a capital.
            inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_CAP_SENTENCES
            setTextColor(UiKit.TEXT)
            setHintTextColor(UiKit.TEXT_TERTIARY)
            background = UiKit.rounded(UiKit.SURFACE, context.dpf(14), UiKit.DIVIDER, 1f)
            setPadding(context.dp(14), context.dp(12), context.dp(14), context.dp(12))
        }
        panel.addView(field, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        panel.addView(buttons(context,
            pillButton(context, context.getString(R.string.cancel)) { dialog.dismiss() },
            pillButton(context, context.getString(R.string.ok), primary = true) {
                dialog.dismiss()
                // The text is read when OK is tapped and is passed on as typed, even when it is
                // empty.
                onOk(field.text.toString())
            }))
        // Set before show, so the keyboard comes up together with the dialog.
        dialog.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE)
        return show(dialog, panel, bottom = false)
    }

    /** Asks before [onConfirm] runs; [destructive] shows the confirm button in the danger colour. */
    fun confirm(
        context: Context,
        title: String,
        message: String,
        confirmLabel: String,
        destructive: Boolean = false,
        onConfirm: () -> Unit
    ): Dialog {
        val panel = panel(context, title, message)
        val dialog = Dialog(context, R.style.Dialog_Selvotix)
        val confirm = pillButton(context, confirmLabel, primary = true) {
            dialog.dismiss()
            onConfirm()
        }
        // Only the background changes; the label, size and click handler stay those of the primary
        // button.
        if (destructive) confirm.background = UiKit.rounded(UiKit.DANGER, context.dpf(23))
        // Cancel comes first and confirm second; buttons gives both equal width.
        panel.addView(buttons(context, pillButton(context, context.getString(R.string.cancel)) { dialog.dismiss() }, confirm))
        return show(dialog, panel, bottom = false)
    }

    /** Lists the installed apps with their icons; a tap hands the app to [onPick]. */
    fun appPicker(
        context: Context,
        apps: AppRepository,
        icons: IconLoader,
        title: String,
        onPick: (AppEntry) -> Unit
    ): Dialog {
        val panel = panel(context, title, null)
        val dialog = Dialog(context, R.style.Dialog_Selvotix)
        val list = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL }
        // Only the apps the repository has already cached are listed, in the order it returns
        // them.
        for (app in apps.cachedApps()) {
            val row = UiKit.row(context, 52)
            UiKit.setSelectable(row)
            val icon = ImageView(context).apply { scaleType = ImageView.ScaleType.FIT_CENTER }
            // Whatever load returns is shown at once; the callback swaps in the drawable it is
            // given, if it is called.
            icon.setImageDrawable(icons.load(app.packageName, app.activityName) { icon.setImageDrawable(it) })
            row.addView(icon, LinearLayout.LayoutParams(context.dp(36), context.dp(36)).apply { rightMargin = context.dp(14) })
            row.addView(UiKit.text(context, app.label, 15f), LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
            row.setOnClickListener {
                dialog.dismiss()
                onPick(app)
            }
            list.addView(row)
        }
        panel.addView(scroll(context, list))
        return show(dialog, panel, bottom = true)
    }

    /** A rounded button; [primary] fills it with the accent colour. */
    fun pillButton(context: Context, text: String, primary: Boolean = false, onClick: () -> Unit): TextView =
        UiKit.text(context, text, 15f, if (primary) Color.WHITE else UiKit.TEXT, medium = true, gravity = Gravity.CENTER).apply {
            background = UiKit.ripple(UiKit.rounded(if (primary) UiKit.ACCENT else UiKit.SURFACE_HIGHEST, context.dpf(23)))
            // A 46 dp minimum height with a 23 dp corner radius makes fully round ends.
            minHeight = context.dp(46)
            setPadding(context.dp(20), context.dp(12), context.dp(20), context.dp(12))
            isClickable = true
            setOnClickListener { onClick() }
        }

    private fun panel(context: Context, title: String, subtitle: String?): LinearLayout =
        LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            background = UiKit.rounded(UiKit.SURFACE_HIGH, context.dpf(24), UiKit.DIVIDER, 1f)
            setPadding(context.dp(20), context.dp(18), context.dp(20), context.dp(14))
            addView(UiKit.text(context, title, 19f, UiKit.TEXT, medium = true))
            // A null or blank subtitle adds no view at all.
            if (!subtitle.isNullOrBlank()) {
                addView(UiKit.text(context, subtitle, 13f, UiKit.TEXT_SECONDARY).apply {
                    setPadding(0, context.dp(6), 0, 0)
                    setLineSpacing(0f, 1.2f)
                })
            }
            // A 12 dp gap between the header and the content added later.
            addView(UiKit.verticalSpace(context, 12))
        }

    private fun scroll(context: Context, content: View): ScrollView = ScrollView(context).apply {
        isVerticalScrollBarEnabled = false
        addView(content)
        // At most 70 % of the screen, so the sheet never covers the whole display.
        layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        // Measures at most the screen width with an unbounded height, which gives the content's
        // full height before layout.
        content.measure(
            View.MeasureSpec.makeMeasureSpec(context.resources.displayMetrics.widthPixels, View.MeasureSpec.AT_MOST),
            View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED))
        // For example, a 2400 px tall screen gives a cap of 1680 px.
        val max = (context.resources.displayMetrics.heightPixels * 0.7f).toInt()
        // Content that fits keeps WRAP_CONTENT, so short lists do not leave empty space.
        if (content.measuredHeight > max) layoutParams.height = max
    }

    private fun buttons(context: Context, vararg views: View): LinearLayout =
        LinearLayout(context).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.END
            setPadding(0, context.dp(16), 0, 0)
            views.forEachIndexed { i, v ->
                addView(v, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f).apply {
                    if (i > 0) leftMargin = context.dp(10)
                })
            }
        }

    private fun show(dialog: Dialog, panel: View, bottom: Boolean): Dialog {
        dialog.setContentView(panel)
        dialog.setCanceledOnTouchOutside(true)
        dialog.window?.apply {
            // Example: at 1080 px and density 2.75 the margin is 28 px (27.5 rounded) and the
            // width is 1024 px. The 420 dp cap is 1155 px there, so the width stays 1024.
            val margin = panel.context.dp(10)
            val width = panel.context.resources.displayMetrics.widthPixels - 2 * margin
            // On a 2560 px wide screen at density 2, a centred dialog is capped at 840 px, while a
            // bottom sheet is 2520 px wide.
            setLayout(if (bottom) width else minOf(width, panel.context.dp(420)), ViewGroup.LayoutParams.WRAP_CONTENT)
            setGravity(if (bottom) Gravity.BOTTOM else Gravity.CENTER)
            // y is an offset from the gravity edge: it lifts a bottom sheet by the margin, and
            // centred dialogs get no offset.
            attributes = attributes.apply { y = if (bottom) margin else 0 }
        }
        // Called only after the content and window are set, so the dialog first appears at its
        // final size and place.
        dialog.show()
        return dialog
    }
}
