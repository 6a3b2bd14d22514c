/*
 * Shows a two-page dock that the user swipes sideways. It is a ViewGroup with one LinearLayout row
 * per page; all rows are laid out at the same bounds and moved apart only by translationX. bind()
 * places the given items on stable global slot indices (page * slotsPerPage + frame), picks a
 * start page and rebuilds the rows. In each row, every occupied slot's SlotFrame sends taps to
 * Callbacks and long presses to HomeDrag. Touch handling takes over clearly horizontal swipes and
 * drives dragOffset, and settle() animates to the chosen page and reports it. The drag helpers and
 * dispatchDraw convert between screen X, slot indices and views, and paint the drop marker and
 * page indicator over the icons.
 */
package de.selvotix.launcher.ui.home

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.view.Gravity
import android.view.HapticFeedbackConstants
import android.view.MotionEvent
import android.view.VelocityTracker
import android.view.View
import android.view.ViewConfiguration
import android.view.ViewGroup
import android.view.animation.DecelerateInterpolator
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout

import de.selvotix.launcher.R
import de.selvotix.launcher.core.Prefs
import de.selvotix.launcher.core.UiKit
import de.selvotix.launcher.core.dp
import de.selvotix.launcher.core.dpf
import de.selvotix.launcher.core.toast
import de.selvotix.launcher.data.AppRepository
import de.selvotix.launcher.data.IconLoader
import de.selvotix.launcher.model.HomeItem
import de.selvotix.launcher.model.InternalItems
import de.selvotix.launcher.model.ItemKind
import de.selvotix.launcher.model.LayoutModel

import kotlin.math.abs
import kotlin.math.floor
import kotlin.math.roundToInt

/**
 * Zweiseitige Dock-Leiste. Das Raster bekommt stabile Slots (Position bleibt erhalten).
 */
