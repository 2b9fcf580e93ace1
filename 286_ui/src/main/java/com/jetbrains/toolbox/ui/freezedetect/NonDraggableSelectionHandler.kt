/*
 * Runs the nonDraggableSelectionGesture block on each pointer gesture, suspending until pointer
 * input ends.
 */
package com.jetbrains.toolbox.ui.freezedetect

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.ui.input.pointer.PointerInputScope

suspend fun PointerInputScope.nonDraggableSelectionHandler() {
  awaitEachGesture(nonDraggableSelectionGesture())
}
