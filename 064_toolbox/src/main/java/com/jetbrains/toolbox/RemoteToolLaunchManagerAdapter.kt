/*
 * Adapts a RemoteToolLaunchManager to the ToolLaunchManager interface, so launches requested
 * through ToolLaunchManager are carried out by the remote manager.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.gateway.RemoteToolLaunchManager
import com.jetbrains.toolbox.interop.RunAsMode
import com.jetbrains.toolbox.platform.tools.ToolId
import com.jetbrains.toolbox.tools.ToolLaunchManager
import com.jetbrains.toolbox.tools.model.ChannelId
import kotlinx.coroutines.flow.StateFlow
import okio.Path

class RemoteToolLaunchManagerAdapter(
    private val remoteToolLaunchManager: RemoteToolLaunchManager,
    ) : ToolLaunchManager {

    /**
     * This is the remote manager's own StateFlow object, so observers see the remote side's set of
     * opening channels as it changes.
     */
    override val currentlyOpening: StateFlow<Set<ChannelId>> = remoteToolLaunchManager.currentlyOpening

    override suspend fun launchTool(
        channelId: ChannelId,
        toolId: ToolId,
        projectPath: String?,
        launchArguments: List<String>?,
        wait: Boolean,
        runAs: RunAsMode?,
        runInSplitMode: Boolean?
    ) {
        // Only the project path and arguments go to the remote manager, which hands a launcher to
        // the lambda; the channel and tool ids are applied there, while wait, runAs and
        // runInSplitMode are not passed on.
        remoteToolLaunchManager.launchTool(projectPath, launchArguments) { launcher ->
            launcher.launchTool(channelId, toolId)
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
