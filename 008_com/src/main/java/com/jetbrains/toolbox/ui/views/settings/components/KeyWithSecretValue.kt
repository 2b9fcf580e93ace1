/*
 * Settings field composable that shows a heading, an optional hint, a plain key input and a masked
 * secret-value input with a loading spinner beside it. Both inputs are controlled: they display
 * the `key` and `value` passed in and report edits only through `onKeyInput` and `onValueInput`,
 * so the caller must hold the state and pass back new text.
 */
package com.jetbrains.toolbox.ui.views.settings.components

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.PasswordVisualTransformation
import com.jetbrains.toolbox.ui.components.form.Field
import com.jetbrains.toolbox.ui.components.form.DefaultFieldPaddings
import org.jetbrains.crystal.Input
import org.jetbrains.crystal.Label
import org.jetbrains.crystal.animations.FadeInOut
import org.jetbrains.crystal.geometry.unit
import org.jetbrains.crystal.layout.HorizontalZebra

@Composable
fun KeyWithSecretValue(
    label: String,
    description: String?,
    keyLabel: String,
    valueLabel: String,
    key: String,
    value: String,
    isValueLoaded: Boolean,
    modifier: Modifier = Modifier,
    paddingValues: PaddingValues = DefaultFieldPaddings,
    onKeyInput: (String) -> Unit,
    onValueInput: (String) -> Unit
) {
    Field(
        modifier = modifier,
        paddingValues = paddingValues,
        0.25.unit,
        header = { Label(label) },
        hint = {
            if (description != null) {
                Row { Text(description) }
            }
        }
    ) {
        Column {
            Input(key, onValueChange = onKeyInput, label = keyLabel)
            HorizontalZebra(
                spaceBetween = 1.5.unit,
                verticalAlignment = Alignment.Bottom,
            ) {
                // The `key` parameter shadows the runtime's key(), so it is called by its full name.
                androidx.compose.runtime.key(isValueLoaded) {
                    // Inside `key(isValueLoaded)`, this input and the indicator are recreated
                    // whenever the flag flips, dropping any state they remember; masking changes
                    // only what is drawn, not the text passed to `onValueInput`.
                    Input(
                        value,
                        onValueChange = onValueInput,
                        label = valueLabel,
                        visualTransformation = PasswordVisualTransformation()
                    )
                    // The spinner shows while the value is still loading and fades out once
                    // `isValueLoaded` becomes true.
                    FadeInOut(!isValueLoaded) {
                        SmallLoadingIndicator()
                    }
                }
            }
        }
    }
}
