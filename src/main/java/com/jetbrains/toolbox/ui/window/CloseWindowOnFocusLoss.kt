/*
 * Closes a window by deleting its entity inside a change block once it has lost focus and the
 * manager holds no modal dialogs; being suspend, it must run from a coroutine.
 */
package com.jetbrains.toolbox.ui.window

import com.jetbrains.app.desktop.compose.ComposeModalDialogManager
import com.jetbrains.app.desktop.compose.ModalDialogInfo

import fleet.kernel.change

import org.tinylog.kotlin.Logger

suspend fun closeWindowOnFocusLoss(
  modalDialogManager: ComposeModalDialogManager,
  windowInfo: WindowInfo,
  windowEntity: WindowEntity,
  isFocused: Boolean,
  dialogs: List<ModalDialogInfo>
) {
  if (!isFocused && modalDialogManager.dialogs.isEmpty()) {
    Logger.debug("Window ${windowInfo.title} is closing because of lost focus")
    change { windowEntity.delete() }
  }
}
