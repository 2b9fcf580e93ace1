/*
 * Pairs a channel state's channel and tool as a ToolInstance, giving null unless the tool is
 * installed; the HoldsInstalledTool form skips that check.
 */
@file:UseSerializers(OkioPathSerializer::class)

package com.jetbrains.toolbox.tools.model

import com.jetbrains.toolbox.common.serialization.OkioPathSerializer
import kotlinx.serialization.UseSerializers

fun ChannelState.toToolInstanceOrNull(): ToolInstance? {
    val c = channel
    // The local copy lets the is-check below smart-cast t to InstalledTool.
    val t = tool
    if (t is InstalledTool) return ToolInstance(c, t)
    return null
}

fun ChannelState.HoldsInstalledTool.toToolInstance(): ToolInstance = ToolInstance(channel, tool)
