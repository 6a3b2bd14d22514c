/*
 * Shows a folder's apps in a floating card over the home screen. A dimmed full-size layer is added
 * to the host and holds a card with a drag handle, a header (rename, menu and close buttons), a
 * four-column grid of tiles and an add-app button. Every edit changes the shared HomeItem's folder
 * list in place, then refresh() copies that list back into the adapter and onChanged notifies the
 * caller. show() must run before the card can be positioned or dragged. close() fades out and
 * closeNow() removes at once, and both end in remove(), which calls onClosed. Long-pressing a tile
 * opens the app's menu and hands the app to HomeDrag; once the drag moves, the launcher calls
 * makeWayForDrag(), which closes the menu and hides the layer.
 */
package de.selvotix.launcher.ui

import android.annotation.SuppressLint
import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.view.Gravity
import android.view.HapticFeedbackConstants
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView

import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import de.selvotix.launcher.R
import de.selvotix.launcher.core.IconGeometry
import de.selvotix.launcher.core.Prefs
import de.selvotix.launcher.core.UiKit
import de.selvotix.launcher.core.dp
import de.selvotix.launcher.core.dpf
import de.selvotix.launcher.core.openAppInfo
import de.selvotix.launcher.data.AppEntry
import de.selvotix.launcher.data.AppRepository
import de.selvotix.launcher.data.IconLoader
import de.selvotix.launcher.model.HomeItem
import de.selvotix.launcher.model.ItemKind
import de.selvotix.launcher.ui.home.AppTileView
import de.selvotix.launcher.ui.home.HomeDrag

import kotlin.math.roundToInt

/**
 * Öffnet einen Ordner als schwebendes, bewegliches Panel direkt über dem
 * Startbildschirm. Der Ordner kann über das Griffstück an der Kartenleiste
 * verschoben werden.
 */
