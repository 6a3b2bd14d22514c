/*
 * A broadcast receiver that accepts any intent and ignores it.
 */
package de.selvotix.launcher.widget

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

class WidgetHostReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent?) = Unit
}
