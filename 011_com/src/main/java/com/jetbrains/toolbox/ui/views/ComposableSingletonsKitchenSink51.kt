/*
 * Holds one row-scoped composable that shows an Input with a leading label and no placeholder,
 * keeping the typed text in local remembered state.
 */
package com.jetbrains.toolbox.ui.views

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.text.input.TextFieldValue
import org.jetbrains.crystal.Input

internal object ComposableSingletonsKitchenSink51 {
    /**
     * The text starts empty, and each edit from onValueChange is written back so the field
     * recomposes with it.
     */
    val content: @Composable RowScope.() -> Unit = {
        var inputState by remember { mutableStateOf(TextFieldValue("")) }
        Input(
            value = inputState,
            onValueChange = { inputState = it },
            leadingText = "Input without placeholder",
        )
    }
}
