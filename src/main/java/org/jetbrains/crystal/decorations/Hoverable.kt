/*
 * Adds pointer-event handlers that report hover enter, hover exit and pointer moves to optional
 * callbacks.
 */
package org.jetbrains.crystal.decorations

import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.onPointerEvent

fun Modifier.hoverable(
    onEnter: () -> Unit = {},
    onExit: () -> Unit = {},
    onMove: (Offset) -> Unit = {},
) = onPointerEvent(PointerEventType.Move) { event ->
    onMove(event.changes.first().position)
}.onPointerEvent(PointerEventType.Enter) {
    onEnter()
}.onPointerEvent(PointerEventType.Exit) {
    onExit()
}
