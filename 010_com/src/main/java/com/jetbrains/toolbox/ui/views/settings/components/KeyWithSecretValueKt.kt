/*
 * Renders a settings field pairing a plain key input with a masked secret-value input, plus a
 * progress indicator shown while the value is still loading. All state is hoisted: the caller owns
 * both TextFieldValues and the loaded flag, and receives edits through the two callbacks.
 */
package com.jetbrains.toolbox.ui.views.settings.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.key
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.dp

import com.jetbrains.toolbox.ui.components.form.Field
import com.jetbrains.toolbox.ui.components.form.DefaultFieldPaddings

import org.jetbrains.crystal.Input
import org.jetbrains.crystal.Label
import org.jetbrains.crystal.animations.FadeInOut
import org.jetbrains.crystal.geometry.unit
import org.jetbrains.crystal.layout.HorizontalZebra

/**
 * Nothing typed is stored here; the caller must write each value passed to onKeyInput or
 * onValueInput back into key or value, or the inputs keep showing the old text.
 */
@Composable
fun KeyWithSecretValue(
    label: String,
    description: String?,
    keyLabel : String,
    valueLabel: String,

    key : TextFieldValue,
    value : TextFieldValue,
    isValueLoaded: Boolean,

    modifier: Modifier = Modifier,
    paddingValues: PaddingValues = DefaultFieldPaddings,

    onKeyInput : (TextFieldValue) -> Unit,
    onValueInput : (TextFieldValue) -> Unit,
) {
    // The description slot emits nothing when description is null, so no empty row is laid out.
    Field(
        modifier = modifier,
        paddingValues = paddingValues,
        weight = 0.25.unit,
        label = { Label(text = label) },

        descriptionBox = { description?.let { s -> Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) { Text(s) } } },
    ) {
        Column(
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {

            // The key is shown unmasked, unlike the value below.
            Input(
                value = key,
                inputLabel = keyLabel,
                onValueChange = onKeyInput
            )

            HorizontalZebra(
                spacing = 1.5.unit,
                verticalAlignment = Alignment.Bottom,
            ) {

                // This causes the value input to reset its state after it is loaded
                key(isValueLoaded) {
                    // PasswordVisualTransformation masks only the display; the TextFieldValue
                    // handed to onValueInput still holds the plain text.
                    Input(
                        value = value,
                        inputLabel = valueLabel,
                        onValueChange = onValueInput,
                        visualTransformation = PasswordVisualTransformation(),
                    )

                    // The indicator is visible only while isValueLoaded is false, so it sits
                    // beside the value input until loading finishes.
                    FadeInOut(visible = !isValueLoaded) {
                        CircularProgress(size = 26.dp, unitSize = DEFAULT_UNIT_SIZE)
                    }
                }
            }
        }
    }
}
