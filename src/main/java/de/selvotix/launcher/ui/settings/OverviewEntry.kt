package de.selvotix.launcher.ui.settings

/**
 * Private to this file, so only code in this file can create entries.
 */
private data class OverviewEntry(val key: String, val title: String, val subtitle: String, val icon: Int)
