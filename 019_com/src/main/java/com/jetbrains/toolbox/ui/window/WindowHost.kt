/*
 * Hosts a single window. It keeps a key event handler and a modal dialog manager across
 * recompositions and logs that the window is showing. It then draws WindowContent inside
 * Container, using the scope, entity and window state that Container supplies.
 */
package com.jetbrains.toolbox.ui.window

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.window.WindowScope
import androidx.compose.ui.window.WindowState

import com.jetbrains.toolbox.desktop.window.WindowId

import java.awt.Window

import kotlin.jvm.internal.Ref

import org.jetbrains.crystal.hotkeys.KeyEventHandlerImpl
import org.tinylog.kotlin.Logger

@Composable
internal fun ComposeWindowsService.WindowHost(
  windowId: WindowId,
  windowEntity: WindowEntity,
  closeCallback: () -> Unit,
  awtWindow: Ref.ObjectRef<Window>,
) {
  val keyEventHandler = remember { KeyEventHandlerImpl() }
  // Keyed on windowId, so a new id gets a fresh dialog manager while the key handler is kept.
  val modalDialogManager = remember(windowId) { ComposeModalDialogManager() }

  Logger.debug("Window ${windowEntity.info.title} is showing")
  val startTime = System.currentTimeMillis()
  Container(windowEntity = windowEntity, closeCallback = closeCallback, keyEventHandler = keyEventHandler) {
      windowScope: WindowScope,
      windowEntity: WindowEntity,
      windowState: WindowState,
    ->
    WindowContent(windowId, keyEventHandler, modalDialogManager, startTime, awtWindow, windowScope, windowEntity, windowState)
  }
}
