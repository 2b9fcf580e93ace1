/*
 * Filters each emitted map of channel states down to the channels whose tool id matches
 * WellKnownApplications.jetBrainsClient, and forwards them downstream as a set of ChannelData
 * records.
 */
package com.jetbrains.toolbox.viewmodel.tools.impl

import com.jetbrains.toolbox.intellij.getCurrentDefaultConfigDirectories
import com.jetbrains.toolbox.tools.WellKnownApplications
import com.jetbrains.toolbox.tools.model.ChannelId
import com.jetbrains.toolbox.tools.model.ChannelState
import kotlinx.coroutines.flow.FlowCollector

private class FrontendToolCleanupChannelCollector(val downstream: FlowCollector<Set<FrontendToolCleanupViewModelImpl.ChannelData>>) : FlowCollector<Map<ChannelId, ChannelState>> {
    override suspend fun emit(value: Map<ChannelId, ChannelState>) {
        // Every incoming map produces exactly one downstream emission, so an empty map, or one
        // with no matching channels, still sends an empty set.
        downstream.emit(value.mapNotNull { (channelId, channelState) ->
            if (channelState.tool.toolId == WellKnownApplications.jetBrainsClient) {
                val toolName = channelState.tool.toolName
                val buildNumber = channelState.tool.buildNumber
                val installationDirectory = channelState.channel.installationDirectory
                // Stays null when no default config directories resolve, so a ChannelData may
                // carry no logs path.
                val logsPath = getCurrentDefaultConfigDirectories(channelState)?.logs?.expanded

                FrontendToolCleanupViewModelImpl.ChannelData(channelId, toolName, buildNumber, installationDirectory, logsPath)
            } else {
                null
            }
        }.toSet())
    }
}
