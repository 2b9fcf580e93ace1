/*
 * Runs after a tool update and applies the updated tool's post-install steps through
 * applyAdditionalInstallSteps, together with the adjusters and the previous instance. It returns
 * the instance it was given. Its display name is one fixed translated string, and its priority is
 * LOW.
 */
package com.jetbrains.toolbox.tools.additionalstep

import com.jetbrains.toolbox.common.coroutines.flow.SingleStateFlow
import com.jetbrains.toolbox.FileUtils
import com.jetbrains.toolbox.api.localization.LocalizableString
import com.jetbrains.toolbox.i18n.trl
import com.jetbrains.toolbox.intellij.IntellijDirectoriesPathResolver
import com.jetbrains.toolbox.tools.launcher.ProcessLauncher
import com.jetbrains.toolbox.tools.model.InstallStepAdjuster
import com.jetbrains.toolbox.tools.model.ToolConfigurator
import com.jetbrains.toolbox.tools.model.ToolInstance
import com.jetbrains.toolbox.tools.model.ToolUpdateConfigurator
import kotlinx.coroutines.flow.StateFlow
import okio.FileSystem

/**
 * Configurator that runs after an update.
 * Fires additional post install steps.
 */
class PostUpdateConfigurator(
    private val adjusters: List<InstallStepAdjuster>,
    private val processLauncher: ProcessLauncher,
    private val fileSystem: FileSystem,
    private val fileUtils: FileUtils,
    private val intellijDirectoriesPathResolver: IntellijDirectoriesPathResolver
) : ToolUpdateConfigurator {
    override val displayName: StateFlow<LocalizableString> = SingleStateFlow("Applying additional post-install steps…".trl())

    override val priority: ToolConfigurator.Priority
        get() = ToolConfigurator.Priority.LOW

    override suspend fun configureAfterUpdate(
        toolInstance: ToolInstance,
        previousToolInstance: ToolInstance
    ): ToolInstance {
        // Unlike the pre-uninstall path, this call also passes previousToolInstance. An exception
        // from the helper propagates and skips the return below.
        applyAdditionalInstallSteps(
            adjusters,
            toolInstance.tool.postInstall.steps,
            toolInstance,
            processLauncher,
            fileSystem,
            fileUtils,
            intellijDirectoriesPathResolver,
            previousToolInstance
        )

        // No new instance is built here; the caller gets back the same toolInstance it passed in.
        return toolInstance
    }
}
