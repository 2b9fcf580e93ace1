package com.jetbrains.toolbox.ui.window

import fleet.kernel.change
import kotlinx.coroutines.CoroutineScope
import org.tinylog.kotlin.Logger

/**
 * Closes the window by deleting its entity once it loses focus while no modal dialogs are open
 */
class WindowLostFocusHandler(
  private val modalDialogManager: ComposeModalDialogManager,
  private val windowInfo: WindowInfo,
  private val windowEntity: WindowEntity,
) {

  suspend operator fun invoke(scope: CoroutineScope, isFocused: Boolean, dialogs: List<ModalDialogInfo>) {
    // Deleting the entity inside a change block closes the window. A focused window or any open
    // dialog keeps it.
    if (!isFocused && modalDialogManager.dialogs.isEmpty()) {
      Logger.debug("Window ${windowInfo.title} is closing because of lost focus")
      change {
        delete(windowEntity)
      }
    }
  }
}
