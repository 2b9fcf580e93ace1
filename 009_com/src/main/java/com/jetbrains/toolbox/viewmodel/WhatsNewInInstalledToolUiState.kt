/*
 * Immutable snapshot for the what's-new screen: the tool's what's-new data, its channel state and
 * the update-display flag.
 */
package com.jetbrains.toolbox.viewmodel

import com.jetbrains.toolbox.tools.model.ChannelState
import com.jetbrains.toolbox.viewmodel.tools.InstalledToolViewState

data class WhatsNewInInstalledToolUiState(
    val whatsNewInTool: InstalledToolViewState.WhatsNewInToolViewState,
    val channelState: ChannelState,
    val displayForUpdate: Boolean
)
