/*
 * Renders a settings form row with a plain key input and a masked secret value input, placed in
 * the shared Field layout with an optional label and description. Both inputs are controlled:
 * their text comes only from the key and value parameters, and edits go out through onKeyInput and
 * onValueInput, so the caller must pass the new values back in. While isValueLoaded is false, a
 * loader fades in beside the value input.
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
import com.jetbrains.toolbox.ui.components.form.Field
import com.jetbrains.toolbox.ui.components.form.LocalFieldPaddings as GatewayAwareFieldPaddings
import org.jetbrains.crystal.Input
import org.jetbrains.crystal.Label
import org.jetbrains.crystal.animations.FadeInOut
import org.jetbrains.crystal.geometry.unit
import org.jetbrains.crystal.layout.HorizontalZebra

/**
 * A key-value input pair where the value is masked.
 * While the value is not loaded yet, a loader is displayed next to it.
 */
@Composable
fun KeyWithSecretValue(
    label: String?,
    description: String?,
    keyLabel: String,
    valueLabel: String,
    key: TextFieldValue,
    value: TextFieldValue,
    isValueLoaded: Boolean,
    enabled: Boolean = true,
    modifier: Modifier = Modifier,
    paddingValues: PaddingValues? = GatewayAwareFieldPaddings.current,
    onKeyInput: (TextFieldValue) -> Unit,
    onValueInput: (TextFieldValue) -> Unit
) {
    // paddingValues defaults to the current LocalFieldPaddings composition local, and a null value
    // is passed on to Field unchanged.
    Field(
        modifier = modifier,
        paddingValues = paddingValues,
        labelWidth = 0.25.unit,
        label = label?.let {
            {
                // A null label gives a null slot rather than an empty Label, so Field receives no
                // label content.
                Label(it)
            }
        },
        description = description?.let {
            {
                Row(
                    verticalAlignment = Alignment.Top,
                    horizontalArrangement = Arrangement.Start
                ) {
                    Text(it)
                }
            }
        },
        content = {
            Column(
                horizontalAlignment = Alignment.Start,
                verticalArrangement = Arrangement.Top
            ) {
                Input(
                    value = key,
                    onValueChange = onKeyInput,
                    enabled = enabled,
                    label = keyLabel
                )
                HorizontalZebra(spacing = 1.5.unit, alignment = Alignment.Bottom) {
                    // Keying on isValueLoaded makes Compose discard and recreate this group
                    // whenever the flag flips, so the value input and loader start again with
                    // fresh internal state.
                    key(isValueLoaded) {
                        // PasswordVisualTransformation masks only the drawn text, so onValueInput
                        // still receives the unmasked value.
                        Input(
                            value = value,
                            onValueChange = onValueInput,
                            enabled = enabled,
                            label = valueLabel,
                            visualTransformation = PasswordVisualTransformation()
                        )
                        // The loader shows only while isValueLoaded is false.
                        FadeInOut(visible = !isValueLoaded) {
                            InputLoader()
                        }
                    }
                }
            }
        }
    )
}
