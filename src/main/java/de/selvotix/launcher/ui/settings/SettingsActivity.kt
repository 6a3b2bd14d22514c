package de.selvotix.launcher.ui.settings

import android.app.Activity

/** SKELETON - replaced by the full settings screen. */
class SettingsActivity : Activity()
