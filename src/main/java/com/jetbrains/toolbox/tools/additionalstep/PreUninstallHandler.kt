/*
 * Runs a tool's pre-uninstall steps through applyAdditionalInstallSteps before removal. It returns
 * NotSupported when the tool declares no such steps, and Success once the helper returns. An
 * exception from the helper propagates to the caller instead of becoming a result.
 */
package com.jetbrains.toolbox.tools.additionalstep

import com.jetbrains.toolbox.FileUtils
import com.jetbrains.toolbox.intellij.IntellijDirectoriesPathResolver
import com.jetbrains.toolbox.tools.UninstallResult
import com.jetbrains.toolbox.tools.launcher.ProcessLauncher
import com.jetbrains.toolbox.tools.model.InstallStepAdjuster
import com.jetbrains.toolbox.tools.model.ToolInstance
import com.jetbrains.toolbox.tools.model.ToolUninstallHandler
import okio.FileSystem

/**
 * Fires additional pre uninstall steps.
 */
class PreUninstallHandler(
    private val adjusters: List<InstallStepAdjuster>,
    private val processLauncher: ProcessLauncher,
    private val fileSystem: FileSystem,
    private val fileUtils: FileUtils,
    private val intellijDirectoriesPathResolver: IntellijDirectoriesPathResolver
) : ToolUninstallHandler {
    override suspend fun onUninstall(toolInstance: ToolInstance): UninstallResult {
        val beforeUninstallSteps = toolInstance.tool.preUninstall.steps
        // An empty step list gives NotSupported rather than Success, so the result shows that
        // nothing was run.
        if (beforeUninstallSteps.isEmpty()) {
            return UninstallResult.NotSupported
        }

        // No previous instance is passed here, unlike the post-update configurator.
        applyAdditionalInstallSteps(
            adjusters,
            beforeUninstallSteps,
            toolInstance,
            processLauncher,
            fileSystem,
            fileUtils,
            intellijDirectoriesPathResolver
        )

        return UninstallResult.Success
    }
}
