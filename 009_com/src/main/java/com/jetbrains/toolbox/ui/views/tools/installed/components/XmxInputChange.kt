/*
 * Function object used as a text-change handler for a heap-size field: it always stores the raw
 * text, but reports a value upward only while the validity state holds.
 */
package com.jetbrains.toolbox.ui.views.tools.installed.components

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

internal class XmxInputChange(
    private val onChange: (String) -> Unit,
    private val inputValueState: MutableState<String>,
    private val isValidXmxState: State<Boolean>,
    private val normalizedDefaultXmx: Long
) :
    (String) -> Unit {

    override fun invoke(value: String) {
        setXmxInputValue(inputValueState, value)
        if (isValidXmx(isValidXmxState)) {
            val normalizedValue = getXmxInputValue(inputValueState).ifEmpty { normalizedDefaultXmx.toString() }
            // Empty input falls back to the default, so "" with a default of 512 reports "512m",
            // and "1024" reports "1024m".
            onChange("${normalizedValue}m")
        }
    }
}
