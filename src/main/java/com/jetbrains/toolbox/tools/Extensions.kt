/*
 * Derives launch paths and arguments for installed tools: a channel-level setting wins over the
 * tool's default, and relative paths are resolved against the channel's installation directory.
 */
package com.jetbrains.toolbox.tools

import com.jetbrains.toolbox.tools.model.Channel
import com.jetbrains.toolbox.tools.model.ChannelState
import com.jetbrains.toolbox.tools.model.EphemeralTool
import com.jetbrains.toolbox.tools.model.ToolInstance
import com.jetbrains.toolbox.tools.model.clientExtension
import okio.Path
import org.tinylog.kotlin.Logger

/**
 * Absolute paths pass through unchanged; relative bin/app becomes installationDirectory/bin/app.
 */
private fun Path.addInstallationDirIfRelative(channel: Channel): Path = if (this.isAbsolute) this else channel.installationDirectory.resolve(this)

val ToolInstance.launchCommand: Path?
    get() = (channel.launchCommandOverride ?: tool.launchCommandDefault)?.addInstallationDirIfRelative(channel)

val ToolInstance.clientLaunchCommand: Path?
    get() {
        //EphemeralTool guaranteed
        return (tool as EphemeralTool).clientExtension?.clientLaunchCommand?.addInstallationDirIfRelative(channel)
    }

/**
 * Same resolution as ToolInstance.launchCommand, plus trace logging of both inputs and the result.
 */
val ChannelState.HoldsInstalledTool.launchCommand: Path?
    get() {
        val launchCommandOverride = channel.launchCommandOverride
        val launchCommandDefault = tool.launchCommandDefault
        val result = (launchCommandOverride ?: launchCommandDefault)?.addInstallationDirIfRelative(channel)
        Logger.trace("${tool.toolId}: launchCommandOverride=${launchCommandOverride}, launchCommandDefault=${launchCommandDefault}, result=$result")
        return result
    }

/**
 * Any non-empty channel list replaces the tool defaults entirely; lists are never merged.
 */
val ChannelState.HoldsInstalledTool.launchArguments: List<String>
    get() = channel.launchArguments.ifEmpty { tool.launchArgumentsDefault }
