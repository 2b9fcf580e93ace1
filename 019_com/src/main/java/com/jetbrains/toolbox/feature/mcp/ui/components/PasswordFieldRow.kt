/*
 * Draws a password field's input, with tfv holding the edited text and field.valueState holding
 * the resulting argument. onValueChange stores the text as typed, with no character filtering.
 * onFilteredChange also wraps the text in UserMcpConfigArgument.ValueArgument. errorText only
 * drives the error look.
 */
package com.jetbrains.toolbox.feature.mcp.ui.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.text.input.TextFieldValue

import com.jetbrains.toolbox.feature.mcp.config.UserMcpConfigArgument
import com.jetbrains.toolbox.ui.components.PasswordInput

@Suppress("ktlint:standard:function-naming")
private class PasswordFieldRow(
    private val field: FieldDescriptor,
    private val tfv: MutableState<TextFieldValue>,
    private val errorText: State<String?>,
) {
    @Composable
    fun invoke(
        it: RowScope,
    ) {
        val value by tfv
        // A keyless remember keeps one lambda across recompositions, and it updates only the
        // edited text.
        val onValueChange = remember { { newValue: TextFieldValue -> tfv.value = newValue } }
        // Keyed on field so that a replaced descriptor gets a lambda aimed at its own valueState.
        val onFilteredChange =
            remember(field) {
                { newValue: TextFieldValue ->
                    tfv.value = newValue
                    field.valueState.value = UserMcpConfigArgument.ValueArgument(newValue.text)
                }
            }
        PasswordInput(
            value = value,
            onValueChange = onValueChange,
            onFilteredChange = onFilteredChange,
            placeholder = field.dxtConfig.title,
            hasError = errorText.value != null,
        )
    }
}
