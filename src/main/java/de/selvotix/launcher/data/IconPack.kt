/*
 * Holds an icon pack's package name and its display label.
 */
package de.selvotix.launcher.data

data class IconPack(
    val packageName: String,
    val label: String
)
