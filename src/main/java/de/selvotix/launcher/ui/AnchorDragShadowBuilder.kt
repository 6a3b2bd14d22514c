/*
 * Builds a drag shadow that draws the anchor view instead of the dragged source, at the anchor's
 * size.
 */
package de.selvotix.launcher.ui

import android.graphics.Canvas
import android.graphics.Point
import android.view.View

class AnchorDragShadowBuilder(
    source: View,
    private val anchor: View
) : View.DragShadowBuilder(source) {
    override fun onProvideShadowMetrics(outShadowSize: Point, outShadowTouchPoint: Point) {
        outShadowSize.set(anchor.width, anchor.height)
        // Centres the finger on the anchor; integer division, so a width of 101 gives x 50.
        outShadowTouchPoint.set(anchor.width / 2, anchor.height / 2)
    }

    override fun onDrawShadow(canvas: Canvas) {
        anchor.draw(canvas)
    }
}
