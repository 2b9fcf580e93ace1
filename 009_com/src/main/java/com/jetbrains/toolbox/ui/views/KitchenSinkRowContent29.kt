/*
 * Shows an input with a label but no placeholder, backed by a remembered string that starts empty.
 */
package com.jetbrains.toolbox.ui.views

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue

import org.jetbrains.crystal.Input

object KitchenSinkRowContent29 {
    @Composable
    fun RowScope.Content() {
        // Remembered so each value written by onValueChange persists across recomposition and is
        // fed back as the input's text.
        var inputState by remember {
            mutableStateOf("")
        }
        Input(
            text = inputState,
            label = "Input without placeholder",
            onValueChange = { inputState = it }
        )
    }
}