class DockView(
    context: Context,
    private val prefs: Prefs,
    private val icons: IconLoader,
    private val apps: AppRepository
) : ViewGroup(context) {

    /**
     * Host hooks for taps and page changes; onDockPageChanged has an empty default, so
     * implementers may ignore it. It is called from bind() and after every settle.
     */
    interface Callbacks {
        fun onLaunch(item: HomeItem)
        fun onOpenFolder(item: HomeItem, anchor: View)
        fun onItemMenu(item: HomeItem, anchor: View)
        fun onDockPageChanged(page: Int) {}
    }

    companion object {
        /** Anzahl der Dock-Seiten. */
        const val PAGE_COUNT = 2
        /**
         * Lower and upper bounds in dp for the icon size computed by targetIconDp; MIN_ICON_DP is
         * also the floor in dockIconDp.
         */
        private const val MIN_ICON_DP = 24
        private const val MAX_ICON_DP = 96
        private const val ROW_PADDING_DP = 6f
        private const val BASE_VERTICAL_DP = 16f
        private const val LABEL_EXTRA_DP = 18f
        private const val ICON_PADDING_DP = 4f

        /**
         * Subtracts 6 dp row padding per side, keeps at least 60 dp, divides by the clamped slot
         * count and caps the result at 72 dp. Example: 360 dp wide, 5 slots gives (360 - 12) / 5 =
         * 69.6 dp; 411 dp wide gives 79.96, which is capped to 72.
         */
        fun dockFrameWidthDp(widthDp: Float, slotsPerPage: Int): Float {
            val slots = slotsPerPage.coerceIn(LayoutModel.DOCK_SLOTS_PER_PAGE_MIN, LayoutModel.DOCK_SLOTS_PER_PAGE_MAX)
            val available = (widthDp - ROW_PADDING_DP * 2f).coerceAtLeast(60f)
            return (available / slots).coerceAtMost(72f)
        }

        /**
         * Frame width minus 4 dp, scaled by dockIconSizePercent, rounded and clamped to 24..96.
         * Example: 69.6 - 4 = 65.6 dp at 80 % gives 52.48, so 52 dp.
         */
        private fun targetIconDp(widthDp: Float, slotsPerPage: Int, prefs: Prefs): Int {
            val maxFromWidth = dockFrameWidthDp(widthDp, slotsPerPage) - ICON_PADDING_DP
            val target = maxFromWidth * prefs.dockIconSizePercent / 100f
            return target.roundToInt().coerceIn(MIN_ICON_DP, MAX_ICON_DP)
        }

        /** Label + Grundpadding. */
        private fun verticalReserveDp(prefs: Prefs): Float {
            // The label sp size is added as a plain dp number. Example: labels shown at 12 give 16
            // + 12 + 18 = 46 dp; with labels hidden the reserve is 16 dp.
            val label = if (prefs.showDockLabels) prefs.labelSizeSp + LABEL_EXTRA_DP else 0f
            return BASE_VERTICAL_DP + label
        }

        /**
         * Icon plus vertical reserve, clamped to 56..140 dp. Example: 52 + 46 = 98 dp.
         */
        fun dockHeightDp(widthDp: Float, prefs: Prefs): Int {
            val target = targetIconDp(widthDp, prefs.dockCount, prefs)
            return (target + verticalReserveDp(prefs)).roundToInt().coerceIn(56, 140)
        }

        /** Symbolgröße innerhalb der tatsächlichen Dock-Höhe. */
        fun dockIconDp(widthDp: Float, heightDp: Float, prefs: Prefs): Int {
            // Limits the icon to what the real height leaves after the reserve, but never below 24
            // dp. Example: a 64 dp height with a 46 dp reserve leaves 18, raised to 24, so a 52 dp
            // target becomes 24.
            val target = targetIconDp(widthDp, prefs.dockCount, prefs)
            val maxFromHeight = (heightDp - verticalReserveDp(prefs)).roundToInt().coerceAtLeast(MIN_ICON_DP)
            return target.coerceAtMost(maxFromHeight)
        }
    }

    /**
     * Slot-Container, der sein einziges Kind zentriert und höchstens auf die verfügbare Fläche misst.
     */
    private class SlotFrame(context: Context) : FrameLayout(context) {
        /**
         * Clipping is off so the tile may draw past the frame. A frame stays non-clickable unless
         * buildRow puts an item into it.
         */
        init {
            clipChildren = false
            clipToPadding = false
            isClickable = false
        }

        /**
         * After the normal pass, the first child is measured again with AT_MOST limits of the
         * frame's size minus padding, so a tile can be smaller than the slot but not larger.
         */
        override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec)
            val child = getChildAt(0) ?: return
            if (child.visibility == View.GONE) return
            val availableW = (MeasureSpec.getSize(widthMeasureSpec) - paddingLeft - paddingRight).coerceAtLeast(0)
            val availableH = (MeasureSpec.getSize(heightMeasureSpec) - paddingTop - paddingBottom).coerceAtLeast(0)
            child.measure(
                MeasureSpec.makeMeasureSpec(availableW, MeasureSpec.AT_MOST),
                MeasureSpec.makeMeasureSpec(availableH, MeasureSpec.AT_MOST)
            )
        }

        /**
         * Centres the first child within the frame's own bounds; the padding does not shift this
         * offset.
         */
        override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
            val child = getChildAt(0) ?: return
            val w = child.measuredWidth
            val h = child.measuredHeight
            val left = (r - l - w) / 2
            val top = (b - t - h) / 2
            child.layout(left, top, left + w, top + h)
        }
    }

    /**
     * While null, taps and page changes go nowhere.
     */
    var callbacks: Callbacks? = null
    /**
     * Read at click time, so switching it affects existing frames without a rebuild.
     */
    var editMode: Boolean = false

    /**
     * Always kept in the LayoutModel range; visualSlots always equals slotsPerPage * PAGE_COUNT,
     * and applySlotCount updates both together.
     */
    private var slotsPerPage = prefs.dockCount.coerceIn(LayoutModel.DOCK_SLOTS_PER_PAGE_MIN, LayoutModel.DOCK_SLOTS_PER_PAGE_MAX)
    private var visualSlots = slotsPerPage * PAGE_COUNT
    private var currentPage: Int = 0

    /**
     * Non-null items of slotItems in slot order; itemForView searches only this list.
     */
    private var items: List<HomeItem> = emptyList()
    /**
     * Indexed by global slot, page * slotsPerPage + frame, with null meaning empty. Example: with
     * 5 slots per page, index 7 is page 1, frame 2.
     */
    private var slotItems: List<HomeItem?> = MutableList(visualSlots) { null }
    /** Eine Zeile pro Dock-Seite. */
    private val pages: MutableList<LinearLayout> = mutableListOf()

    // Wisch-/Paging-Zustand
    private var downX = 0f
    private var downY = 0f
    private var swiping = false
    private var activePointerId = MotionEvent.INVALID_POINTER_ID
    /**
     * Horizontal pixel offset added to every row's translation; a negative value shows more of the
     * next page.
     */
    private var dragOffset = 0f
    /**
     * Obtained on each ACTION_DOWN and recycled on UP, CANCEL and detach.
     */
    private var velocity: VelocityTracker? = null
    private var pageAnimator: ValueAnimator? = null
    /**
     * Minimum movement in pixels before a drag counts as a swipe.
     */
    private val touchSlop = ViewConfiguration.get(context).scaledTouchSlop
    /**
     * Fling speeds in pixels per second: minFling decides a page flip on release, maxFling caps
     * the computed velocity.
     */
    private val minFling = ViewConfiguration.get(context).scaledMinimumFlingVelocity.toFloat()
    private val maxFling = ViewConfiguration.get(context).scaledMaximumFlingVelocity.toFloat()

    /**
     * Frame index within dropPage, or -1; dispatchDraw draws the marker only while dropActive is
     * set.
     */
    private var dropSlot = -1
    private var dropPage = 0
    private var dropActive = false
    private val density = resources.displayMetrics.density

    private val highlight = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.parseColor("#443D8BFF"); style = Paint.Style.FILL
    }
    private val highlightStroke = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = UiKit.ACCENT_LIGHT; style = Paint.Style.STROKE; strokeWidth = 1.5f * density
    }
    private val dotPaint = Paint(Paint.ANTI_ALIAS_FLAG)

    init {
        clipChildren = true
        clipToPadding = true
        setWillNotDraw(false) // fuer Drop-Highlight + Seitenpunkte
        // Applies the background choice from prefs right away.
        updateBackground()
    }

    /** Styling nur setzen, wenn gewünscht — sonst bleibt die ganze Leiste vollständig transparent. */
    private fun updateBackground() {
        // prefs.showDockBackground is read on every call, so the calls in bind, onAttachedToWindow
        // and onSizeChanged pick up changes to the preference.
        background = if (prefs.showDockBackground) {
            UiKit.rounded(Color.parseColor("#D90B1220"), context.dpf(26), Color.parseColor("#2A466F"), 1f)
        } else null
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        updateBackground()
    }

    /** Bindet die Dock-Items; ist die gewünschte Seite leer, wird die andere Seite mit Apps gewählt. */
    fun bind(dockItems: List<HomeItem>, startPage: Int = 0) {
        // Runs first because resolveSlots and pageAppCount depend on slotsPerPage and visualSlots.
        applySlotCount(prefs.dockCount)
        // resolveSlots also writes the chosen slot back into each item's dockSlot.
        slotItems = resolveSlots(dockItems)
        items = slotItems.filterNotNull()
        // Example: a request for page 0 when page 0 is empty and page 1 holds apps gives page 1;
        // if both pages are empty, the requested page is kept.
        val requested = startPage.coerceIn(0, PAGE_COUNT - 1)
        val target = when {
            pageAppCount(requested) > 0 -> requested
            requested == 0 && pageAppCount(1) > 0 -> 1
            requested != 0 && pageAppCount(0) > 0 -> 0
            else -> requested
        }.coerceIn(0, PAGE_COUNT - 1)
        // A running page animation ends first, so its end action cannot replace the page chosen here.
        pageAnimator?.cancel()
        currentPage = target
        dragOffset = 0f
        rebuildPages()
        updateBackground()
        // Reported even when the page did not change.
        callbacks?.onDockPageChanged(currentPage)
    }

    /**
     * Only requests a layout when the clamped count actually changes; the caller rebuilds the
     * rows.
     */
    private fun applySlotCount(value: Int) {
        val clamped = value.coerceIn(LayoutModel.DOCK_SLOTS_PER_PAGE_MIN, LayoutModel.DOCK_SLOTS_PER_PAGE_MAX)
        if (clamped == slotsPerPage) return
        slotsPerPage = clamped
        visualSlots = slotsPerPage * PAGE_COUNT
        requestLayout()
    }

    /** Stabile Slots: gültige, freie Positionen bleiben erhalten, sonst wird der erste freie Slot belegt. */
    private fun resolveSlots(dockItems: List<HomeItem>): List<HomeItem?> {
        // Sorts by dockSlot and keeps at most visualSlots items, so the highest slots drop out
        // when there are too many. Example with 10 slots: dockSlots 3, 3 and 12 end in slots 3, 0
        // and 1, because the second 3 is taken and 12 is out of range.
        val slots = arrayOfNulls<HomeItem>(visualSlots)
        val sorted = dockItems.sortedBy { it.dockSlot }.take(visualSlots)
        for (item in sorted) {
            val s = if (item.dockSlot in 0 until visualSlots && slots[item.dockSlot] == null) {
                item.dockSlot
            } else {
                slots.indexOfFirst { it == null }
            }
            // Because of take(visualSlots), a free slot is always found here. The assignment
            // writes the caller's HomeItem objects.
            if (s >= 0) { item.dockSlot = s; slots[s] = item }
        }
        return slots.toList()
    }

    /** Item an einem Slotindex (für Bearbeitungsmodus-Drag). */
    fun itemAtSlot(slot: Int): HomeItem? = slotItems.getOrNull(slot)

    /** Gesamtzahl der Dock-Slots über alle Seiten. */
    fun maxItems(): Int = visualSlots

    /** Erster freier Slot, -1 wenn keiner frei ist. */
    fun freeSlot(dockItems: List<HomeItem>): Int {
        // Works on the given list, not on slotItems, and also rewrites the dockSlot of those
        // items.
        val slots = resolveSlots(dockItems)
        return slots.indexOfFirst { it == null }
    }

    fun currentDockPage(): Int = currentPage

    // ---- Aufbau ----------------------------------------------------------

    private fun rebuildPages() {
        // The cancel lets the running animator finish first, and then the old rows and frames are
        // discarded. Each new row's tag holds its page index.
        pageAnimator?.cancel()
        removeAllViews()
        pages.clear()
        for (p in 0 until PAGE_COUNT) {
            val row = buildRow(p)
            row.tag = p
            pages += row
            addView(row, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        }
        // Places the new rows at once, using currentPage and dragOffset.
        applyTranslation()
        requestLayout()
        invalidate()
    }

    /**
     * Counts occupied slots in the page's range; out-of-range indices count as empty.
     */
    private fun pageAppCount(page: Int): Int {
        val base = page * slotsPerPage
        return (0 until slotsPerPage).count { slotItems.getOrNull(base + it) != null }
    }

    /**
     * Every page currently has slotsPerPage frames, so all page positions are computed the same
     * way.
     */
    private fun pageFrameCount(page: Int): Int {
        return slotsPerPage
    }

    /** Baut eine Seite mit allen Slot-Frames; leere Slots bleiben leer und nicht klickbar. */
    private fun buildRow(page: Int): LinearLayout {
        // Every slot gets a frame so positions stay fixed; empty frames get no listeners, so
        // touches on them fall through to the DockView.
        return LinearLayout(context).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.CENTER
            clipChildren = true
            setPadding(context.dp(ROW_PADDING_DP), context.dp(5), context.dp(ROW_PADDING_DP), context.dp(5))

            // Both sizes come from the current width, or the screen width before layout; this is
            // why onSizeChanged rebuilds when the width changes.
            val iconSize = dockIconSize()
            val frameW = slotWidthPx()
            val base = page * slotsPerPage
            for (i in 0 until slotsPerPage) {
                val slotIndex = base + i
                val item = slotItems.getOrNull(slotIndex)
                val frame = SlotFrame(context)
                if (item != null) {
                    val view = buildItemView(item, iconSize)
                    frame.addView(view)
                    frame.isClickable = true
                    // Accessibility reads the frame, which is the clickable element.
                    frame.contentDescription = view.contentDescription
                    frame.setOnClickListener {
                        // Edit mode is checked before the folder case, so in edit mode folders
                        // open the item menu too.
                        when {
                            editMode -> callbacks?.onItemMenu(item, frame)
                            item.kind == ItemKind.FOLDER -> callbacks?.onOpenFolder(item, frame)
                            else -> callbacks?.onLaunch(item)
                        }
                    }
                    // The drag receives the inner tile view, not the frame, and returning true
                    // consumes the long press.
                    frame.setOnLongClickListener { startDockDrag(view, item); true }
                }
                addView(frame, frameParams(frameW))
            }
        }
    }

    /** Layout-Parameter eines Slots: feste Breite, volle Höhe. */
    private fun frameParams(frameW: Int): LayoutParams =
        LayoutParams(frameW, LayoutParams.MATCH_PARENT)

    /**
     * Builds a drawer button, a folder preview or an app tile. Each is tagged with item.id so that
     * itemForView and viewForItem can match it, and each stays passive because the frame handles
     * input.
     */
    private fun buildItemView(item: HomeItem, iconSize: Int): View {
        if (InternalItems.isDrawer(item)) return buildDrawerButton(iconSize).apply {
            tag = item.id
            isClickable = false
            isLongClickable = false
        }
        if (item.kind == ItemKind.FOLDER) {
            return FolderPreviewView(context, item, icons, prefs.showDockLabels, prefs.labelSizeSp, prefs.labelFont, prefs.iconStyle, prefs.iconCornerRadiusDp).apply {
                contentDescription = "Ordner ${item.folderName}"
                tag = item.id
                isClickable = false
                isLongClickable = false
            }
        }
        return AppTileView(context, icons, iconSize, prefs.showDockLabels, labelSizeSp = prefs.labelSizeSp, labelFont = prefs.labelFont, iconStyle = prefs.iconStyle, cornerRadiusDp = prefs.iconCornerRadiusDp).apply {
            gravity = Gravity.CENTER
            tag = item.id
            val entry = apps.find(item.packageName, item.activityName)
            // Label fallback: custom label, then the repository label, then the text after the
            // last dot of the activity name.
            val label = item.customLabel ?: entry?.label ?: item.activityName.substringAfterLast('.')
            bind(item.packageName, item.activityName, label)
            contentDescription = label
            // Klicks laufen über den SlotFrame; die Kachel selbst bleibt passiv.
            isClickable = false
            isLongClickable = false
        }
    }

    private fun buildDrawerButton(iconSize: Int): View {
        // The icon is iconSize dp square and centred; the outer FrameLayout has no fixed size here
        // and is bounded by SlotFrame's AT_MOST measure.
        val size = context.dp(iconSize)
        return FrameLayout(context).apply {
            background = UiKit.ripple(
                UiKit.rounded(Color.parseColor("#2E3D8BFF"), context.dpf(14)),
                Color.parseColor("#663D8BFF")
            )
            contentDescription = "Alle Apps"
            isClickable = false
            addView(ImageView(context).apply {
                setImageResource(R.drawable.ic_apps)
                setColorFilter(Color.WHITE)
                scaleType = ImageView.ScaleType.FIT_CENTER
            }, FrameLayout.LayoutParams(size, size, Gravity.CENTER))
        }
    }

    private fun slotWidthPx(): Int {
        // Example: 1080 px at density 3 gives 360 dp, a 69.6 dp frame and 208.8, so 209 px.
        val widthDp = if (width > 0) width / density else resources.displayMetrics.widthPixels / density
        return (dockFrameWidthDp(widthDp, slotsPerPage) * density).roundToInt().coerceAtLeast(1)
    }

    private fun dockIconSize(): Int {
        val widthDp = if (width > 0) width / density else resources.displayMetrics.widthPixels / density
        // Uses the computed dock height, not the measured one, so the icon is reduced only when
        // the 56..140 dp clamp cuts the height.
        val heightDp = dockHeightDp(widthDp, prefs).toFloat()
        return dockIconDp(widthDp, heightDp, prefs)
    }

    // ---- Drag aus dem Dock starten ----------------------------------------

    private fun startDockDrag(view: View, item: HomeItem) {
        // While the desktop is locked, a long press only shows a message.
        if (prefs.lockDesktop) {
            context.toast("Startbildschirm ist gesperrt"); return
        }
        // Passes the centre of the tile on screen as raw coordinates; fromPage -1 with fromDock
        // true marks the dock as the source.
        val loc = IntArray(2); view.getLocationOnScreen(loc)
        view.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS)
        HomeDrag.start(view, item, fromPage = -1, fromDock = true,
            rawX = loc[0] + view.width / 2f, rawY = loc[1] + view.height / 2f)
    }

    // ---- Positions-Helfer fuers Draggen ----------------------------------

    fun itemForView(view: View): HomeItem? {
        // Works only with views whose tag is a String id, meaning the inner tiles and not the
        // frames.
        val id = view.tag as? String ?: return null
        return items.firstOrNull { it.id == id }
    }

    // Dock-Item-Views auf beiden Seiten suchen
    fun viewForItem(id: String): View? {
        // Searches both pages and returns the inner view, not its SlotFrame.
        for (row in pages) {
            for (i in 0 until row.childCount) {
                val frame = row.getChildAt(i) as? SlotFrame ?: continue
                val v = frame.getChildAt(0) ?: continue
                if (v.tag == id) return v
            }
        }
        return null
    }

    /** Globaler Dock-Slot unter einer X-Koordinate (berücksichtigt aktuelle Seite). */
    fun slotIndexAt(x: Float): Int {
        // x is in this view's coordinates, and dragOffset is not applied. Example: width 1080,
        // frame 209, 5 frames gives start 17.5; x 500 gives floor(482.5 / 209) = 2, so slot
        // currentPage * 5 + 2. An x left of the start gives a negative frame and -1.
        if (width <= 0) return -1
        val info = pageLayoutInfo(currentPage)
        if (info.third <= 0) return -1
        val frame = floor((x - info.first) / info.second).toInt()
        return if (frame in 0 until info.third) frameToSlot(currentPage, frame) else -1
    }

    /** Markiert einen globalen Slot als Drop-Ziel (null oder ungültig = kein Marker). */
    fun setDropTarget(index: Int?) {
        // Splits the global index into page and local frame. Example: index 7 with 5 per page
        // gives page 1, frame 2. A null or out-of-range index clears the marker.
        dropActive = index != null && index in 0 until visualSlots
        dropPage = if (dropActive) index!! / slotsPerPage else currentPage
        dropSlot = if (dropActive) index!! % slotsPerPage else -1
        invalidate()
    }

    // ---- Wischseiten -----------------------------------------------------

    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
        when (ev.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                // Cancelling still runs the animator's end listener, so a touch during an
                // animation snaps to that animation's target page.
                pageAnimator?.cancel()
                downX = ev.x; downY = ev.y; swiping = false
                activePointerId = ev.getPointerId(0)
                // A fresh tracker for each gesture, fed starting with the down event.
                velocity?.recycle(); velocity = VelocityTracker.obtain().also { it.addMovement(ev) }
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                velocity?.recycle(); velocity = null
            }
            MotionEvent.ACTION_MOVE -> {
                velocity?.addMovement(ev)
                val dx = ev.x - downX; val dy = ev.y - downY
                // Nur eindeutig horizontale Wischer werden abgefangen.
                if (!swiping && abs(dx) > touchSlop && abs(dx) > abs(dy) * 1.15f) {
                    // Returning true sends the rest of the gesture to onTouchEvent; the parent may
                    // not take it over until the finger is lifted. Example: dx 20 and dy 15 pass
                    // the angle test, because 20 > 17.25.
                    swiping = true
                    parent?.requestDisallowInterceptTouchEvent(true)
                    return true
                }
            }
        }
        return false
    }

    /**
     * Always returns true so the view keeps gestures that begin on empty slots. Here only the
     * horizontal slop is tested, with no angle check.
     */
    override fun onTouchEvent(event: MotionEvent): Boolean {
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                downX = event.x; downY = event.y; swiping = false
                activePointerId = event.getPointerId(0)
                velocity?.recycle(); velocity = VelocityTracker.obtain().also { it.addMovement(event) }
            }
            MotionEvent.ACTION_MOVE -> {
                velocity?.addMovement(event)
                if (!swiping && abs(event.x - downX) > touchSlop) swiping = true
                if (swiping) {
                    // dragOffset follows the finger, limited by constrainedOffset.
                    dragOffset = constrainedOffset(event.x - downX)
                    applyTranslation()
                }
            }
            MotionEvent.ACTION_UP -> {
                velocity?.addMovement(event)
                // Velocity in pixels per second, capped at maxFling.
                velocity?.computeCurrentVelocity(1000, maxFling)
                val vx = velocity?.xVelocity ?: 0f
                velocity?.recycle(); velocity = null
                if (swiping) {
                    val pageW = width.coerceAtLeast(1)
                    // The distance branches are checked first, so a drag past 20 % to the left
                    // wins over a rightward fling. Example: width 1080 gives a threshold of 216
                    // px; dragging -100 px with -2000 px/s flips to the next page, and coerceIn
                    // keeps the page in 0..1.
                    val target = when {
                        dragOffset < -pageW * 0.20f || vx < -minFling -> currentPage + 1
                        dragOffset > pageW * 0.20f || vx > minFling -> currentPage - 1
                        else -> currentPage
                    }.coerceIn(0, PAGE_COUNT - 1)
                    settle(target, animate = true)
                }
                swiping = false
                // Hands interception back to the parent once the gesture ends.
                parent?.requestDisallowInterceptTouchEvent(false)
            }
            MotionEvent.ACTION_CANCEL -> {
                velocity?.recycle(); velocity = null
                // A cancelled gesture springs back to the current page.
                settle(currentPage, animate = true)
                swiping = false
                parent?.requestDisallowInterceptTouchEvent(false)
            }
        }
        return true
    }

    /** Erlaubt ein deutlich sichtbares Anziehen an den Randseiten, bleibt aber begrenzt. */
    private fun constrainedOffset(dx: Float): Float {
        // Allows an 18 % pull past the outer edge. Example: width 1000 on page 0 allows
        // -1000..180; on page 1 it allows -180..1000.
        val w = width.coerceAtLeast(1).toFloat()
        return if (currentPage == 0) dx.coerceIn(-w, w * 0.18f) else dx.coerceIn(-w * 0.18f, w)
    }

    private fun applyTranslation() {
        if (pages.isEmpty()) return
        val pageWidth = width.toFloat()
        // Before layout there is no width, so only the current page is shown, without an offset.
        if (pageWidth <= 0f) {
            pages.forEachIndexed { p, row ->
                row.translationX = 0f
                row.visibility = if (p == currentPage) VISIBLE else INVISIBLE
            }
            return
        }
        // Example: width 1080, currentPage 0, dragOffset -300 place page 0 at -300 and page 1 at
        // 780. With two pages, both rows stay visible.
        pages.forEachIndexed { p, row ->
            row.translationX = (p - currentPage) * pageWidth + dragOffset
            // Nur benachbarte Seiten bleiben sichtbar, weiter entfernte werden ausgeblendet.
            row.visibility = if (abs(p - currentPage) <= 1) VISIBLE else INVISIBLE
        }
    }

    private fun settle(target: Int, animate: Boolean) {
        // A running animation ends first, and its end listener sets currentPage, so fromPage reads
        // the settled page.
        pageAnimator?.cancel()
        val fromPage = currentPage
        // Without animation, or without a width, the page switches at once.
        if (!animate || width <= 0) {
            currentPage = target; dragOffset = 0f; applyTranslation(); notifyPage(); return
        }
        // The end offset puts the target row exactly at x 0; the end listener then sets
        // currentPage to target with offset 0, so the switch causes no visual jump.
        val end = when {
            target > fromPage -> -width.toFloat()
            target < fromPage -> width.toFloat()
            else -> 0f
        }
        pageAnimator = ValueAnimator.ofFloat(dragOffset, end).apply {
            duration = 230
            interpolator = DecelerateInterpolator(1.7f)
            // Each frame writes the animated value into dragOffset and moves the rows again.
            addUpdateListener { dragOffset = it.animatedValue as Float; applyTranslation() }
            addListener(object : AnimatorListenerAdapter() {
                override fun onAnimationEnd(animation: Animator) {
                    currentPage = target
                    dragOffset = 0f
                    applyTranslation(); notifyPage()
                }
            })
            start()
        }
    }

    /**
     * Reported after every settle, even when the page is unchanged; the haptic tick fires only
     * when page 1 is reached.
     */
    private fun notifyPage() {
        callbacks?.onDockPageChanged(currentPage)
        if (currentPage == 1) performHapticFeedback(HapticFeedbackConstants.CLOCK_TICK)
    }

    // ---- Layout ----------------------------------------------------------

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // The given width is used whatever the mode.
        val w = MeasureSpec.getSize(widthMeasureSpec)
        // Ohne Höhenvorgabe (UNSPECIFIED) gilt eine Standardhöhe von 64 dp.
        val h = if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.UNSPECIFIED) context.dp(64)
                else MeasureSpec.getSize(heightMeasureSpec)
        setMeasuredDimension(w, h)
        // Every row is measured at exactly the dock's full size.
        val pageW = MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY)
        val pageH = MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY)
        for (i in 0 until childCount) getChildAt(i).measure(pageW, pageH)
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        // All rows share the same bounds; only translationX separates them.
        for (i in 0 until childCount) getChildAt(i).layout(0, 0, r - l, b - t)
        applyTranslation()
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        updateBackground()
        // Frame widths and icon sizes were fixed at build time from the old width, so the rows are
        // rebuilt.
        if (w != oldw) rebuildPages() // Frame-Breite hat sich geändert
        applyTranslation()
    }

    // ---- Zeichnen: Seitenpunkte + Drop-Highlight -------------------------

    /**
     * Zeichnet nach den Icons das Drop-Highlight und, wenn Seite 2 belegt ist, die Seitenanzeige.
     */
    override fun dispatchDraw(canvas: Canvas) {
        // Children are drawn first, so the marker and indicator paint over the icons.
        super.dispatchDraw(canvas) // Icons zuerst
        if (width <= 0) return
        if (dropActive && dropSlot in 0 until slotsPerPage) {
            val info = pageLayoutInfo(dropPage)
            val visualSlot = dropPage * slotsPerPage + dropSlot
            val frame = slotToFrame(dropPage, visualSlot)
            if (frame in 0 until info.third) {
                // The marker follows the swipe, moving with its page.
                val pageShift = (dropPage - currentPage) * width + dragOffset
                // The marker is inset 2 dp on each side and 4 dp top and bottom; the corner radius
                // of 18 is in pixels.
                val l = info.first + frame * info.second + pageShift + 2 * density
                val r = l + info.second - 4 * density
                val rect = RectF(l, 4 * density, r, height - 4 * density)
                canvas.drawRoundRect(rect, 18f, 18f, highlight)
                canvas.drawRoundRect(rect, 18f, 18f, highlightStroke)
            }
        }
        // The indicator is drawn only when some slot on page 1 is occupied.
        val hasPage2 = slotItems.drop(slotsPerPage).any { it != null }
        if (hasPage2) {
            val lineStyle = prefs.pageIndicatorStyle == "lines"
            // The indicator sits 3.5 dp above the bottom edge.
            val cy = height - 3.5f * density; val gap = (if (lineStyle) 20f else 7f) * density
            for (p in 0 until PAGE_COUNT) {
                dotPaint.color = if (p == currentPage) UiKit.ACCENT_LIGHT else Color.parseColor("#55FFFFFF")
                // Dots are 7 dp apart and centred: page 0 at -3.5 dp, page 1 at +3.5 dp from the
                // middle. Lines are 20 dp apart, so the 18 and 10 dp lines keep a gap.
                val cx = width / 2f + (p - 0.5f) * gap
                if (lineStyle) {
                    // Aktive Seite als längere Linie.
                    val w = (if (p == currentPage) 9f else 5f) * density
                    val h = 1.5f * density
                    canvas.drawRoundRect(cx - w, cy - h / 2f, cx + w, cy + h / 2f, h / 2f, h / 2f, dotPaint)
                } else {
                    // Dots have a 1.6 dp radius, in both the active and inactive colour.
                    canvas.drawCircle(cx, cy, 1.6f * density, dotPaint)
                }
            }
        }
    }

    /**
     * Example: page 1, frame 2 with 5 per page gives slot 7; a frame outside the page gives -1.
     */
    private fun frameToSlot(page: Int, frame: Int) =
        if (frame in 0 until slotsPerPage) page * slotsPerPage + frame else -1

    /**
     * Inverse of frameToSlot; returns -1 when the slot is not on that page.
     */
    private fun slotToFrame(page: Int, visualSlot: Int): Int {
        val local = visualSlot - page * slotsPerPage
        return if (local in 0 until slotsPerPage) local else -1
    }

    /** Startkoordinate, Frame-Breite und echte Frame-Anzahl für die Seitenpositionierung. */
    private fun pageLayoutInfo(page: Int): Triple<Float, Float, Int> {
        // Returns the left start of the centred frames, the frame width in pixels and the frame
        // count.
        val count = pageFrameCount(page)
        val frameW = slotWidthPx().toFloat()
        return Triple((width - count * frameW) / 2f, frameW, count)
    }

    override fun onDetachedFromWindow() {
        // Cancelling still runs the end listener; the velocity tracker is released here as well.
        pageAnimator?.cancel()
        velocity?.recycle(); velocity = null
        super.onDetachedFromWindow()
    }
}
