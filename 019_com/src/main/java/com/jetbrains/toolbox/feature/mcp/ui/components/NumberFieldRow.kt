/*
 * Draws a number field's input and keeps two states in step: tfv holds the edited text, and
 * field.valueState gets the argument built by asValueArgument. onValueChange strips every
 * character except digits and '-' before storing to tfv, and onFilteredChange also writes the
 * argument. errorText only sets the input's error look.
 */
package com.jetbrains.toolbox.feature.mcp.ui.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.text.input.TextFieldValue

import org.jetbrains.crystal.Input

@Suppress("ktlint:standard:function-naming")
private class NumberFieldRow(
    private val field: FieldDescriptor,
    private val tfv: MutableState<TextFieldValue>,
    private val errorText: State<String?>,
) {
    @Composable
    fun invoke(
        it: RowScope,
    ) {
        val value by tfv
        val onValueChange =
            remember {
                { newValue: TextFieldValue ->
                    // Keep only digits and minus signs
                    val onlyDigits =
                        newValue.text.filter { ch -> ch.isDigit() || ch == '-' }
                    // Example: an edit to "a1-2b" stores "1-2", and minus signs are kept in any
                    // position.
                    tfv.value =
                        TextFieldValue(onlyDigits, newValue.selection)
                }
            }
        // Keyed on field so that a new descriptor gets a lambda writing to its own valueState.
        val onFilteredChange =
            remember(field) {
                { newValue: TextFieldValue ->
                    tfv.value = newValue
                    field.valueState.value = asValueArgument(newValue.text)
                }
            }

        Input(
            value = value,
            onValueChange = onValueChange,
            onFilteredChange = onFilteredChange,
            placeholder = field.dxtConfig.title,
            hasError = errorText.value != null,
        )
    }
}
