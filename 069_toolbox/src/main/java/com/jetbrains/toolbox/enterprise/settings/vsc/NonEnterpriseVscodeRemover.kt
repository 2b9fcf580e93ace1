/*
 * A refresh step that abandons every channel whose tool ID is a VS Code type, unless VS Code
 * detection is turned on in the internal settings.
 */
package com.jetbrains.toolbox.enterprise.settings.vsc

import com.jetbrains.toolbox.ApplicationsRefreshStep
import com.jetbrains.toolbox.ApplicationsRefreshStepId
import com.jetbrains.toolbox.ModelUpdateReason
import com.jetbrains.toolbox.manager.tool.ToolManager
import com.jetbrains.toolbox.settings.SettingsManager
import com.jetbrains.toolbox.tools.WellKnownApplications

class NonEnterpriseVscodeRemover(
	private val toolManager: ToolManager,
	private val settingsManager: SettingsManager,
) : ApplicationsRefreshStep {
	override val refreshStepId: ApplicationsRefreshStepId =
		ApplicationsRefreshStepId("non-enterprise-vscode-remover")

	override suspend fun executeRefreshStep(reason: ModelUpdateReason): Result<Unit> {
		// With detection on, VS Code channels are kept and the step still reports success.
		if (settingsManager.settings.value.internal.enableVSCodeDetection) {
			return Result.success(Unit)
		}

		// Matching channels are abandoned by their channel ID; the step returns success either
		// way.
		toolManager.channelState.forEach { (id, channel) ->
			val tool = channel.value.tool
			if (WellKnownApplications.isVSCodeType(tool.toolId)) {
				toolManager.abandon(id)
			}
		}
		return Result.success(Unit)
	}
}
