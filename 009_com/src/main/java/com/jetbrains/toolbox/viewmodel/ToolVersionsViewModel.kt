/*
 * Builds UI state listing every version of one tool. Each version is linked to the installed
 * channel, if any, that holds its latest build, and installs can be started or cancelled through
 * ToolManager. The state is derived from toolManager.model via mapState, while the version list
 * comes from the constructor's toolWithVersions. An install looks up the build in availableTools
 * and runs only after the license agreement is accepted.
 */
package com.jetbrains.toolbox.viewmodel

import com.jetbrains.toolbox.UILicenseAgreementManager
import com.jetbrains.toolbox.common.coroutines.flow.mapState
import com.jetbrains.toolbox.manager.tool.ToolManager
import com.jetbrains.toolbox.tools.model.AvailableTools
import com.jetbrains.toolbox.tools.model.ChannelId
import com.jetbrains.toolbox.tools.model.ToolWithVersions
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

class ToolVersionsViewModel(
    toolWithVersions: ToolWithVersions,
    private val toolManager: ToolManager,
    private val availableTools: StateFlow<AvailableTools>,
    private val uiLicenseAgreementManager: UILicenseAgreementManager,
    private val scope: CoroutineScope,
) {
    /**
     * Versions are sorted by the release time of their latest build, newest first.
     */
    val state = toolManager.model.mapState { it ->
        ToolVersionsUiState(
            name = toolWithVersions.tool.name,
            toolVersions = toolWithVersions.versions.map { version ->
                val lastVersionBuild = version.latestBuild
                // Matches on application type and build id only, not version name; if several
                // channels hold that build, lastOrNull picks the last one in the model's iteration
                // order.
                val lastModel = it.entries.lastOrNull { (_, tool) ->
                    tool.tool.toolId == toolWithVersions.tool.applicationType && tool.tool.buildNumber == version.latestBuild.id
                }

                // With no matching entry, the version shows as not installed and both channelId
                // and channelState stay null.
                val channelExists = lastModel != null
                val channelId = lastModel?.key
                val tool = lastModel?.value

                ToolVersionUiState(
                    toolId = toolWithVersions.tool.applicationType,
                    toolName = toolWithVersions.tool.name,
                    versionName = version.version.name,
                    lastUpdated = lastVersionBuild.released,
                    displayName = lastVersionBuild.id,
                    distributionId = DistributionId(
                        toolWithVersions.tool.applicationType,
                        version.version.name,
                        lastVersionBuild.id,
                        null
                    ),
                    recommended = version == toolWithVersions.stableVersionWithBuilds,
                    installed = channelExists,
                    whatsNew = version.version.whatsNew,
                    channelId = channelId,
                    channelState = tool,
                    null,
                )
            }.sortedByDescending(ToolVersionUiState::lastUpdated)
        )
    }

    fun install(distributionId: DistributionId) {
        // A distribution that is not found in the available tools is ignored without error.
        val tool = availableTools.value.get(
            distributionId.toolId,
            distributionId.versionName,
            distributionId.buildNumber
        ) ?: return
        scope.launch {
            // The license check suspends, hence the launch; a declined agreement installs nothing.
            if (uiLicenseAgreementManager.acceptLicenseAgreement(tool)) {
                toolManager.install(tool)
            }
        }
    }

    fun cancel(channelId: ChannelId) {
        toolManager.cancelInstallOrUpdate(channelId)
    }
}
