package com.jetbrains.toolbox.feature.academy.entity

import com.jetbrains.toolbox.tools.model.ChannelId
import com.jetbrains.toolbox.tools.model.ToolBuild

/**
 * A state machine for opening course IDEs.
 *
 * Finished, Error and Cancelled are terminal states.
 */
sealed interface OpenCourseState {
    /**
     * The else branch makes every other state non-terminal, including any added later, unless it
     * is listed here.
     */
    val isTerminal: Boolean
        get() = when(this) {
            is Finished, is Error, is Cancelled -> true
            else -> false
        }

    /** The machine started the process but hasn't completed anything major yet. */
    data object Started : OpenCourseState
    /** The machine started the tool installation. */
    data object ToolInstallationStarted : OpenCourseState
    /** The machine is waiting for the provided tool build to be installed */
    data class ToolInstallation(val build: ToolBuild, val channelId: ChannelId) : OpenCourseState
    /** A suitable tool is installed or found. */
    data class ToolInstalledOrFound(val info: InstalledToolInfo) : OpenCourseState

    /** The tool is being configured. */
    data object Configuring : OpenCourseState
    /** The tool is configured. */
    data object Configured : OpenCourseState

    data object Finished : OpenCourseState
    data class Error(val kind: ErrorKind) : OpenCourseState
    data object Cancelled : OpenCourseState

    /**
     * Each failure kind keeps the data of the phase that failed: the build being installed, or the
     * found tool being configured.
     */
    sealed interface ErrorKind {
        data object ToolNotFound : ErrorKind
        data class ToolInstallationFailed(val build: ToolBuild) : ErrorKind
        data class ConfigurationFailed(val info: InstalledToolInfo) : ErrorKind
    }
}
