/*
 * Presents leftover IDE directories reported by a remote disk-usage service. The view state is
 * built asynchronously from an RPC-backed flow of leftover tools, and each entry is mapped into a
 * view row. The clean actions are launched as coroutines in the environment scope, and the caller
 * does not wait for them to finish. Opening a path in a file manager is refused with an error.
 */
package com.jetbrains.toolbox.viewmodel.diskUsage.remote

import com.jetbrains.toolbox.agent.network.mappers.toDto
import com.jetbrains.toolbox.agent.network.mappers.toLeftoverTool
import com.jetbrains.toolbox.agentNetworkApi.settings.DiskUsageService
import com.jetbrains.toolbox.common.coroutines.flow.createFromSuspending
import com.jetbrains.toolbox.common.coroutines.flow.mapState
import com.jetbrains.toolbox.common.io.FileSize
import com.jetbrains.toolbox.diskUsage.LeftoverTool
import com.jetbrains.toolbox.fus.FusEnums
import com.jetbrains.toolbox.rpc.createRPCBackedStateFlow
import com.jetbrains.toolbox.viewmodel.diskUsage.LeftoverIDEDirectoriesViewModel
import com.jetbrains.toolbox.viewmodel.diskUsage.LeftoverIDEDirectoriesViewState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import okio.Path

class RemoteLeftoverIDEDirectoriesViewModel(
    private val diskUsageService: DiskUsageService,
    private val envCoroutineScope: CoroutineScope,
    private val publishCoroutineScope: CoroutineScope
) : LeftoverIDEDirectoriesViewModel {

    /**
     * The remote flow is remapped on every emission, so the view state follows the service's
     * latest list.
     */
    override val state: StateFlow<LeftoverIDEDirectoriesViewState> = createFromSuspending(envCoroutineScope, null) {
        createRPCBackedStateFlow(publishCoroutineScope) { diskUsageService.getLeftoverTools() }
            .mapState { leftoverToolsWithInfo ->
                LeftoverIDEDirectoriesViewState(
                    selectedToolWithInfo = null,
                    leftoverTools = leftoverToolsWithInfo.map {
                        // Selection always starts empty. Each remote entry becomes one row with no
                        // calculation job, because its size arrives precomputed as totalSize.
                        LeftoverIDEDirectoriesViewState.ToolWithInfo(
                            tool = it.tool.toLeftoverTool(),
                            paths = it.paths,
                            sizeOnDiskEstimation = FileSize(it.totalSize),
                            lastModifiedAt = it.lastModifiedAt,
                            calculationJob = null
                        )
                    },
                )
            }
    }

    /**
     * Returns immediately. The remote cleanup runs as a coroutine in envCoroutineScope, so any
     * failure surfaces in that scope, not to the caller.
     */
    override fun cleanLeftoverDirectories(leftoverTool: LeftoverTool, eventGenerator: FusEnums.UIGenerator) {
        launchInEnvScope { diskUsageService.cleanLeftoverDirectories(leftoverTool.toDto()) }
    }

    override fun cleanAllLeftoverDirectories(eventGenerator: FusEnums.UIGenerator) {
        launchInEnvScope { diskUsageService.cleanAllLeftoverDirectories() }
    }

    private fun launchInEnvScope(block: suspend CoroutineScope.() -> Unit) {
        envCoroutineScope.launch(block = block)
    }

    override fun openInFileManager(path: Path) = methodIsNotSupported()

    /**
     * Returns Nothing, so openInFileManager always throws IllegalStateException.
     */
    private fun methodIsNotSupported(): Nothing = error("method is not supported")
}
