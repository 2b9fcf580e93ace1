package com.jetbrains.toolbox.viewmodel.tools

import com.jetbrains.toolbox.viewmodel.tools.impl.WhatsNewInInstalledToolUiState
import kotlinx.coroutines.flow.StateFlow

/**
 * The release notes of an installed tool's update, with the buttons to update, cancel or skip it.
 */
interface WhatsNewInInstalledToolViewModel {
  val state: StateFlow<WhatsNewInInstalledToolUiState>

  fun update()

  fun cancelUpdate()

  fun skipUpdate()
}
