/*
 * Looks up the description of a tool installed in a remote development environment by following
 * the environment's raw interfaces, its tool state manager and the tool's channel, returning null
 * when a step is absent.
 */
package com.jetbrains.toolbox.tools.troubleshooting

import com.jetbrains.toolbox.gateway.DevEnvironment
import com.jetbrains.toolbox.tools.model.ChannelId
import com.jetbrains.toolbox.tools.model.ToolDescription
import kotlinx.coroutines.CoroutineScope

suspend fun CoroutineScope.fetchRemoteToolDescription(
    devEnvironment: DevEnvironment?,
    remoteChannelId: String,
): ToolDescription? {
    // Any missing link (environment, interfaces, state manager or installed tool) yields null.
    val rawInterfaces = devEnvironment?.rawInterfaces?.value ?: return null
    // The caller's CoroutineScope receiver is passed on here.
    val toolStateManager = rawInterfaces.getToolStateManager(this) ?: return null
    val installedTool = toolStateManager.getInstalledTool(ChannelId(remoteChannelId)) ?: return null
    // Reads the installed tool's value once, so later changes are not reflected in the result.
    return installedTool.value
}
