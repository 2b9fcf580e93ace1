/*
 * Turns each snapshot of the channel map into a set of ChannelData covering only JetBrains Client
 * channels and forwards it downstream. Every upstream emission produces exactly one downstream
 * emission, which may be an empty set.
 */
package com.jetbrains.toolbox.viewmodel.tools.impl

import com.jetbrains.toolbox.expanded
import com.jetbrains.toolbox.intellij.getCurrentDefaultConfigDirectories
import com.jetbrains.toolbox.tools.WellKnownApplications
import com.jetbrains.toolbox.tools.model.ChannelId
import com.jetbrains.toolbox.tools.model.ChannelState
import kotlinx.coroutines.flow.FlowCollector

internal class JetBrainsClientChannelsCollector<T>(private val downstream: FlowCollector<Set<FrontendToolCleanupViewModelImpl.ChannelData>>) :
    FlowCollector<Map<ChannelId, ChannelState>> {
    override suspend fun emit(value: Map<ChannelId, ChannelState>) {
        downstream.emit(value.mapNotNull { (channelId, state) ->
            if (state.tool.toolId != WellKnownApplications.jetBrainsClient) {
                return@mapNotNull null
            } else {
                FrontendToolCleanupViewModelImpl.ChannelData(
                    channelId,
                    state.tool.toolName,
                    state.tool.buildNumber,
                    state.channel.installationDirectory,
                    state.getCurrentDefaultConfigDirectories()?.logs?.expanded
                )
            }
        }.toSet())
    }
}
