/*
 * Lays home-screen pages side by side in one horizontal strip and moves between them by scrolling
 * the container, not by moving the pages. Touch passes through onInterceptTouchEvent, which
 * decides when to take a gesture from the pages, and then onTouchEvent, which scrolls on
 * horizontal drags, snaps to a page on release and reports long presses, double taps and swipes on
 * empty space through the public callbacks. The two handlers share one set of gesture flags, set
 * by beginGesture and cleared by cleanupGesture. Every scroll change re-runs the infinite-scroll
 * edge layout and the page effect chosen in prefs.
 */
package de.selvotix.launcher.ui.home

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ValueAnimator
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.view.HapticFeedbackConstants
import android.view.MotionEvent
import android.view.VelocityTracker
import android.view.ViewConfiguration
import android.view.ViewGroup
import android.view.animation.DecelerateInterpolator
import de.selvotix.launcher.core.Prefs
import de.selvotix.launcher.core.dp

class HomePager(context: Context, private val prefs: Prefs) : ViewGroup(context) {
    /**
     * Start point of the primary pointer for the current gesture. It is moved when a second finger
     * lands or the primary finger lifts, so deltas are always measured from the latest origin.
     */
    private var downX = 0f; private var downY = 0f
    private var lastX = 0f; private var lastY = 0f
    /**
     * Pointer ids are -1 when no pointer is being tracked.
     */
    private var activePointerId = -1
    private var secondPointerId = -1
    private var secondDownX = 0f; private var secondDownY = 0f
    /**
     * The downTime of the gesture being tracked, or -1 when there is none; beginGesture compares
     * against it so a gesture is set up only once.
     */
    private var gestureDownTime = -1L
    /**
     * Posted 460 ms after a down on empty space. It fires only if the gesture has not become a
     * drag, a vertical swipe or a multi-touch gesture, and the pointer is still within touchSlop
     * of the down point on both axes.
     */
    private val longPressRunnable = Runnable {
        if (!dragging && !verticalGesture && downOnEmpty && !multiTouchUsed && !twoFingerFired &&
            kotlin.math.abs(lastY - downY) < touchSlop && kotlin.math.abs(lastX - downX) < touchSlop) {
            longPressFired = true
            performHapticFeedback(HapticFeedbackConstants.LONG_PRESS)
            // The coordinates passed out are in the pager's own view space, not page-local space.
            onEmptyLongPress?.invoke(lastX, lastY)
        }
    }
    private var dragging = false
    private var verticalGesture = false
    private var downOnWidget = false
    private var downOnEmpty = false
    /**
     * Once set, the release no longer counts as a swipe or a tap.
     */
    private var longPressFired = false
    /**
     * Time of the last page flip made by flipForDrag, used to space flips at least 320 ms apart.
     */
    private var lastFlipAt = 0L
    /**
     * multiTouchUsed marks that any second finger touched during this gesture; twoFingerFired
     * makes the two-finger swipe report at most once per gesture.
     */
    private var multiTouchUsed = false
    private var twoFingerFired = false
    /**
     * Page shown at gesture start; the release logic moves at most one page from here.
     */
    private var dragStartPage = 0
    /**
     * A getter, so the 36 dp value is converted to pixels again on each read.
     */
    private val twoFingerSlop get() = dp(context, 36)
    /**
     * Time and position of the last single tap on empty space, which a second tap is compared
     * against for a double tap.
     */
    private var lastTapTime = 0L; private var lastTapX = 0f; private var lastTapY = 0f
    private val touchSlop = ViewConfiguration.get(context).scaledTouchSlop
    private val minFling = ViewConfiguration.get(context).scaledMinimumFlingVelocity.toFloat()
    private val maxFling = ViewConfiguration.get(context).scaledMaximumFlingVelocity.toFloat()
    private var velocityTracker: VelocityTracker? = null
    private var animator: ValueAnimator? = null
    private val handler = Handler(Looper.getMainLooper())
    private var notifiedPage = 0

