/*
 * Turns SeekBar progress into a value offset by min and shows it with the suffix on every change.
 * Only changes the user makes are passed to onChange, and touch start and stop go to onTracking.
 */
package de.selvotix.launcher.ui.settings

import android.widget.SeekBar
import android.widget.TextView

internal class SliderSeekBarListener(
    private val min: Int,
    private val valueView: TextView,
    private val suffix: String,
    private val onChange: (Int) -> Unit,
    private val onTracking: ((Boolean) -> Unit)?,
) : SeekBar.OnSeekBarChangeListener {
    override fun onProgressChanged(bar: SeekBar?, progress: Int, fromUser: Boolean) {
        // Worked example: with min 2 and progress 3, the label shows 5 followed by the suffix.
        val value = min + progress
        valueView.text = "$value$suffix"
        // Programmatic progress changes update the label but do not call onChange.
        if (fromUser) onChange(value)
    }
    override fun onStartTrackingTouch(bar: SeekBar?) { onTracking?.invoke(true) }
    override fun onStopTrackingTouch(bar: SeekBar?) { onTracking?.invoke(false) }
}
