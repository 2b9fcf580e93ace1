@file:UseSerializers(serializerClasses = [OkioPathSerializer::class])

package com.jetbrains.toolbox.tools.model

import com.jetbrains.toolbox.common.serialization.OkioPathSerializer
import kotlinx.serialization.UseSerializers

/**
 * Returns null unless this is a ChannelState holding an InstalledTool.
 */
fun State.toToolInstanceOrNull(): ToolInstance? =
    if (this is ChannelState) (tool as? InstalledTool)?.let { ToolInstance(channel, it) } else null

fun ChannelState.HoldsInstalledTool.toToolInstance(): ToolInstance = ToolInstance(channel, tool)

fun ChannelState.canLaunchInstalledBuild(expectedBuildNumber: String): Boolean {
    val tool = (tool as? InstalledTool) ?: return false
    if (tool.buildNumber.value != expectedBuildNumber) return false
    // Past the build check, transfer states allow launch only when staged; unlisted states never
    // do.
    return when (this) {
        is ChannelState.Idle, is ChannelState.Refreshing -> true
        is ChannelState.Downloading -> staged
        is ChannelState.Verifying -> staged
        is ChannelState.Unpacking -> staged
        is ChannelState.StagedUpdate, is ChannelState.ReplacingStagedUpdate, is ChannelState.DiscardingStagedUpdate -> true
        else -> false
    }
}