    /**
     * Boolean arguments of onEmptySwipe and onEmptyTwoFingerSwipe are true for upward movement.
     */
    var onPageChanged: ((Int) -> Unit)? = null
    var onEmptyLongPress: ((Float, Float) -> Unit)? = null
    var onEmptyDoubleTap: (() -> Unit)? = null
    var onEmptySwipe: ((Boolean) -> Unit)? = null
    var onEmptyTwoFingerSwipe: ((Boolean) -> Unit)? = null
    var onSizeChangedCallback: ((Int, Int) -> Unit)? = null

    /**
     * clipChildren is off so pages scaled, rotated or translated by updateEffects may draw outside
     * their slots; the pager itself draws nothing.
     */
    init { isClickable = true; clipChildren = false; clipToPadding = false; setWillNotDraw(true) }

    /**
     * Child index is the page index, and each page takes one width-sized slot in order.
     */
    fun addPageView(view: PageView) { addView(view); requestLayout() }
    /**
     * Cancels any running page animation before the pages are removed and the scroll returns to
     * the start.
     */
    fun clearPages() { animator?.cancel(); removeAllViews(); scrollTo(0, 0) }
    fun pageViewAt(index: Int): PageView? = getChildAt(index) as? PageView
    fun currentPageView(): PageView? = pageViewAt(currentPage)

    /**
     * Rounds the scroll position to the nearest page: with width 1080 and scrollX 1700, (1700 +
     * 540) / 1080 = 2.07 gives page 2. The result stays in range even with no pages.
     */
    var currentPage: Int
        get() = if (width > 0) ((scrollX + width / 2f) / width).toInt().coerceIn(0, (childCount - 1).coerceAtLeast(0)) else 0
        set(value) = setPage(value, false)

    /**
     * Out-of-range indices are clamped, so asking for page -1 or page childCount settles on the
     * edge page instead.
     */
    fun setPage(index: Int, animate: Boolean) {
        val target = index.coerceIn(0, (childCount - 1).coerceAtLeast(0))
        val targetX = width * target
        animator?.cancel()
        // The immediate path also restores normal slots, which undoes any wrap placement of the
        // edge pages.
        if (!animate || width == 0) { resetPositions(); scrollTo(targetX, 0); notifyPage(target); return }
        // Animates from the current scroll over 300 ms and reports the page only when the
        // animation ends.
        animator = ValueAnimator.ofInt(scrollX, targetX).apply {
            duration = 300; interpolator = DecelerateInterpolator(1.5f)
            addUpdateListener { scrollTo(it.animatedValue as Int, 0) }
            addListener(object : AnimatorListenerAdapter() {
                // Android's Animator.cancel() also delivers onAnimationEnd, so a cancelled
                // animation still reports its target page.
                override fun onAnimationEnd(animation: Animator) { notifyPage(target) }
            })
            start()
        }
    }

    /**
     * A negative direction goes back a page and a positive one goes forward. Repeated calls within
     * 320 ms are ignored, so a held direction steps through pages one at a time.
     */
    fun flipForDrag(direction: Int) {
        val now = System.currentTimeMillis()
        if (now - lastFlipAt < 320) return
        val last = (childCount - 1).coerceAtLeast(0)
        // With infinite scroll on and at least two pages, stepping past either end wraps around
        // instead of stopping.
        if (prefs.infiniteScroll && childCount > 1) {
            if (direction < 0 && currentPage == 0) { lastFlipAt = now; wrapToLast(); return }
            if (direction > 0 && currentPage == last) { lastFlipAt = now; wrapToFirst(); return }
        }
        val target = (currentPage + direction).coerceIn(0, last)
        if (target != currentPage) {
            lastFlipAt = now
            setPage(target, true)
        }
    }

