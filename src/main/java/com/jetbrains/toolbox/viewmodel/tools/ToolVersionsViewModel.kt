/*
 * Defines a view model that publishes version UI state through a StateFlow and takes install
 * requests by distribution and cancel requests by channel.
 */
package com.jetbrains.toolbox.viewmodel.tools

import com.jetbrains.toolbox.tools.model.ChannelId
import com.jetbrains.toolbox.viewmodel.DistributionId
import com.jetbrains.toolbox.viewmodel.tools.impl.ToolVersionsUiState
import kotlinx.coroutines.flow.StateFlow

interface ToolVersionsViewModel {

  val state: StateFlow<ToolVersionsUiState>

  fun install(id: DistributionId, toolName: String, isUnmanaged: Boolean)

  fun cancel(channelId: ChannelId)

  fun isRemote(): Boolean
}
