/*
 * Wraps the kit's Input so that typed characters are masked, while the caller keeps the value and
 * gets each edit through onValueChange.
 */
package com.jetbrains.toolbox.ui.components

import androidx.compose.foundation.background
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.TextFieldValue
import org.jetbrains.crystal.Input

/**
 * A text field whose text is typed unseen.
 */
@Composable
fun PasswordInput(
    value: TextFieldValue,
    modifier: Modifier = Modifier,
    backgroundColor: Color = Color.Transparent,
    onValueChange: (TextFieldValue) -> Unit,
    isError: Boolean = false,
) {
    // The background comes after the caller's modifier, so it fills the area left inside any
    // padding the caller set.
    Input(value, modifier.background(backgroundColor), onValueChange = onValueChange, isError = isError, visualTransformation = PasswordVisualTransformation())
}
