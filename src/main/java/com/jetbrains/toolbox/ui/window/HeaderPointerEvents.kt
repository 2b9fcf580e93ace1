package com.jetbrains.toolbox.ui.window

import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.pointerInput
import com.jetbrains.toolbox.desktop.window.NativeWindowHeaderBridge

/**
 * Pointer events over this element of a custom header go to the native title bar (it drags the
 * window). The initial pass runs from parent to child, so a child marked
 * [interceptPointerEventsLocally] decides last for the events over it.
 */
fun Modifier.forwardPointerEventsToNative(bridge: NativeWindowHeaderBridge): Modifier =
  pointerInput(bridge) {
    awaitPointerEventScope {
      while (true) {
        awaitPointerEvent(PointerEventPass.Initial)
        bridge.forwardPointerEventsToNative()
      }
    }
  }

/**
 * Pointer events over this element of a custom header stay with Compose (buttons, tabs in the header).
 */
fun Modifier.interceptPointerEventsLocally(bridge: NativeWindowHeaderBridge): Modifier =
  pointerInput(bridge) {
    awaitPointerEventScope {
      while (true) {
        awaitPointerEvent(PointerEventPass.Initial)
        bridge.interceptPointerEventsLocally()
      }
    }
  }
