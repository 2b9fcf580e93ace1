package com.jetbrains.toolbox.viewmodel.tools

import com.jetbrains.toolbox.tools.model.ChannelId
import com.jetbrains.toolbox.viewmodel.tools.impl.WhatsNewInAvailableToolUiState
import kotlinx.coroutines.flow.StateFlow

/**
 * The release notes of a build that is not installed yet, with its install button.
 */
interface WhatsNewInAvailableToolViewModel {
  val state: StateFlow<WhatsNewInAvailableToolUiState>

  fun install()

  fun cancelInstallation(channelId: ChannelId)
}
