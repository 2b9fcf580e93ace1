/*
 * Returns the body for a Compose frame window: it builds one window descriptor from the window
 * state, frame scope, visibility flag, coroutine scope and close callback, then passes it to the
 * caller's content.
 */
package com.jetbrains.toolbox.ui.window

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.window.FrameWindowScope
import androidx.compose.ui.window.WindowState
import org.jetbrains.crystal.WindowDescriptor

internal fun containerWindowContent(
    content: @Composable (WindowDescriptor) -> Unit,
    state: WindowState,
    visibilityState: MutableState<Boolean>,
    closeCallback: () -> Unit,
): @Composable FrameWindowScope.() -> Unit = {
    val scope = rememberCoroutineScope()
    val descriptor = remember {
        // remember has no keys, so new state or callback arguments are ignored after the first
        // composition.
        createWindowDescriptor(state, this, visibilityState, scope, closeCallback)
    }
    content(descriptor)
}
