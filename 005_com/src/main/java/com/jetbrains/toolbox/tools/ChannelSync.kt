/*
 * Sends an InjectChannelId event to each process whose installation directory matches a channel in
 * the tools model; watchProcessChannels calls this on every model emission.
 */
package com.jetbrains.toolbox.tools

import com.jetbrains.toolbox.tools.ToolProcessManagerImpl.ToolProcessImpl
import com.jetbrains.toolbox.tools.model.ChannelId
import com.jetbrains.toolbox.tools.model.ChannelState
import com.jetbrains.toolbox.tools.model.ToolProcessEvent
import okio.Path

internal fun syncChannels(
    procsWithoutChannel: Map<Path, ToolProcessImpl>,
    toolsModel: Map<ChannelId, ChannelState>,
) {
    for ((channelId, channelState) in toolsModel) {
        // Channels with no matching process are skipped, and two channels sharing a directory both
        // inject into the same process.
        val proc = procsWithoutChannel[channelState.channel.installationDirectory] ?: continue
        proc.stateMachine.process(
            ToolProcessEvent.InjectChannelId(channelId)
        )
    }
}