    /**
     * Scrolls left to -width, where applyWrapPositions has placed the last page. When the
     * animation ends it restores normal slots and jumps to the last page's real slot, which looks
     * the same. With 4 pages of width 1000, it ends at -1000 and then jumps to 3000.
     */
    private fun wrapToLast() {
        if (childCount < 2 || width <= 0) return
        animator?.cancel()
        val w = width
        animator = ValueAnimator.ofInt(scrollX, -w).apply {
            duration = 300; interpolator = DecelerateInterpolator(1.5f)
            addUpdateListener { scrollTo(it.animatedValue as Int, 0) }
            addListener(object : AnimatorListenerAdapter() {
                override fun onAnimationEnd(animation: Animator) {
                    resetPositions(); scrollTo((childCount - 1) * w, 0); notifyPage(childCount - 1)
                }
            })
            start()
        }
    }

    /**
     * The mirror of wrapToLast: it scrolls to childCount * width, where the first page is placed,
     * and then jumps back to 0.
     */
    private fun wrapToFirst() {
        if (childCount < 2 || width <= 0) return
        animator?.cancel()
        val w = width
        animator = ValueAnimator.ofInt(scrollX, childCount * w).apply {
            duration = 300; interpolator = DecelerateInterpolator(1.5f)
            addUpdateListener { scrollTo(it.animatedValue as Int, 0) }
            addListener(object : AnimatorListenerAdapter() {
                override fun onAnimationEnd(animation: Animator) {
                    resetPositions(); scrollTo(0, 0); notifyPage(0)
                }
            })
            start()
        }
    }

    /**
     * Puts every page back in its own slot i * width, undoing any wrap placement.
     */
    private fun resetPositions() {
        val w = width
        if (w <= 0) return
        for (i in 0 until getChildCount()) getChildAt(i).layout(i * w, 0, (i + 1) * w, height)
    }

    // With infinite scroll, the first or last page is laid out beyond the edge so it shows while wrapping.
    private fun applyWrapPositions() {
        if (childCount < 2 || width <= 0) return
        val w = width
        val first = getChildAt(0)
        val last = getChildAt(childCount - 1)
        // The last page fills the gap left of page 0 only while the scroll is left of 0; otherwise
        // both edge pages go back to their normal slots.
        if (prefs.infiniteScroll && scrollX < 0) last.layout(-w, 0, 0, height)
        else if (prefs.infiniteScroll && scrollX > (childCount - 1) * w) first.layout(childCount * w, 0, (childCount + 1) * w, height)
        else { first.layout(0, 0, w, height); last.layout((childCount - 1) * w, 0, childCount * w, height) }
    }

    /**
     * The page is reported whether or not it changed.
     */
    private fun notifyPage(page: Int) { notifiedPage = page; onPageChanged?.invoke(page) }
    /**
     * Converts a touch x into the current page's own coordinates by adding the scroll and
     * subtracting the page's left edge.
     */
    private fun localX(ev: MotionEvent): Float = currentPageView()?.let { ev.x + scrollX - it.left } ?: ev.x

