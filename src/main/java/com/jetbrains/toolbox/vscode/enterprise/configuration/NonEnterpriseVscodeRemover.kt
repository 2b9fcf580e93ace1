/*
 * Refresh step that, when the VSCodeEnabled toggle is missing, abandons each channel whose tool
 * carries the VsCodeFamily tag; with the toggle present it leaves all channels alone.
 */
package com.jetbrains.toolbox.vscode.enterprise.configuration

import com.jetbrains.toolbox.ApplicationsRefreshStep
import com.jetbrains.toolbox.ApplicationsRefreshStepId
import com.jetbrains.toolbox.ModelUpdateReason
import com.jetbrains.toolbox.manager.tool.ToolManager
import com.jetbrains.toolbox.settings.AggregatedFeatureToggles
import com.jetbrains.toolbox.tools.ApplicationInfoService
import com.jetbrains.toolbox.vscode.VSCodeEnabled
import com.jetbrains.toolbox.vscode.VsCodeFamily

class NonEnterpriseVscodeRemover(
    private val toolManager: ToolManager,
    private val featureToggles: AggregatedFeatureToggles,
    private val applicationInfoService: ApplicationInfoService
) : ApplicationsRefreshStep {

    override val refreshStepId = ApplicationsRefreshStepId.NON_ENTERPRISE_VS_CODE_REMOVER

    override suspend fun executeRefreshStep(reason: ModelUpdateReason): Result<Unit> {
        // With the toggle present, the step succeeds without touching any channel.
        if (featureToggles.contains(VSCodeEnabled)) return Result.success(Unit)

        toolManager.channelState.forEach { (channelId, state) ->
            if (applicationInfoService.hasTag(state.value.tool.toolId, VsCodeFamily)) {
                // The tag is checked per channel by tool id, so every channel of a tagged tool is
                // abandoned.
                toolManager.abandon(channelId)
            }
        }

        // Exceptions from hasTag or abandon propagate instead of becoming a failed Result.
        return Result.success(Unit)
    }
}
