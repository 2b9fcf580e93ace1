/*
 * Shows a password input demo whose value lives in remembered state and is written back through
 * onValueChange, so each edit recomposes the field with the new value.
 */
package com.jetbrains.toolbox.ui.views

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.text.input.TextFieldValue
import com.jetbrains.toolbox.ui.components.PasswordInput

internal object KitchenSinkPasswordContent {
    @Composable
    operator fun invoke(rowScope: RowScope) {
        // Remembered, so typed text survives recomposition; starts as an empty value.
        var inputState by remember {
            mutableStateOf(TextFieldValue(""))
        }

        PasswordInput(
            value = inputState,
            onValueChange = { inputState = it },
            label = "Password input",
            placeholder = "Enter a password"
        )
    }
}
