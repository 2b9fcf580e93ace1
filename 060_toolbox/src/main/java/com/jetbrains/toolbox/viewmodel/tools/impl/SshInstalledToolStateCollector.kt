/*
 * Turns each list of tools installed on an SSH environment into a single nullable state for one
 * branch. Each upstream list is searched for the first entry whose revision branch name equals
 * targetBranch. Exactly one result, either a SshInstalledToolState or null, is forwarded to the
 * downstream collector.
 */
package com.jetbrains.toolbox.viewmodel.tools.impl

import com.jetbrains.toolbox.agentNetworkApi.tools.dto.RemoteChannelId
import com.jetbrains.toolbox.agentNetworkApi.tools.dto.ToolDescriptionDto
import kotlinx.coroutines.flow.FlowCollector
import org.tinylog.kotlin.Logger

/**
 * Collector for processing SSH installed tools list emissions.
 * Matches the tool by its channel branch name.
 */
internal class SshInstalledToolStateCollector(
    private val downstream: FlowCollector<SshInstalledToolState?>,
    private val viewModel: InstallToolViewModelImpl,
    private val targetBranch: String
) : FlowCollector<List<Pair<RemoteChannelId, ToolDescriptionDto>>> {
    /**
     * If several entries share the branch, only the first counts. A tool without revision info
     * never matches, since its null branch name differs from the non-null targetBranch.
     */
    override suspend fun emit(value: List<Pair<RemoteChannelId, ToolDescriptionDto>>) {
        val installedTools = value

        // Find the tool matching the branch name
        val matchingTool = installedTools.firstOrNull { (_, descriptionDto) ->
            descriptionDto.revisionInfo?.branchName == targetBranch
        }

        val result = if (matchingTool == null) {
            Logger.debug("Tool ${viewModel.toolBuild.tool.toolId} (branch: $targetBranch) not found on SSH")
            null
        } else {
            val (channelId, descriptionDto) = matchingTool
            Logger.debug("Found tool ${viewModel.toolBuild.tool.toolId} on SSH: " +
                    "version=${descriptionDto.versionName}, build=${descriptionDto.buildNumber}, " +
                    "branch=${descriptionDto.revisionInfo?.branchName}, channelId=$channelId")

            SshInstalledToolState(
                channelId = channelId,
                installedToolInfo = InstalledToolInfo(
                    versionName = descriptionDto.versionName,
                    buildNumber = descriptionDto.buildNumber.toString(),
                    buildDateTime = descriptionDto.releaseDate
                )
            )
        }

        // Null is emitted as well, so subscribers see the tool disappear instead of keeping the
        // last state found.
        downstream.emit(result)
    }
}
