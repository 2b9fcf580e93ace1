/*
 * Holds one row-scoped composable that shows an Input with a leading label, a placeholder and a
 * trailing icon, keeping its text in remembered local state.
 */
package com.jetbrains.toolbox.ui.views

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.TextFieldValue
import org.jetbrains.crystal.Input

internal object ComposableSingletonsKitchenSink53 {
    /**
     * Typed text starts empty and each change is stored back into the state; alignByBaseline lines
     * the field up by text baseline with its row siblings.
     */
    val content: @Composable RowScope.() -> Unit = {
        var inputState by remember { mutableStateOf(TextFieldValue("")) }
        Input(
            value = inputState,
            onValueChange = { inputState = it },
            modifier = Modifier.alignByBaseline(),
            leadingText = "Input with trailing content",
            placeholder = "Enter a value",
            // trailing content is a composable singleton generated for KitchenSink.kt
            trailingIcon = `ComposableSingletons$KitchenSinkKt`.`lambda-56`,
        )
    }
}
