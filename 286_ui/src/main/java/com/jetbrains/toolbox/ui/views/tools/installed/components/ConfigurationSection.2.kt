/*
 * Renders two inputs for an installed tool's configuration: a heap-size (Xmx) number field and a
 * data-location path picker. The Xmx field keeps its own editable text state and re-checks it on
 * each edit for integer format and a minimum taken from the normalized default. It passes text to
 * onChange only on blur or Enter, when the text is valid and differs from the current value;
 * otherwise it puts back the current value. The path input hands its work to PathInput, forwarding
 * each change and an optional validator.
 */
package com.jetbrains.toolbox.ui.views.tools.installed.components

import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.input.TextFieldLineLimits
import androidx.compose.runtime.Composable
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.structuralEqualityPolicy
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.key
import androidx.compose.ui.semantics.error
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.dp
import com.jetbrains.toolbox.ui.LocalI18n
import com.jetbrains.toolbox.ui.components.form.Field
import com.jetbrains.toolbox.ui.components.form.PathInput

@Composable
private fun XmxField(
    xmx: String?,
    defaultXmx: String,
    onChange: (String) -> Unit,
) {
    val i18n = LocalI18n.current

    // A null xmx means no explicit value is set, so the field starts empty and the default is
    // shown only as a placeholder.
    val currentValue = xmx?.let(::normalizeXmx)
    val normalizedDefaultXmx = remember(defaultXmx) { normalizeXmx(defaultXmx) }

    val inputCurrentValue = currentValue?.toString() ?: ""

    // Remembered: the field is reset to the current value only when that value changes
    val textFieldValueState = remember(inputCurrentValue) {
        mutableStateOf(
            TextFieldValue(
                text = inputCurrentValue,
                selection = TextRange(inputCurrentValue.length),
            )
        )
    }

    val input by derivedStateOf(structuralEqualityPolicy()) { textFieldValueState.value.text }

    // Empty input counts as valid here and in the range check, so clearing the field and
    // committing sends an empty string to onChange.
    val isInvalidXmx by derivedStateOf(structuralEqualityPolicy()) { input.isNotEmpty() && input.toLongOrNull() == null }

    // Example: with a normalized default of 1024, "512" parses but is below the minimum, so the
    // error hint names 1024; "abc" fails parsing and is flagged as invalid instead.
    val isOutOfRangeXmx by derivedStateOf(structuralEqualityPolicy()) {
        val current = input.toLongOrNull()
        current != null && current < normalizedDefaultXmx
    }

    val isValidXmx by derivedStateOf(structuralEqualityPolicy()) { !isInvalidXmx && !isOutOfRangeXmx }

    Field(
        hint = {
            if (!isValidXmx) {
                // The visible text comes from i18n while the semantics error comes from UI_SERVICE
                // strings, so both must be kept in step when the messages change.
                Text(
                    text = if (isInvalidXmx) i18n.tr("Enter an integer value") else i18n.tr("Minimum value is %1\$d", normalizedDefaultXmx),
                    color = UiTheme.colors.text.error,
                    style = UiTheme.typography.common,
                    modifier = Modifier.semantics { this.error(if (isInvalidXmx) UI_SERVICE.STRINGS.enterAnIntegerValue else UI_SERVICE.STRINGS.minValue.format(normalizedDefaultXmx.toString())) },
                )
            }
        },
    ) {
        // The placeholder is a disabled, unfocusable copy of the default, so it appears only while
        // the input is empty and can never take focus.
        BorderedTextField(
            focusedState = textFieldValueState,
            isError = !isValidXmx,
            modifier = Modifier.width(150.dp),
            placeholder = {
                PlainTextField(
                    value = normalizedDefaultXmx.toString(),
                    modifier = Modifier.focusProperties { canFocus = false },
                    lineLimits = TextFieldLineLimits.SingleLine,
                    enabled = false,
                )
            },
            onFocusChanged = {
                if (it) {
                    // Selecting everything on focus lets a typed value replace the old one at
                    // once.
                    textFieldValueState.selectAll()
                } else {
                    val newValue = textFieldValueState.value.text
                    // The current value is compared as text, so an unedited field commits nothing
                    // and is left as it is on blur.
                    if (currentValue?.toString() != newValue) {
                        if (isValidXmx) {
                            onChange(newValue)
                        } else {
                            // Invalid or out-of-range text is dropped on blur rather than kept, so
                            // the field never stays showing a value that was not committed.
                            textFieldValueState.value = TextFieldValue(
                                text = inputCurrentValue,
                                selection = TextRange(inputCurrentValue.length),
                            )
                        }
                    }
                }
            },
            onKeyEvent = { event ->
                when (event.key) {
                    Key.Enter -> {
                        val newValue = textFieldValueState.value.text
                        // When the text is unchanged, this goes to the else branch, which rewrites
                        // the same text and only moves the cursor to the end.
                        if (currentValue?.toString() != newValue && isValidXmx) {
                            onChange(newValue)
                        } else {
                            textFieldValueState.value = textFieldValueState.value.copy(
                                text = inputCurrentValue,
                                selection = TextRange(inputCurrentValue.length),
                            )
                        }
                        // Returning true consumes Enter, so it does not reach any enclosing
                        // handler.
                        true
                    }

                    // Escape always drops the edit, even valid text, and keeps the copied value's
                    // other fields, unlike the blur path, which builds a fresh value.
                    Key.Escape -> {
                        textFieldValueState.value = textFieldValueState.value.copy(
                            text = inputCurrentValue,
                            selection = TextRange(inputCurrentValue.length),
                        )
                        true
                    }

                    else -> false
                }
            },
        )
    }
}

@Composable
private fun DataLocationInput(
    dataLocation: String,
    onChange: (String) -> Unit,
    enabled: Boolean = true,
    validate: ((String) -> String?)? = null,
) {
    val i18n = LocalI18n.current

    PathInput(
        inputValue = dataLocation,
        onInputChange = {
            onChange(it)
            it
        },
        buttonLabel = i18n.tr("Select…"),
        enabled = enabled,
        placeholder = i18n.tr("System, config and logs directory"),
        getError = validate,
    )
}
