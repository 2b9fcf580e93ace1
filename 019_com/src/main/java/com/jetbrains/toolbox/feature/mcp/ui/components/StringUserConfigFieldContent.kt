/*
 * Renders one string config field as a labelled Input inside a row. Every edit writes the new
 * TextFieldValue into the shared tfvDelegate state. The config callback also stores the converted
 * text in the field's valueState. The error flag comes from errorTextDelegate.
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

internal class StringUserConfigFieldContent(
    private val field: FieldDescriptor,
    private val tfvDelegate: MutableState<TextFieldValue>,
    private val errorTextDelegate: State<String?>,
) {
    @Composable
    fun RowScope.invoke() {
        val tfv by tfvDelegate

        fun updateTfv(newValue: TextFieldValue) {
            tfvDelegate.value = newValue
        }
        val fieldEvenWhenNotFocused = field
        // Remembered with no keys, so the same lambda survives recompositions. It only updates the
        // local text state and never touches the field's value.
        val onValueChange = remember {
            {
                newValue: TextFieldValue ->
                updateTfv(newValue)
            }
        }
        // Besides updating the text field, pushes the new text into the field's value state.
        val onValueChangeConfig = remember(fieldEvenWhenNotFocused) {
            {
                newValue: TextFieldValue ->
                updateTfv(newValue)
                fieldEvenWhenNotFocused.valueState.value = asValueArgument(newValue.text)
            }
        }

        Input(
            value = tfv,
            onValueChange = onValueChange,
            onValueChangeConfig = onValueChangeConfig,
            label = field.dxtConfig.title,
            isError = errorTextDelegate.value != null,
        )
    }
}
