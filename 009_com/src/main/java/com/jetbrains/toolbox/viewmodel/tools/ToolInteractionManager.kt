/*
 * Turns UI actions on tools into calls on ToolManager and ToolLauncher. Installing first resolves
 * a concrete build from the current snapshot of available tools. It then runs the licence check
 * and the install in a coroutine on the given scope, so the caller never blocks. The setup wizard
 * launches the tool, waits for it to finish, and only then refreshes that channel. Most other
 * methods pass the channel id straight to the manager.
 */
package com.jetbrains.toolbox.viewmodel.tools

import com.jetbrains.toolbox.UILicenseAgreementManager
import com.jetbrains.toolbox.interop.RunAsMode
import com.jetbrains.toolbox.manager.tool.ToolManager
import com.jetbrains.toolbox.tools.UninstallResult
import com.jetbrains.toolbox.tools.launcher.ToolLauncher
import com.jetbrains.toolbox.tools.model.AvailableTools
import com.jetbrains.toolbox.tools.model.ToolBuild
import com.jetbrains.toolbox.viewmodel.tools.AvailableToolViewState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

abstract class ToolInteractionManager(
    private val availableTools: StateFlow<AvailableTools>,
    private val toolManager: ToolManager,
    private val uiLicenseAgreementManager: UILicenseAgreementManager,
    private val toolLauncher: ToolLauncher,
    private val coroutineScope: CoroutineScope,
) {

    fun install(toolState: AvailableToolViewState) {
        // The build is looked up by tool id, stable version name and latest build number. If
        // nothing matches, install quietly does nothing and starts no coroutine.
        val build = availableTools.value[toolState.toolId, toolState.stableVersionName, toolState.latestBuildNumber]
            ?: return
        coroutineScope.launch {
            // Suspends until the user answers the licence prompt. A refusal ends the coroutine
            // before anything is installed.
            val accepted = uiLicenseAgreementManager.acceptLicenseAgreement(build)
            if (!accepted) return@launch
            toolManager.install(build)
        }
    }

    fun updateApplication(channelId: String) {
        toolManager.update(channelId)
    }

    fun updateAll() {
        toolManager.updateAll()
    }

    fun launchSetupWizard(toolState: InstalledToolViewState): Job {
        return coroutineScope.launch {
            // Passing wait=true and joining holds the refresh back until the launched job
            // completes, so the refresh sees what the wizard changed.
            launchTool(toolState, true).join()
            toolManager.refresh(toolState.channelId)
        }
    }

    fun launchTool(
        toolState: InstalledToolViewState,
        wait: Boolean = false,
        runAs: RunAsMode = RunAsMode.RunAsUser,
    ): Job {
        return toolLauncher.launchTool(toolState.channelId, wait = wait, runAs = runAs)
    }

    /**
     * Child tools are started from their own executable and arguments, not resolved through a
     * channel id.
     */
    fun launchTool(toolState: InstalledToolViewState.ChildTool): Job {
        return toolLauncher.launchChildTool(toolState.executable, toolState.arguments)
    }

    fun canUninstall(channelId: String): UninstallResult = toolManager.canUninstall(channelId)

    fun uninstall(channelId: String) {
        toolManager.uninstall(channelId)
    }

    fun cancel(channelId: String) {
        toolManager.cancelInstallOrUpdate(channelId)
    }

    fun skipUpdate(channelId: String, buildNumber: String) {
        toolManager.skipUpdate(channelId, buildNumber)
    }

    fun updateToSkipped(channelId: String) {
        toolManager.updateToSkipped(channelId)
    }

    fun downgrade(channelId: String) {
        toolManager.downgrade(channelId)
    }
}
