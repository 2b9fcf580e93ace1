/*
 * Prepares a tool instance for opening a course by installing the JetBrains Academy plugin and
 * then, when the tool can be uninstalled, running an `installCoursePlugins` command inside it.
 * Callers watch two state flows: `progress` moves from NotStarted to InProgress to Finished, and
 * `displayName` changes its text before each step. The tool instance passed in is returned
 * unchanged on every path.
 */
package com.jetbrains.toolbox.educational

import com.jetbrains.toolbox.i18n.trl
import com.jetbrains.toolbox.tools.ToolUninstaller
import com.jetbrains.toolbox.tools.UninstallResult
import com.jetbrains.toolbox.tools.launcher.ProcessLauncher
import com.jetbrains.toolbox.tools.launcher.ProcessParameters
import com.jetbrains.toolbox.tools.launcher.ToolParameters
import com.jetbrains.toolbox.tools.model.ToolInstance
import com.jetbrains.toolbox.tools.model.ToolReconfigurator
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import org.tinylog.kotlin.Logger

class EducationalToolReconfigurator(
    private val jetBrainsAcademyPluginInstaller: JetBrainsAcademyPluginInstaller,
    private val processLauncher: ProcessLauncher,
    private val toolUninstaller: ToolUninstaller,
    private val openCourseRequest: OpenCourseRequest,
) : ToolReconfigurator {
    sealed interface State {
        data object NotStarted : State
        data object InProgress : State
        /**
         * Only `jetBrainsAcademyPluginInstalled` can be read from outside, but both flags take
         * part in the data class's equality.
         */
        data class Finished(val jetBrainsAcademyPluginInstalled: Boolean, private val additionalPluginsInstalled: Boolean) : State
    }

    private val _progress = MutableStateFlow<State>(State.NotStarted)
    val progress = _progress.asStateFlow()

    private val displayNameState = MutableStateFlow(trl("Preparing for course launch\u2026"))
    override val displayName = displayNameState.asStateFlow()

    override suspend fun reconfigure(toolInstance: ToolInstance): ToolInstance {
        // InProgress is emitted before any work, so observers never see Finished without
        // InProgress coming first.
        _progress.emit(State.InProgress)

        // The minimum version and channel come from the course request, so each course can require
        // its own plugin build.
        val pluginInfo = PluginInfo(
            jetBrainsAcademyPluginId,
            "JetBrainsAcademy",
            openCourseRequest.minPluginVersion,
            openCourseRequest.pluginChannel,
            null
        )

        displayNameState.emit(trl("Installing JetBrains Academy plugin\u2026"))
        val pluginInstalled = jetBrainsAcademyPluginInstaller.installJetBrainsAcademyPlugin(toolInstance, pluginInfo)

        if (!pluginInstalled) {
            Logger.warn("Failed to install `${pluginInfo.pluginId}` plugin")
            // If the main plugin fails, the additional step is skipped and both flags are reported
            // false.
            _progress.emit(State.Finished(false, additionalPluginsInstalled = false))
            return toolInstance
        }

        // Additional course plugins are installed only if the tool can be uninstalled
        val additionalPluginsInstalled = if (toolUninstaller.canUninstall(toolInstance) == UninstallResult.Success) {
            displayNameState.emit(trl("Installing additional plugins for course\u2026"))

            // An exception from the launch is logged and becomes false rather than propagating, so
            // Finished is still emitted.
            try {
                installCoursePlugins(toolInstance)
                true
            } catch (e: Exception) {
                Logger.error(e, "Failed to install additional course plugins via `installCoursePlugins` command")
                false
            }
        } else {
            false
        }

        // pluginInstalled is always true here, because the failed case returned above.
        _progress.emit(State.Finished(pluginInstalled, additionalPluginsInstalled))

        return toolInstance
    }

    private fun installCoursePlugins(toolInstance: ToolInstance) {
        val toolParameters = ToolParameters.of(toolInstance)
        // For example, with source "s" and courseId "7" the command is installCoursePlugins, --s,
        // 7, -Djava.awt.headless=true.
        val command = listOf(
            "installCoursePlugins", "--${openCourseRequest.source}",
            openCourseRequest.courseId,
            "-Djava.awt.headless=true"
        )
        // wait is set so that Finished is emitted after the command has run, not while it is
        // still running.
        val processParameters = ProcessParameters(command, wait = true)
        processLauncher.launch(toolParameters, processParameters)
    }
}
