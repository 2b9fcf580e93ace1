/*
 * Builds the body of a popup dialog. It renders the popup's content, focuses the window once,
 * keeps the popup centred while it has no position, may close it on focus loss, and reports open
 * and close to the popup info.
 */
package com.jetbrains.toolbox.ui.window

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.window.DialogState
import androidx.compose.ui.window.DialogWindowScope
import androidx.compose.ui.window.WindowPosition
import kotlinx.coroutines.delay

internal fun popupContent(
    info: ModalDialogInfo,
    state: DialogState,
    closeCallback: () -> Unit,
): @Composable DialogWindowScope.() -> Unit = {
    val scope = PopupScope(closeCallback)
    info.content(scope)
    LaunchedEffect(Unit) {
        window.requestFocus()
    }
    LaunchedEffect(state.position, state.size) {
        // Keep the popup centred while it has no explicit position.
        if (!state.position.isSpecified) {
            state.position = WindowPosition(Alignment.Center)
        }
    }
    if (info.closeOnClickOutside) {
        LaunchedEffect(Unit) {
            // Checks focus every 100 ms; the loop stops only when the effect is cancelled as the
            // popup leaves composition.
            while (true) {
                delay(100L)
                if (!window.isFocused) {
                    scope.close()
                }
            }
        }
    }
    DisposableEffect(Unit) {
        info.onOpened()
        // Runs when the dialog leaves composition, so each onOpened call is paired with one
        // onClosed.
        onDispose { info.onClosed() }
    }
}
