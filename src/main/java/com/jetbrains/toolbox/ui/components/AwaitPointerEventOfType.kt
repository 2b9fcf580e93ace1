package com.jetbrains.toolbox.ui.components

import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEvent
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerEventType

// Forwards only events of the given type; loops until the coroutine is cancelled.
internal suspend fun AwaitPointerEventScope.awaitPointerEventOfType(
    pass: PointerEventPass,
    eventType: PointerEventType,
    onEvent: AwaitPointerEventScope.(PointerEvent) -> Unit
): Nothing {
    while (true) {
        val event = awaitPointerEvent(pass = pass)
        // Events of any other type are skipped here, not buffered, so onEvent never sees them
        // later.
        if (event.type == eventType) {
            onEvent(event)
        }
    }
}