    /**
     * Every page is measured to exactly the pager's full size.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val w = MeasureSpec.getSize(widthMeasureSpec); val h = MeasureSpec.getSize(heightMeasureSpec)
        setMeasuredDimension(w, h)
        for (i in 0 until childCount) {
            getChildAt(i).measure(
                MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY)
            )
        }
    }

    /**
     * Pages go into consecutive slots first, and then the wrap placement and effects are applied
     * again, because a fresh layout would otherwise undo them.
     */
    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        for (i in 0 until childCount) getChildAt(i).layout(i * width, 0, (i + 1) * width, height)
        applyWrapPositions(); updateEffects()
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) { super.onSizeChanged(w, h, oldw, oldh); onSizeChangedCallback?.invoke(w, h) }

    // A quick, short horizontal flick that started on a widget still flips the page.
    private fun isFastHorizontalFlick(dx: Float, ev: MotionEvent): Boolean {
        // The elapsed time is clamped to at least 1 ms. Only gestures younger than
        // FAST_FLICK_WINDOW_MS can count as a flick.
        val dt = (ev.eventTime - gestureDownTime).coerceAtLeast(1L)
        if (dt > FAST_FLICK_WINDOW_MS) return false
        // Needs computeCurrentVelocity to have been called first. It converts px/s to dp/s, so
        // 1200 px/s at density 3 gives 400 dp/s, which passes the 350 threshold.
        val vx = kotlin.math.abs(velocityTracker?.xVelocity ?: 0f) / context.resources.displayMetrics.density
        return kotlin.math.abs(dx) > dp(context, FAST_FLICK_DISTANCE_DP) && vx >= FAST_FLICK_VELOCITY_DP_PER_S
    }

    private fun beginGesture(ev: MotionEvent) {
        // ACTION_DOWN can reach both onInterceptTouchEvent and onTouchEvent, and the matching
        // downTime stops the second call from resetting state again.
        if (gestureDownTime == ev.downTime) return
        gestureDownTime = ev.downTime
        animator?.cancel()
        activePointerId = ev.getPointerId(0)
        secondPointerId = -1
        downX = ev.x; downY = ev.y; lastX = ev.x; lastY = ev.y
        dragging = false; verticalGesture = false; longPressFired = false; multiTouchUsed = false; twoFingerFired = false
        dragStartPage = currentPage
        val page = currentPageView()
        val lx = localX(ev)
        // A touch on a resize handle does not count as a touch on a widget, even when it lies over
        // one.
        downOnWidget = page?.resizeHandleAt(lx, ev.y) != true && page?.widgetAt(lx, ev.y) != null
        // Empty means no item of any kind under the finger, as reported by the page.
        downOnEmpty = page?.itemAt(lx, ev.y) == null
        // A new VelocityTracker is obtained for each gesture, and the old one is recycled.
        velocityTracker?.recycle(); velocityTracker = VelocityTracker.obtain().also { it.addMovement(ev) }
        if (downOnEmpty) scheduleLongPress()
    }

    private fun scheduleLongPress() {
        // longPressScheduled stops repeated calls from reposting the timer within one gesture.
        if (longPressScheduled || !downOnEmpty || multiTouchUsed || twoFingerFired) return
        handler.removeCallbacks(longPressRunnable)
        handler.postDelayed(longPressRunnable, 460)
        longPressScheduled = true
    }

    /**
     * Records the second finger only once per gesture, the first time two pointers are down.
     */
    private fun rememberSecondPointer(ev: MotionEvent) {
        if (ev.pointerCount < 2 || secondPointerId >= 0) return
        val primaryIndex = ev.findPointerIndex(activePointerId).takeIf { it >= 0 } ?: 0
        // The second finger is the first one listed that is not the primary.
        val secondIndex = if (primaryIndex == 1) 0 else 1
        secondPointerId = ev.getPointerId(secondIndex)
        // Both fingers' down points are taken from the same event, so the two-finger swipe
        // measures them from a common moment.
        downX = ev.getX(primaryIndex); downY = ev.getY(primaryIndex)
        secondDownX = ev.getX(secondIndex); secondDownY = ev.getY(secondIndex)
        dragging = false; verticalGesture = false
    }

    /**
     * If the tracked pointer is missing from the event, the first pointer's coordinates are used.
     */
    private fun pointerX(ev: MotionEvent): Float = ev.findPointerIndex(activePointerId).takeIf { it >= 0 }?.let { ev.getX(it) } ?: ev.x
    private fun pointerY(ev: MotionEvent): Float = ev.findPointerIndex(activePointerId).takeIf { it >= 0 }?.let { ev.getY(it) } ?: ev.y

    /**
     * Returning true takes the rest of the gesture away from the pages and sends it to
     * onTouchEvent.
     */
    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
        when (ev.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                beginGesture(ev)
                return false
            }
            MotionEvent.ACTION_MOVE -> {
                val dx = pointerX(ev) - downX; val dy = pointerY(ev) - downY
                velocityTracker?.addMovement(ev)
                // A gesture that starts on a widget is left to the widget, except for a fast
                // horizontal flick that is clearly more horizontal than vertical (|dx| > 1.35
                // |dy|).
                if (downOnWidget) {
                    if (!dragging && !multiTouchUsed && !twoFingerFired && kotlin.math.abs(dx) > touchSlop &&
                        kotlin.math.abs(dx) > kotlin.math.abs(dy) * 1.35f) {
                        velocityTracker?.computeCurrentVelocity(1000, maxFling)
                        if (isFastHorizontalFlick(dx, ev)) {
                            dragging = true; cancelPageLongPress(); lastX = pointerX(ev); lastY = pointerY(ev)
                            return true
                        }
                    }
                    if (kotlin.math.abs(dx) > touchSlop || kotlin.math.abs(dy) > touchSlop) cancelPageLongPress()
                    return false
                }
                // Starting on an item needs more travel before a page drag begins: with a
                // touchSlop of 24 px, that is 38.4 px instead of 24.
                val dragThreshold = if (downOnEmpty) touchSlop.toFloat() else touchSlop * 1.6f
                if (!dragging && !twoFingerFired && kotlin.math.abs(dx) > dragThreshold && kotlin.math.abs(dx) > kotlin.math.abs(dy) * 1.1f) {
                    dragging = true; cancelPageLongPress(); lastX = pointerX(ev); lastY = pointerY(ev); return true
                }
                // A vertical gesture needs |dy| above touchSlop and above 1.2 × |dx|. It is never
                // taken once a second finger has been used.
                if (!dragging && !multiTouchUsed && !twoFingerFired && kotlin.math.abs(dy) > touchSlop && kotlin.math.abs(dy) > kotlin.math.abs(dx) * 1.2f) {
                    verticalGesture = true; cancelPageLongPress(); return true
                }
                if (kotlin.math.abs(dx) > touchSlop || kotlin.math.abs(dy) > touchSlop) cancelPageLongPress()
            }
            MotionEvent.ACTION_POINTER_DOWN -> {
                if (downOnWidget) return false
                // A second finger outside a widget always takes the gesture for the two-finger
                // swipe.
                if (ev.pointerCount >= 2) { multiTouchUsed = true; cancelPageLongPress(); rememberSecondPointer(ev); return true }
            }
            MotionEvent.ACTION_CANCEL,
            MotionEvent.ACTION_UP,
            MotionEvent.ACTION_POINTER_UP -> cancelPageLongPress()
        }
        // For any other action, the pager keeps the gesture only if it has already claimed it.
        return dragging || verticalGesture
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                beginGesture(event)
                // Not claiming the down on a widget lets the touch go to the widget.
                return !downOnWidget
            }
            MotionEvent.ACTION_MOVE -> {
                velocityTracker?.addMovement(event)
                // Both fingers must move more than twoFingerSlop in the same vertical direction,
                // each mostly vertically (|dy| > 0.7 |dx|). Once they do, the swipe is reported
                // with haptic feedback and the drag state is cleared.
                if (!downOnWidget && event.pointerCount >= 2 && secondPointerId >= 0 && !twoFingerFired) {
                    val i1 = event.findPointerIndex(activePointerId)
                    val i2 = event.findPointerIndex(secondPointerId)
                    if (i1 >= 0 && i2 >= 0) {
                        val y1 = event.getY(i1); val y2 = event.getY(i2)
                        val dy1 = y1 - downY; val dy2 = y2 - secondDownY
                        val dx1 = event.getX(i1) - downX; val dx2 = event.getX(i2) - secondDownX
                        if (kotlin.math.abs(dy1) > twoFingerSlop && kotlin.math.abs(dy2) > twoFingerSlop &&
                            (dy1 > 0) == (dy2 > 0) && kotlin.math.abs(dy1) > kotlin.math.abs(dx1) * 0.7f &&
                            kotlin.math.abs(dy2) > kotlin.math.abs(dx2) * 0.7f) {
                            twoFingerFired = true; dragging = false; verticalGesture = false; cancelPageLongPress()
                            performHapticFeedback(HapticFeedbackConstants.LONG_PRESS)
                            onEmptyTwoFingerSwipe?.invoke(dy1 < 0)
                        }
                    }
                    lastX = pointerX(event); lastY = pointerY(event); return true
                }
                // Any movement beyond touchSlop cancels the pending long press.
                if (kotlin.math.abs(pointerX(event) - downX) > touchSlop || kotlin.math.abs(pointerY(event) - downY) > touchSlop) cancelPageLongPress()
                // These checks repeat the intercept thresholds for gestures the pager owns from
                // the down, when no child took the touch.
                if (!downOnWidget && !dragging && !twoFingerFired && kotlin.math.abs(pointerX(event) - downX) > touchSlop &&
                    kotlin.math.abs(pointerX(event) - downX) > kotlin.math.abs(pointerY(event) - downY) * 1.1f) {
                    dragging = true; lastX = pointerX(event)
                }
                if (!downOnWidget && !verticalGesture && !dragging && !multiTouchUsed && !twoFingerFired &&
                    kotlin.math.abs(pointerY(event) - downY) > touchSlop &&
                    kotlin.math.abs(pointerY(event) - downY) > kotlin.math.abs(pointerX(event) - downX) * 1.2f) {
                    verticalGesture = true
                }
                // Scroll follows the finger by the change since the last event, not by the total
                // change since the down.
                if (dragging) {
                    val dx = lastX - pointerX(event)
                    val maxX = (childCount - 1) * width
                    val wrap = prefs.infiniteScroll && childCount > 1
                    // Without wrapping, scrolling past either edge is damped and bounded.
                    val newX = if (wrap) (scrollX + dx).coerceIn(-width.toFloat(), maxX + width.toFloat())
                    else if (scrollX + dx <= 0f || scrollX + dx >= maxX) (scrollX + dx * 0.35f).coerceIn(-width * 0.12f, maxX + width * 0.12f)
                    else scrollX + dx
                    // With three 1080 px pages, maxX is 2160. Past an edge, 100 px of finger
                    // travel moves 35 px, and the scroll stops 129.6 px beyond the edge.
                    scrollTo(newX.toInt(), 0)
                    lastX = pointerX(event)
                }
                lastY = pointerY(event)
            }
            MotionEvent.ACTION_POINTER_DOWN -> {
                if (downOnWidget && !dragging) return false
                velocityTracker?.addMovement(event)
                if (!downOnWidget && event.pointerCount >= 2) {
                    multiTouchUsed = true
                    cancelPageLongPress()
                    rememberSecondPointer(event)
                }
                return true
            }
            MotionEvent.ACTION_UP -> {
                cancelPageLongPress()
                velocityTracker?.addMovement(event)
                // A gesture that ever had a second finger never flips, taps or swipes when it
                // ends; it snaps back to the nearest page.
                if (twoFingerFired || multiTouchUsed) { cleanupGesture(); setPage(currentPage, true); return true }
                // Raw x and y of the first pointer are compared with the recorded origin.
                val dx = event.x - downX; val dy = event.y - downY
                if (dragging) {
                    velocityTracker?.computeCurrentVelocity(1000, maxFling)
                    val vx = velocityTracker?.xVelocity ?: 0f
                    val maxX = (childCount - 1) * width
                    val lastIdx = (childCount - 1).coerceAtLeast(0)
                    val wrap = prefs.infiniteScroll && childCount > 1
                    // Decisions use the page where the drag began, not the page nearest the
                    // current scroll; setPage clamps the result.
                    val baseIdx = dragStartPage.coerceIn(0, lastIdx)
                    // Wrapping is checked first, then fling speed, then distance. For width 1080,
                    // a slow drag must travel more than 194.4 px to change page.
                    when {
                        wrap && baseIdx == 0 && (scrollX < -width * 0.18f || vx > minFling) -> wrapToLast()
                        wrap && baseIdx == lastIdx && (scrollX > maxX + width * 0.18f || vx < -minFling) -> wrapToFirst()
                        vx < -minFling -> setPage(baseIdx + 1, true)
                        vx > minFling -> setPage(baseIdx - 1, true)
                        dx < -width * 0.18f -> setPage(baseIdx + 1, true)
                        dx > width * 0.18f -> setPage(baseIdx - 1, true)
                        else -> setPage(baseIdx, true)
                    }
                } else if (verticalGesture) {
                    // A vertical swipe reports only if it traveled more than 34 dp and no long
                    // press fired.
                    if (!longPressFired && kotlin.math.abs(dy) > dp(context, 34)) onEmptySwipe?.invoke(dy < 0)
                } else {
                    // A mostly vertical movement on empty space that never passed the intercept
                    // check still counts as a swipe here.
                    if (downOnEmpty && !longPressFired &&
                        kotlin.math.abs(dy) > dp(context, 34) &&
                        kotlin.math.abs(dy) > kotlin.math.abs(dx) * 1.2f) {
                        onEmptySwipe?.invoke(dy < 0)
                        cleanupGesture()
                        return true
                    }
                    // Only a touch that stayed within touchSlop on empty space counts as a tap.
                    if (downOnEmpty && !longPressFired && kotlin.math.abs(dx) < touchSlop && kotlin.math.abs(dy) < touchSlop) {
                        val now = System.currentTimeMillis(); val gap = now - lastTapTime
                        // A second tap 40–320 ms after the first and within twice the slop is a
                        // double tap. Setting lastTapTime to 0 makes a third tap start a new pair.
                        if (gap in 40..320 && kotlin.math.abs(event.x - lastTapX) < touchSlop * 2 &&
                            kotlin.math.abs(event.y - lastTapY) < touchSlop * 2) { lastTapTime = 0; onEmptyDoubleTap?.invoke() }
                        else { lastTapTime = now; lastTapX = event.x; lastTapY = event.y }
                    }
                }
                cleanupGesture()
                return true
            }
            // Lifting any finger marks the gesture as multi-touch, so its release later only snaps
            // back.
            MotionEvent.ACTION_POINTER_UP -> {
                velocityTracker?.addMovement(event)
                if (!downOnWidget) multiTouchUsed = true
                cancelPageLongPress()
                val lifted = event.actionIndex
                // When the primary finger lifts, another finger becomes primary and the origin
                // moves to it, which stops the deltas from jumping. Drag and vertical state start
                // over.
                if (lifted == event.findPointerIndex(activePointerId)) {
                    val replacement = (0 until event.pointerCount).firstOrNull { it != lifted }
                    activePointerId = replacement?.let { event.getPointerId(it) } ?: -1
                    secondPointerId = -1
                    event.findPointerIndex(activePointerId).takeIf { it >= 0 }?.let {
                        downX = event.getX(it); downY = event.getY(it)
                        lastX = downX; lastY = downY
                    }
                    dragging = false; verticalGesture = false
                }
                return true
            }
            // A cancelled gesture settles on the nearest page.
            MotionEvent.ACTION_CANCEL -> {
                cleanupGesture(); setPage(currentPage, true); return true
            }
        }
        return true
    }

    /**
     * Resets all per-gesture state. Setting gestureDownTime to -1 lets the next down start a fresh
     * gesture.
     */
    private fun cleanupGesture() {
        velocityTracker?.recycle(); velocityTracker = null
        dragging = false; verticalGesture = false; downOnEmpty = false
        downOnWidget = false; longPressFired = false; multiTouchUsed = false; twoFingerFired = false
        secondPointerId = -1; activePointerId = -1
        gestureDownTime = -1L; cancelPageLongPress()
    }

    /**
     * True while the long-press runnable is posted.
     */
    private var longPressScheduled = false

    private fun cancelPageLongPress() {
        handler.removeCallbacks(longPressRunnable)
        longPressScheduled = false
    }

    /**
     * While a gesture that started on a widget has not become a drag, a child's request to block
     * interception is ignored, so the fast-flick check can still take the gesture.
     */
    override fun requestDisallowInterceptTouchEvent(disallowIntercept: Boolean) {
        if (disallowIntercept && downOnWidget && gestureDownTime >= 0L && !dragging) return
        super.requestDisallowInterceptTouchEvent(disallowIntercept)
    }

    /**
     * Stops pending callbacks and animations and frees the velocity tracker when the view leaves
     * the window.
     */
    override fun onDetachedFromWindow() { cancelPageLongPress(); animator?.cancel(); velocityTracker?.recycle(); velocityTracker = null; super.onDetachedFromWindow() }

    /**
     * Sets each page's transform from its distance to the viewport. Every property is reset first,
     * so switching effects leaves nothing behind.
     */
    private fun updateEffects() {
        if (width <= 0) return
        val effect = prefs.homeEffect
        val w = width.toFloat()
        for (i in 0 until childCount) {
            val child = getChildAt(i)
            // Offset is in page widths: a page at left 1080 with scrollX 540 and width 1080 has
            // offset 0.5. It is clamped to ±1.4.
            val offset = ((child.left - scrollX) / w).coerceIn(-1.4f, 1.4f)
            val distance = kotlin.math.abs(offset)
            child.translationX = 0f
            child.translationY = 0f
            child.rotationX = 0f
            child.rotationY = 0f
            child.scaleX = 1f
            child.scaleY = 1f
            // By default, pages fade slightly with distance: a half-visible page gets 0.925.
            child.alpha = 1f - (0.15f * distance).coerceIn(0f, 1f)
            child.pivotX = child.width / 2f
            child.pivotY = child.height / 2f
            when (effect) {
                "cube" -> {
                    val angle = 52f * offset
                    child.rotationY = angle
                    // Turns each page about the edge shared with the viewport: offset 0.5 gives
                    // 26° about its left edge.
                    child.pivotX = if (offset > 0) 0f else child.width.toFloat()
                    child.cameraDistance = 10f * w
                    child.alpha = (1f - 0.12f * distance).coerceAtLeast(0.4f)
                }
                "fade" -> {
                    child.alpha = (1f - 0.9f * distance).coerceAtLeast(0f)
                    child.scaleX = 1f - distance * 0.03f
                    child.scaleY = 1f - distance * 0.03f
                }
                "scale" -> {
                    val value = (1f - 0.12f * distance).coerceAtLeast(0.7f)
                    child.scaleX = value
                    child.scaleY = value
                    child.alpha = (1f - 0.45f * distance).coerceAtLeast(0.2f)
                }
                "stack" -> {
                    val s = (1f - 0.14f * distance).coerceAtLeast(0.7f)
                    child.scaleX = s
                    child.scaleY = s
                    // Pages to the left are moved back by their offset, so they stay in place and
                    // shrink under the page coming in.
                    child.translationX = if (offset < 0) -offset * w else 0f
                    child.alpha = (1f - 0.35f * distance).coerceAtLeast(0.25f)
                }
            }
            // Pages a full width or more away are hidden whatever the effect.
            if (distance >= 0.999f) child.alpha = 0f
        }
    }

    /**
     * Every scroll step, including each animation frame, places the edge pages for wrapping again
     * and updates the effects.
     */
    override fun onScrollChanged(l: Int, t: Int, oldl: Int, oldt: Int) {
        super.onScrollChanged(l, t, oldl, oldt)
        applyWrapPositions()
        updateEffects()
    }

    companion object {
        /**
         * Thresholds for isFastHorizontalFlick: the gesture age in ms, the horizontal distance in
         * dp, and the speed in dp per second.
         */
        const val FAST_FLICK_WINDOW_MS = 500L
        const val FAST_FLICK_DISTANCE_DP = 20f
        const val FAST_FLICK_VELOCITY_DP_PER_S = 350f
    }
}
