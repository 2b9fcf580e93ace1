/*
 * Runs the post-install stage for one tool instance. For installs whose source is not Detected, it
 * filters the tool's declared post-install steps and passes them, along with the injected
 * adjusters, process launcher, file system helpers and directory resolver, to
 * applyAdditionalInstallSteps. It then calls the cleanup manager's post-install hook. The LOW
 * priority and fixed display name are exposed through the ToolInstallConfigurator contract.
 */
package com.jetbrains.toolbox.tools.additionalstep

import com.jetbrains.toolbox.common.coroutines.flow.SingleStateFlow
import com.jetbrains.toolbox.FileUtils
import com.jetbrains.toolbox.api.localization.LocalizableString
import com.jetbrains.toolbox.i18n.trl
import com.jetbrains.toolbox.intellij.IntellijDirectoriesPathResolver
import com.jetbrains.toolbox.manager.tool.ToolCleanupManager
import com.jetbrains.toolbox.tools.launcher.ProcessLauncher
import com.jetbrains.toolbox.tools.model.InstallSource
import com.jetbrains.toolbox.tools.model.InstallStepAdjuster
import com.jetbrains.toolbox.tools.model.ToolConfigurator
import com.jetbrains.toolbox.tools.model.ToolInstallConfigurator
import com.jetbrains.toolbox.tools.model.ToolInstance

import kotlinx.coroutines.flow.StateFlow

import okio.FileSystem

/**
 * The constructor values are stored as read-only fields and only forwarded, so no state changes
 * between calls.
 */
class PostInstallConfigurator(
    private val adjusters: List<InstallStepAdjuster>,
    private val processLauncher: ProcessLauncher,
    private val toolCleanupManager: ToolCleanupManager,
    private val fileSystem: FileSystem,
    private val fileUtils: FileUtils,
    private val intellijDirectoriesPathResolver: IntellijDirectoriesPathResolver,
) : ToolInstallConfigurator {
    override val priority: ToolConfigurator.Priority
        get() = ToolConfigurator.Priority.LOW

    override val displayName: StateFlow<LocalizableString> =
        SingleStateFlow(trl("Applying additional post-install steps…"))

    override suspend fun configureAfterInstall(toolInstance: ToolInstance): ToolInstance {
        // Detected installs skip the additional steps, but the cleanup hook below still runs for
        // every source.
        if (toolInstance.channel.history.source != InstallSource.Detected) {
            // The "intellij.plugins.update" step is always excluded here, whatever the tool lists.
            val additionalSteps = toolInstance.tool.postInstall.steps.filterNot { it.id == "intellij.plugins.update" }
            // This call returns before the cleanup hook below is invoked, so cleanup sees the
            // instance after any steps were applied.
            applyAdditionalInstallSteps(adjusters, additionalSteps, toolInstance, processLauncher, fileSystem, fileUtils, intellijDirectoriesPathResolver)
        }

        // No try block surrounds the steps, so an exception thrown while applying them skips this
        // hook.
        toolCleanupManager.postInstallHook(toolInstance)
        // The same instance is returned; neither branch replaces it.
        return toolInstance
    }
}
