package org.jetbrains.crystal.hotkeys

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.input.key.KeyEvent

/**
 * While composed, [onKeyEvent] sees the key events no shortcut consumed; it answers whether it handled the event.
 */
@Composable
fun UnhandledKeyEventEffect(onKeyEvent: (KeyEvent) -> Boolean) {
    val keyEventHandler = LocalKeyEventHandler.current
    val action by rememberUpdatedState(onKeyEvent)
    DisposableEffect(keyEventHandler) {
        val processor: (KeyEvent) -> Boolean = { action(it) }
        keyEventHandler.addUnhandledEventsProcessor(processor)
        onDispose { keyEventHandler.removeUnhandledEventsProcessor(processor) }
    }
}
