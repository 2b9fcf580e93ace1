package com.jetbrains.toolbox.viewmodel.tools.impl

import com.jetbrains.toolbox.agentNetworkApi.tools.dto.RemoteChannelId
import com.jetbrains.toolbox.agentNetworkApi.tools.dto.ToolDescriptionDto
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Custom flow implementation that maps list of installed tools to the tool on SSH that matches
 * the requested branch name.
 */
internal class SshInstalledToolStateFlow(
    private val upstream: Flow<List<Pair<RemoteChannelId, ToolDescriptionDto>>>,
    private val viewModel: InstallToolViewModelImpl,
    private val targetBranch: String
) : Flow<SshInstalledToolState?> {
    /**
     * Each collect subscribes to upstream again with a new collector. It yields one result per
     * upstream list, in the same order.
     */
    override suspend fun collect(collector: FlowCollector<SshInstalledToolState?>) {
        upstream.collect(SshInstalledToolStateCollector(collector, viewModel, targetBranch))
    }
}
