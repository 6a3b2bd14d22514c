package de.selvotix.launcher.ui.home

/** Position and size in dp, plus the target cell. */
data class DropGeometry(
    val xDp: Float,
    val yDp: Float,
    val wDp: Float,
    val hDp: Float,
    val cellX: Int,
    val cellY: Int,
)
