/*
 * Prepares an installed tool for one open-course request. The factory binds the shared installer,
 * launcher and uninstaller to a single request. reconfigure installs the JetBrains Academy plugin,
 * then runs the tool's installCoursePlugins command, but only if the tool passes the uninstall
 * check. Progress is published through two flows: state moves from NotStarted to InProgress to
 * Finished, and displayName carries the text for the current step. Each path that completes
 * returns the same tool instance it was given.
 */
package com.jetbrains.toolbox.feature.academy.impl.openCourse

import com.jetbrains.toolbox.educational.JetBrainsAcademyPluginInstaller
import com.jetbrains.toolbox.educational.PluginInfo
import com.jetbrains.toolbox.educational.jetBrainsAcademyPluginId
import com.jetbrains.toolbox.feature.academy.openCourse.OpenCourseRequest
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

/**
 * Makes the reconfigurator that prepares an installed tool for one open-course request
 * (the academy feature's form of educational.EducationalToolReconfiguratorFactory).
 */
internal class CourseToolReconfiguratorFactory(
    private val jetBrainsAcademyPluginInstaller: JetBrainsAcademyPluginInstaller,
    private val processLauncher: ProcessLauncher,
    private val toolUninstaller: ToolUninstaller,
) {
    /**
     * Builds a new reconfigurator on each call, so every request gets its own state and
     * display-name flows.
     */
    fun createToolReconfigurator(openCourseRequest: OpenCourseRequest): CourseToolReconfigurator =
        CourseToolReconfigurator(jetBrainsAcademyPluginInstaller, processLauncher, toolUninstaller, openCourseRequest)
}

/**
 * Installs the JetBrains Academy plugin (and the course's plugins) into the tool; [state] ends in Finished
 * (the academy feature's form of educational.EducationalToolReconfigurator).
 */
internal class CourseToolReconfigurator(
    private val jetBrainsAcademyPluginInstaller: JetBrainsAcademyPluginInstaller,
    private val processLauncher: ProcessLauncher,
    private val toolUninstaller: ToolUninstaller,
    private val openCourseRequest: OpenCourseRequest,
) : ToolReconfigurator {
    sealed interface State {
        data object NotStarted : State
        data object InProgress : State
        /**
         * additionalPluginsInstalled is private, so outside code reads only the Academy flag;
         * Finished(false, false) means nothing past the Academy plugin was attempted.
         */
        data class Finished(val jetBrainsAcademyPluginInstalled: Boolean, private val additionalPluginsInstalled: Boolean) : State
    }

    private val _state = MutableStateFlow<State>(State.NotStarted)
    val state = _state.asStateFlow()

    /**
     * Starts with a generic preparing text; reconfigure replaces it as each install step begins.
     */
    private val displayNameState = MutableStateFlow(trl("Preparing for course launch\u2026"))
    override val displayName = displayNameState.asStateFlow()

    override suspend fun reconfigure(toolInstance: ToolInstance): ToolInstance {
        _state.emit(State.InProgress)

        // The minimum plugin version and the channel come from the request; the last argument is
        // left null.
        val pluginInfo = PluginInfo(
            jetBrainsAcademyPluginId,
            "JetBrainsAcademy",
            openCourseRequest.minPluginVersion,
            openCourseRequest.pluginChannel,
            null
        )

        displayNameState.emit(trl("Installing JetBrains Academy plugin\u2026"))
        val pluginInstalled = jetBrainsAcademyPluginInstaller.installJetBrainsAcademyPlugin(toolInstance, pluginInfo)

        // A failed Academy install ends the run here with both flags false, and the course plugins
        // are skipped.
        if (!pluginInstalled) {
            Logger.warn("Failed to install `${pluginInfo.pluginId}` plugin")
            _state.emit(State.Finished(false, additionalPluginsInstalled = false))
            return toolInstance
        }

        // Additional course plugins are installed only if the tool can be uninstalled
        val additionalPluginsInstalled = if (toolUninstaller.canUninstall(toolInstance) == UninstallResult.Success) {
            displayNameState.emit(trl("Installing additional plugins for course\u2026"))
            // Any exception from launching the command is logged and recorded as false instead of
            // ending the reconfiguration.
            try {
                installCoursePlugins(toolInstance)
                true
            } catch (e: Exception) {
                Logger.error(e, "Failed to install additional course plugins via `installCoursePlugins` command")
                false
            }
        } else {
            // For example, a canUninstall result other than Success ends in Finished(true, false).
            false
        }

        _state.emit(State.Finished(pluginInstalled, additionalPluginsInstalled))

        return toolInstance
    }

    private fun installCoursePlugins(toolInstance: ToolInstance) {
        val toolParameters = ToolParameters.of(toolInstance)
        // With source "marketplace" and course id "123", the arguments are installCoursePlugins
        // --marketplace 123 -Djava.awt.headless=true.
        val command = listOf(
            "installCoursePlugins", "--${openCourseRequest.source}",
            openCourseRequest.courseId,
            "-Djava.awt.headless=true"
        )
        processLauncher.launch(toolParameters, ProcessParameters(command, wait = true))
    }
}
