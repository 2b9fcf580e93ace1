/*
 * Wraps a RemoteToolLaunchManager so it can be used where a ToolLaunchManager is expected. The
 * opening-state flow is shared directly from the wrapped manager, and launches by channel and tool
 * are forwarded to it.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.gateway.RemoteToolLaunchManager
import com.jetbrains.toolbox.interop.RunAsMode
import com.jetbrains.toolbox.platform.tools.ToolId
import com.jetbrains.toolbox.tools.ToolLaunchManager
import com.jetbrains.toolbox.tools.model.ChannelId
import kotlinx.coroutines.flow.StateFlow
import okio.Path

/**
 * Adapter is to comply to the tool manager contract.
 */
internal class RemoteToolLaunchManagerAdapter(
    private val remoteToolLaunchManager: RemoteToolLaunchManager
) : ToolLaunchManager {
    /**
     * Exposes the wrapped manager's own flow object, so collectors see the same set of opening
     * channels and this class keeps no state of its own.
     */
    override val currentlyOpening: StateFlow<Set<ChannelId>> = remoteToolLaunchManager.currentlyOpening

    suspend fun launchTool(
        channelId: ChannelId,
        toolId: ToolId,
        projectPath: String?,
        launchArguments: List<String>?,
        wait: Boolean,
        runAs: RunAsMode?,
        runInSplitMode: Boolean?
    ) {
        // Only the project path and arguments go to the remote manager. The lambda receives a
        // remote tool, and the launch then runs through that tool with the channel and tool ids.
        remoteToolLaunchManager.launchTool(projectPath, launchArguments) { remoteTool ->
            remoteTool.launchTool(channelId, toolId)
        }
    }

    override suspend fun launchTool(
        path: Path,
        arguments: List<String>,
        runAsMode: RunAsMode
    ) {
        TODO("Not yet implemented")
    }

}
