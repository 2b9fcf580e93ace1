/*
 * For each channel whose installation directory is a key in the map, sends InjectChannelId to that
 * process's state machine; channels with no matching directory are ignored.
 */
package com.jetbrains.toolbox.tools

import com.jetbrains.toolbox.tools.model.ChannelId
import com.jetbrains.toolbox.tools.model.ChannelState
import com.jetbrains.toolbox.tools.model.ToolProcessEvent
import okio.Path

private suspend fun injectChannelIds(
  toolsModel: Map<ChannelId, ChannelState>,
  procsWithoutChannel: Map<Path, ToolProcessManagerImpl.ToolProcessImpl>
) {
  toolsModel.forEach { (channelId, channelState) ->
    procsWithoutChannel[channelState.channel.installationDirectory]?.stateMachine?.process(ToolProcessEvent.InjectChannelId(channelId))
  }
}
