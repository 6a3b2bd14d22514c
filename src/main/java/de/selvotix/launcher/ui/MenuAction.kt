/*
 * One menu entry: its labels, an optional icon, a destructive flag and press and click callbacks.
 */
package de.selvotix.launcher.ui

import android.view.View

data class MenuAction(
    val title: String,
    val subtitle: String? = null,
    val iconRes: Int? = null,
    val destructive: Boolean = false,
    val onPointerDown: ((View) -> Unit)? = null,
    val onClick: () -> Unit = {}
)
