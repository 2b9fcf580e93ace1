/*
 * Renders a form field whose body stacks a plain key input above a row holding a masked value
 * input and a loader. Both inputs are controlled: each shows the passed TextFieldValue and reports
 * edits through its callback, so the caller must store the new value and pass it back for typing
 * to show. The enabled flag applies to both inputs.
 */
package com.jetbrains.toolbox.ui.views.settings.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.key
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.TextFieldValue

import com.jetbrains.toolbox.ui.components.form.Field
import com.jetbrains.toolbox.ui.components.form.DefaultFieldPaddings

import org.jetbrains.crystal.Input
import org.jetbrains.crystal.Label
import org.jetbrains.crystal.Loader
import org.jetbrains.crystal.animations.FadeInOut
import org.jetbrains.crystal.geometry.unit
import org.jetbrains.crystal.layout.HorizontalZebra

/**
 * A key input paired with a masked value input.
 * While [isValueLoaded] is false, extra content fades in next to the value.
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
    paddingValues: PaddingValues = DefaultFieldPaddings,
    onKeyInput: (TextFieldValue) -> Unit,
    onValueInput: (TextFieldValue) -> Unit
) {
    // Label and description slots get content only for non-null strings; a null string passes
    // null, leaving that slot empty.
    Field(
        modifier,
        paddingValues,
        0.25.unit,
        label = if (label != null) { { Label(label) } } else null,
        description = if (description != null) { { Text(description) } } else null
    ) {
        Column(
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // Key text is shown unmasked, and every edit goes straight to onKeyInput.
            Input(
                value = key,
                onValueChange = onKeyInput,
                label = keyLabel,
                enabled = enabled
            )
            // Bottom alignment keeps the loader level with the input's bottom edge.
            HorizontalZebra(gap = 1.5.unit, verticalAlignment = Alignment.Bottom) {
                // When isValueLoaded changes, Compose treats this group as new, dropping the
                // remembered state of the value input and the fade.
                key(isValueLoaded) {
                    Input(
                        value = value,
                        onValueChange = onValueInput,
                        label = valueLabel,
                        visualTransformation = PasswordVisualTransformation(),
                        enabled = enabled
                    )
                    // Visible is the inverse of loaded: false gives a shown loader, true fades it
                    // out.
                    FadeInOut(visible = !isValueLoaded) {
                        Loader()
                    }
                }
            }
        }
    }
}
