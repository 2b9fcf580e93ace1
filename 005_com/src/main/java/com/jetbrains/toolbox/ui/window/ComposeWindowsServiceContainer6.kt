/*
 * Returns the body for a Compose dialog window: it builds one dialog descriptor from the dialog
 * state, dialog scope, visibility flag, coroutine scope and close callback, then passes it to the
 * caller's content.
 */
package com.jetbrains.toolbox.ui.window

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.window.DialogState
import androidx.compose.ui.window.DialogWindowScope
import org.jetbrains.crystal.WindowDescriptor

internal fun containerDialogContent(
    content: @Composable (WindowDescriptor) -> Unit,
    state: DialogState,
    visibilityState: MutableState<Boolean>,
    closeCallback: () -> Unit,
): @Composable DialogWindowScope.() -> Unit = {
    val scope = rememberCoroutineScope()
    val descriptor = remember {
        // remember has no keys, so new state or callback arguments are ignored after the first
        // composition.
        createDialogDescriptor(state, this, visibilityState, scope, closeCallback)
    }
    content(descriptor)
}
