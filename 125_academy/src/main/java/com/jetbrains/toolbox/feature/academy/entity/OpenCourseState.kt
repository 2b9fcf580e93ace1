/*
 * Models opening a course as a sealed set of states, moving from Started through tool installation
 * or lookup and configuration to Finished, Error or Cancelled. Error holds an ErrorKind naming the
 * build or installed tool that failed.
 */
package com.jetbrains.toolbox.feature.academy.entity

import com.jetbrains.toolbox.tools.model.ChannelId
import com.jetbrains.toolbox.tools.model.ToolBuild

sealed interface OpenCourseState {

    data object Started : OpenCourseState

    /**
     * True only for Finished, Error and Cancelled; every other state, Configured included, counts
     * as still in progress.
     */
    val isTerminal: Boolean
        get() = this is Finished || this is Error || this is Cancelled

    data object ToolInstallationStarted : OpenCourseState

    data class ToolInstallation(val build: ToolBuild, val channelId: ChannelId) : OpenCourseState

    data class ToolInstalledOrFound(val info: InstalledToolInfo) : OpenCourseState

    data object Configuring : OpenCourseState

    data object Configured : OpenCourseState

    data object Finished : OpenCourseState

    data class Error(val kind: ErrorKind) : OpenCourseState

    data object Cancelled : OpenCourseState

    sealed interface ErrorKind {

        data object ToolNotFound : ErrorKind

        data class ToolInstallationFailed(val build: ToolBuild) : ErrorKind

        data class ConfigurationFailed(val info: InstalledToolInfo) : ErrorKind
    }

}