class FolderOverlay(
    private val host: FrameLayout,
    private val item: HomeItem,
    private val prefs: Prefs,
    private val icons: IconLoader,
    private val apps: AppRepository,
    private val anchor: View?,
    private val onLaunch: (HomeItem) -> Unit,
    private val onChanged: () -> Unit,
    private val onMoveToHome: (HomeItem) -> Unit,
    private val onDelete: () -> Unit,
    private val onClosed: () -> Unit
) : FrameLayout(host.context) {

    /**
     * The card only gets FrameLayout params in show(), so positionCard() and the drag handler do
     * nothing before then.
     */
    private val card = LinearLayout(context)
    private val titleView = UiKit.text(context, item.folderName, 23f, UiKit.TEXT, true)
    private val subtitleView = UiKit.text(context, "", 12f, UiKit.TEXT_SECONDARY)
    private val recycler: RecyclerView
    private val adapter: FolderAdapter

    /**
     * Computed once in init and used both as the card's fixed size and as the clamping bounds when
     * it is placed or dragged.
     */
    private var cardW = 0
    private var cardH = 0
    /**
     * Set by close() and closeNow() and never cleared in this class, so after either one a later
     * close() on this instance returns early.
     */
    private var closing = false
    /** The app menu of the last long press; it stays until that app's drag moves. */
    private var menu: Dialog? = null

    /**
     * Depends on attachment, not on closing, so it stays true during the fade-out and while the
     * layer is hidden for a drag.
     */
    val isOpen: Boolean get() = parent != null

    init {
        // Abgedunkelter Hintergrund — tippen schließt den Ordner
        setBackgroundColor(Color.parseColor("#33000000"))
        isClickable = true
        setOnClickListener { close() }

        val dm = context.resources.displayMetrics
        // The card is at most 380dp wide and leaves 16dp on each side. For example, a 1080px
        // screen at density 3 gives min(1140, 1080 - 96) = 984px.
        cardW = minOf(context.dp(380), dm.widthPixels - context.dp(32))
        // The height is capped at 540dp or 66% of the screen. For example, 2400px gives min(1620,
        // 1584) = 1584px.
        cardH = minOf(context.dp(540), (dm.heightPixels * 0.66f).toInt())

        card.orientation = LinearLayout.VERTICAL
        card.background = context.getDrawable(R.drawable.bg_dialog)
        card.elevation = context.dpf(24)
        card.setPadding(context.dp(16), context.dp(8), context.dp(16), context.dp(10))
        card.isClickable = true
        // This empty listener consumes the tap, so it never falls through to the layer's close
        // listener.
        card.setOnClickListener {} // Klicks im Panel schließen es nicht

        // Griffstück ziehen, um das Panel beliebig zu positionieren
        val handle = View(context).apply {
            setBackgroundColor(Color.TRANSPARENT)
            // Draws a 42×4dp translucent rounded bar. The rounded drawable replaces the
            // transparent colour set on the line before.
            background = UiKit.rounded(Color.parseColor("#6EFFFFFF"), context.dpf(2), null)
        }
        card.addView(handle, LinearLayout.LayoutParams(context.dp(42), context.dp(4)).apply {
            gravity = Gravity.CENTER_HORIZONTAL
            bottomMargin = context.dp(6)
        })
        makeDraggable(handle)

        val header = LinearLayout(context).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.CENTER_VERTICAL
        }
        val headerText = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL }
        headerText.addView(titleView)
        subtitleView.setPadding(0, context.dp(2), 0, 0)
        headerText.addView(subtitleView)
        // Zero width with weight 1 makes the text column take the remaining space, which pushes
        // the three buttons to the right edge.
        header.addView(headerText, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))

        header.addView(UiKit.iconButton(context, R.drawable.ic_edit, 40, 18,
            UiKit.ACCENT_LIGHT, description = "Ordner umbenennen") { rename() })
        header.addView(UiKit.iconButton(context, R.drawable.ic_more, 40, 18,
            UiKit.TEXT_SECONDARY, description = "Weitere Optionen") { menu() })
        header.addView(UiKit.iconButton(context, R.drawable.ic_close, 40, 18,
            UiKit.TEXT_SECONDARY, description = "Schließen") { close() })
        card.addView(header)

        card.addView(View(context).apply { setBackgroundColor(UiKit.DIVIDER) }, LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT, 1
        ).apply { topMargin = context.dp(10) })

        recycler = RecyclerView(context).apply {
            layoutManager = GridLayoutManager(context, FolderAdapter.COLUMNS)
            setHasFixedSize(true)
            clipToPadding = false
            setPadding(0, context.dp(8), 0, context.dp(8))
            // With no item animator, the full rebinds from submit() swap content without
            // animation.
            itemAnimator = null
            overScrollMode = OVER_SCROLL_NEVER
        }
        // A tap removes the layer at once, without the fade, and only then launches the entry.
        adapter = FolderAdapter(context, icons, prefs) { launched ->
            closeNow()
            onLaunch(launched)
        }
        adapter.onStartDrag = { dragged, view, rawX, rawY ->
            menu = appMenu(dragged)
            HomeDrag.start(view, dragged, -1, false, rawX, rawY, fromFolderId = item.id)
        }
        recycler.adapter = adapter
        card.addView(recycler, LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f
        ))

        // A picked app goes through addApp(), which ignores entries already in the folder.
        card.addView(Dialogs.pillButton(context, "+  App hinzufügen", primary = true) {
            Dialogs.appPicker(context, apps, icons, "App zum Ordner hinzufügen") { addApp(it) }
        }, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, context.dp(46)).apply {
            topMargin = context.dp(4)
        })

        // Fills the title, subtitle and grid from the item before show() is called.
        refresh()
    }

    /** Macht das Griffstück zum Ziehpunkt, mit dem die Karte innerhalb des Hosts verschoben wird. */
    @SuppressLint("ClickableViewAccessibility")
    private fun makeDraggable(handle: View) {
        // These locals are captured by the listener and hold the finger and margin state for one
        // gesture from DOWN to MOVE.
        var downRawX = 0f
        var downRawY = 0f
        var startLeft = 0
        var startTop = 0
        handle.setOnTouchListener { _, e ->
            val params = card.layoutParams as? LayoutParams ?: return@setOnTouchListener false
            when (e.actionMasked) {
                MotionEvent.ACTION_DOWN -> {
                    downRawX = e.rawX
                    downRawY = e.rawY
                    startLeft = params.leftMargin
                    startTop = params.topMargin
                    // Consuming DOWN is what lets the handle receive the following MOVE events.
                    true
                }
                MotionEvent.ACTION_MOVE -> {
                    // The maximum is kept at least 8dp so coerceIn always has a valid range, even
                    // when the card is larger than the host. For example, host 1080, cardW 984 and
                    // 8dp = 24px give maxLeft 72, so dragging 200px right from 48 ends at 72.
                    val maxLeft = (host.width - cardW - context.dp(8)).coerceAtLeast(context.dp(8))
                    val maxTop = (host.height - cardH - context.dp(8)).coerceAtLeast(context.dp(8))
                    params.leftMargin = (startLeft + (e.rawX - downRawX)).roundToInt()
                        .coerceIn(context.dp(8), maxLeft)
                    params.topMargin = (startTop + (e.rawY - downRawY)).roundToInt()
                        .coerceIn(context.dp(8), maxTop)
                    // Reassigning the params triggers a new layout at the moved margins.
                    card.layoutParams = params
                    true
                }
                else -> false
            }
        }
    }

    /**
     * Places the card centred in the host, or centred on the anchor's centre when the anchor is
     * attached, then clamps it 8dp inside the host. For example, an anchor centre at x = 900 gives
     * 900 - 492 = 408, clamped to 72. While the host still has width 0, both margins clamp to 8dp.
     */
    private fun positionCard() {
        val params = card.layoutParams as? LayoutParams ?: return
        val margin = context.dp(8)
        val maxLeft = (host.width - cardW - margin).coerceAtLeast(margin)
        val maxTop = (host.height - cardH - margin).coerceAtLeast(margin)
        var left = (host.width - cardW) / 2
        var top = (host.height - cardH) / 2
        if (anchor != null && anchor.isAttachedToWindow) {
            val anchorXY = IntArray(2)
            val hostXY = IntArray(2)
            // Subtracting the host's screen position turns the anchor's screen coordinates into
            // host-relative ones, matching the card's margins.
            anchor.getLocationOnScreen(anchorXY)
            host.getLocationOnScreen(hostXY)
            val centerX = anchorXY[0] - hostXY[0] + anchor.width / 2
            val centerY = anchorXY[1] - hostXY[1] + anchor.height / 2
            left = centerX - cardW / 2
            top = centerY - cardH / 2
        }
        params.leftMargin = left.coerceIn(margin, maxLeft)
        params.topMargin = top.coerceIn(margin, maxTop)
        card.layoutParams = params
    }

    fun show() {
        if (parent != null) return
        // The card is added first, so its layoutParams are already this FrameLayout's type when
        // positionCard() casts them.
        addView(card, LayoutParams(cardW, cardH, Gravity.TOP or Gravity.START))
        positionCard()
        host.addView(this, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        // The layer fades in over 140ms while the card grows from 94% to full size over 170ms.
        alpha = 0f
        card.scaleX = 0.94f
        card.scaleY = 0.94f
        animate().alpha(1f).setDuration(140).start()
        card.animate().scaleX(1f).scaleY(1f).setDuration(170).start()
    }

    fun close() {
        // Repeated taps during the 110ms fade are ignored.
        if (closing) return
        if (parent == null) return
        closing = true
        // remove(), and so onClosed, runs only when the fade ends.
        animate().alpha(0f).setDuration(110).withEndAction { remove() }.start()
    }

    /** A drag out of the folder has moved: the app menu closes and the layer hides. */
    fun makeWayForDrag() {
        menu?.dismiss()
        visibility = View.GONE
    }

    fun closeNow() {
        closing = true
        // A running fade is cancelled, so its end action does not remove the layer a second time.
        animate().cancel()
        remove()
    }

    private fun remove() {
        (parent as? android.view.ViewGroup)?.removeView(this)
        onClosed()
    }

    private fun refresh() {
        titleView.text = item.folderName
        // Examples: 0 gives "Leerer Ordner", 1 gives "1 App" and 5 gives "5 Apps".
        subtitleView.text = when (item.folder.size) {
            0 -> "Leerer Ordner"
            1 -> "1 App"
            else -> "${item.folder.size} Apps"
        }
        // toList() hands the adapter a snapshot, so later changes to item.folder appear only after
        // the next refresh().
        adapter.submit(item.folder.toList())
    }

    // ------------------------------------------------------------------ Aktionen

    private fun rename() {
        Dialogs.input(
            context, "Ordner umbenennen", item.folderName
        ) { newName ->
            if (newName.isNotBlank()) {
                item.folderName = newName
                refresh()
                onChanged()
            }
        }
    }

    /** Menü des Ordners selbst (Knopf „Weitere Optionen“). */
    private fun menu() {
        Dialogs.sheet(
            context, item.folderName, null,
            listOf(
                MenuAction("Ordner umbenennen", iconRes = R.drawable.ic_edit) { rename() },
                MenuAction("App hinzufügen", iconRes = R.drawable.ic_add) {
                    Dialogs.appPicker(context, apps, icons, "App zum Ordner hinzufügen") {
                        addApp(it)
                    }
                },
                MenuAction(
                    "Ordner entfernen", iconRes = R.drawable.ic_delete, destructive = true
                ) {
                    Dialogs.confirm(
                        context,
                        "Ordner entfernen?",
                        "Der Ordner und seine Verknüpfungen werden vom Startbildschirm entfernt. Die Apps selbst bleiben installiert.",
                        "Entfernen",
                        destructive = true
                    ) {
                        // The layer is removed before onDelete runs, so it is gone when the caller
                        // deletes the folder.
                        closeNow()
                        onDelete()
                    }
                }
            )
        )
    }

    /** Menü einer App innerhalb des Ordners: Öffnen, Umbenennen, rausnehmen. */
    private fun appMenu(entry: HomeItem): Dialog {
        // If the lookup returns null, labels fall back to the entry's own and the App-info action
        // is left out.
        val app = apps.find(entry.packageName, entry.activityName)
        val actions = mutableListOf(
            MenuAction("Öffnen", subtitle = app?.label, iconRes = R.drawable.ic_home) {
                closeNow()
                onLaunch(entry)
            },
            MenuAction("Umbenennen", iconRes = R.drawable.ic_edit) {
                // The input is prefilled with the custom label, else the app's label, else empty.
                Dialogs.input(context, "App umbenennen", entry.customLabel ?: app?.label.orEmpty()) {
                    // Blank input clears the custom label, and the tile then falls back to
                    // entry.label, as chosen in onBindViewHolder.
                    entry.customLabel = it.ifBlank { null }
                    refresh()
                    onChanged()
                }
            },
            MenuAction(
                "Außerhalb des Ordners ablegen",
                subtitle = "App auf die Startseite verschieben",
                iconRes = R.drawable.ic_add
            ) {
                closeNow()
                onMoveToHome(entry)
            },
            MenuAction("Aus Ordner entfernen", iconRes = R.drawable.ic_delete, destructive = true) {
                // Removes every folder entry whose id matches this one.
                item.folder.removeAll { it.id == entry.id }
                refresh()
                onChanged()
            }
        )
        if (app != null) {
            actions.add(
                MenuAction(
                    context.getString(R.string.app_info),
                    subtitle = app.packageName,
                    iconRes = R.drawable.ic_info
                ) { context.openAppInfo(app.packageName) }
            )
        }
        return Dialogs.sheet(context, app?.label ?: entry.label, null, actions)
    }

    private fun addApp(app: AppEntry) {
        // Package plus activity identify an app. A duplicate returns here with no refresh or
        // onChanged.
        if (item.folder.any {
                it.packageName == app.packageName && it.activityName == app.activityName
            }) return
        // The new entry takes over the folder's current name.
        item.folder.add(HomeItem.app(app.packageName, app.activityName, app.label).apply {
            kind = ItemKind.APP
            folderName = item.folderName
        })
        refresh()
        onChanged()
    }

    // -------------------------------------------------------------------- Adapter

    private class FolderAdapter(
        private val context: Context,
        private val icons: IconLoader,
        private val prefs: Prefs,
        private val onClick: (HomeItem) -> Unit
    ) : RecyclerView.Adapter<FolderAdapter.Holder>() {

        /**
         * Keeps the raw coordinates of the last touch-down on this tile, so a long press can start
         * the drag under the finger.
         */
        class Holder(val tile: AppTileView) : RecyclerView.ViewHolder(tile) {
            var downRawX = 0f
            var downRawY = 0f
        }

        private val items = mutableListOf<HomeItem>()
        var onLongPress: ((HomeItem) -> Unit)? = null
        /** Wird beim langen Drücken einer Kachel aufgerufen, um das Ziehen zu starten. */
        var onStartDrag: ((HomeItem, View, Float, Float) -> Unit)? = null

        /**
         * Replaces the whole list and rebinds every tile.
         */
        fun submit(list: List<HomeItem>) {
            items.clear(); items.addAll(list); notifyDataSetChanged()
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {
            // The icon size is worked out each time a holder is created, from the grid's current
            // width.
            val tile = AppTileView(
                context, icons,
                iconSizeDp(parent),
                true, false, true,
                prefs.labelSizeSp, prefs.labelFont,
                prefs.iconStyle, prefs.iconCornerRadiusDp
            )
            tile.layoutParams = RecyclerView.LayoutParams(
                RecyclerView.LayoutParams.MATCH_PARENT, context.dp(TILE_HEIGHT_DP)
            )
            // Returning false only records the DOWN position and leaves click and long-click
            // handling to the tile.
            return Holder(tile).also { holder ->
                tile.setOnTouchListener { _, e ->
                    if (e.actionMasked == MotionEvent.ACTION_DOWN) {
                        holder.downRawX = e.rawX
                        holder.downRawY = e.rawY
                    }
                    false
                }
            }
        }

        override fun onBindViewHolder(holder: Holder, position: Int) {
            val entry = items[position]
            holder.tile.bind(entry.packageName, entry.activityName, entry.customLabel ?: entry.label)
            holder.tile.setOnClickListener { onClick(entry) }
            holder.tile.setOnLongClickListener {
                // Langes Drücken startet das Ziehen der App ab der Fingerposition.
                holder.tile.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS)
                // Passes the position recorded at touch-down, since the long-click callback
                // carries no coordinates.
                onStartDrag?.invoke(entry, holder.tile, holder.downRawX, holder.downRawY)
                true
            }
        }

        override fun getItemCount() = items.size

        /** Symbolgröße aus der Spaltenbreite (Breite minus Ordner-Rand) und dem eingestellten Größenfaktor. */
        private fun iconSizeDp(parent: ViewGroup): Int {
            val density = context.resources.displayMetrics.density
            // If the grid has no width yet, this falls back to the screen width minus 28dp. For
            // example, 888px at density 3 minus 84px gives 268dp, so 67dp per column;
            // IconGeometry.squareDp gets that, the 104dp tile height and the size percentage as a
            // factor, such as 1.0 for 100.
            val widthPx = parent.width.takeIf { it > 0 }
                ?: (context.resources.displayMetrics.widthPixels - context.dp(28))
            val innerDp = ((widthPx - context.dp(28)).coerceAtLeast(1)) / density
            return IconGeometry.squareDp(innerDp / COLUMNS, TILE_HEIGHT_DP.toFloat(),
                prefs.iconSizePercent / 100f)
        }

        companion object {
            /**
             * The column count is shared by the grid's layout manager and the per-column icon
             * width.
             */
            const val COLUMNS = 4
            const val TILE_HEIGHT_DP = 104
        }
    }
}
