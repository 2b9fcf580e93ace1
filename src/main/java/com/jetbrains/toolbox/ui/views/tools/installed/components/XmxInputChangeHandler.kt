/*
 * Handles each edit of the heap-size field. It writes the new value into both mutable states,
 * then, if the validity state reads true, passes the text with an "m" suffix to onChange.
 */
package com.jetbrains.toolbox.ui.views.tools.installed.components

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.text.input.TextFieldValue

/**
 * Helper class used in Xmx state change event
 */
internal class XmxInputChangeHandler(
    private val inputValueState: MutableState<TextFieldValue>,
    private val isValidXmxState: State<Boolean>,
    private val normalizedXmx: Long?,
    private val onChange: (String) -> Unit,
    private val copyInputValueState: MutableState<TextFieldValue>
) {

    operator fun invoke(inputValue: TextFieldValue) {
        inputValueState.value = inputValue
        copyInputValueState.value = inputValue
        if (isValidXmxState.value) {
            val inputText = inputValue.text
            // Empty text is never reported, and neither is a number equal to normalizedXmx, so
            // typing "512" when normalizedXmx is 512 calls nothing. Non-numeric text parses to
            // null, which differs from any non-null normalizedXmx.
            if (inputText.isNotEmpty() && inputText.toLongOrNull() != normalizedXmx) {
                onChange("${inputText}m") //mega bytes
            }
        }
    }
}
