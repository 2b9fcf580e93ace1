/*
 * Builds UI state for one distribution's what's-new view by combining the available-tools catalog
 * with the installed-tools model, and starts or cancels its installation. The distribution must
 * exist in availableTools whenever state is computed, or checkNotNull throws
 * IllegalStateException. Installing follows the same license-first path as the versions list.
 */
package com.jetbrains.toolbox.viewmodel

import com.jetbrains.toolbox.UILicenseAgreementManager
import com.jetbrains.toolbox.common.coroutines.flow.combineStates
import com.jetbrains.toolbox.manager.tool.ToolManager
import com.jetbrains.toolbox.tools.model.AvailableTools
import com.jetbrains.toolbox.tools.model.ChannelId
import com.jetbrains.toolbox.tools.model.ChannelState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

class WhatsNewInAvailableToolViewModel(
    private val distributionId: DistributionId,
    private val toolManager: ToolManager,
    private val availableTools: StateFlow<AvailableTools>,
    private val uiLicenseAgreementManager: UILicenseAgreementManager,
    private val scope: CoroutineScope,
) {
    val state =
        availableTools.combineStates(toolManager.model) { availableToolsModel, installedToolModel ->
            val availableToolBuild = checkNotNull(
                availableToolsModel.get(
                    distributionId.toolId, distributionId.versionName, distributionId.buildNumber
                ),
            ) { "Couldn't find available distribution($distributionId)" }

            // An installed channel counts only when tool id, version name and build number all
            // match; the first such entry is used.
            val installedToolChannelId = installedToolModel.entries.firstOrNull { (_, tool) ->
                tool.tool.toolId == distributionId.toolId
                        && tool.tool.versionName == distributionId.versionName
                        && tool.tool.buildNumber == distributionId.buildNumber
            }?.key
            val toolStatus = installedToolChannelId?.let(installedToolModel::get)
            // isInstalled stays false in any channel state other than Idle or Uninstalling even
            // though channelId is set, for example during an install. Build-level notes take
            // precedence over the version's notes.
            WhatsNewInAvailableToolUiState(
                toolName = availableToolBuild.displayName,
                distributionId = distributionId,
                isInstalled = installedToolChannelId != null && (toolStatus is ChannelState.Idle || toolStatus is ChannelState.Uninstalling),
                whatsNew = availableToolBuild.build.whatsNew ?: availableToolBuild.version.whatsNew,
                channelId = installedToolChannelId,
                channelState = toolStatus
            )
        }

    fun install() {
        // Returns without action if the build is no longer available.
        val tool = availableTools.value.get(
            distributionId.toolId, distributionId.versionName, distributionId.buildNumber
        ) ?: return
        scope.launch {
            if (uiLicenseAgreementManager.acceptLicenseAgreement(tool)) {
                toolManager.install(tool)
            }
        }
    }

    fun cancelInstallation(channelId: ChannelId) {
        toolManager.cancelInstallOrUpdate(channelId)
    }

}
