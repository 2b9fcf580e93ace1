/*
 * Presents leftover IDE directories reported by a remote disk usage service as a UI view state,
 * and forwards cleanup requests to that service. The service's tool list is combined with local
 * deletion flags into a StateFlow shared eagerly in the publish scope, which holds null until the
 * first combined value. Cleanup calls run in the environment scope: they mark tools as deleting,
 * call the service, then clear the marks in a finally block, so the flags reset even if the call
 * fails or is cancelled.
 */
package com.jetbrains.toolbox.viewmodel.diskUsage.remote

import com.jetbrains.toolbox.agent.network.mappers.toDto
import com.jetbrains.toolbox.agent.network.mappers.toLeftoverTool
import com.jetbrains.toolbox.agentNetworkApi.settings.DiskUsageService
import com.jetbrains.toolbox.common.io.FileSize
import com.jetbrains.toolbox.diskUsage.LeftoverTool
import com.jetbrains.toolbox.fus.FusEnums
import com.jetbrains.toolbox.viewmodel.diskUsage.LeftoverIDEDirectoriesViewModel
import com.jetbrains.toolbox.viewmodel.diskUsage.LeftoverIDEDirectoriesViewState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.stateIn
import kotlinx.datetime.toStdlibInstant
import kotlin.time.Instant
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import okio.Path

class RemoteLeftoverIDEDirectoriesViewModel(
    private val diskUsageService: DiskUsageService,
    private val envCoroutineScope: CoroutineScope,
    private val publishCoroutineScope: CoroutineScope,
) : LeftoverIDEDirectoriesViewModel {

    /**
     * Tools with a cleanup in flight; each entry is added before its service call and removed
     * after it.
     */
    private val deletingTools = MutableStateFlow<Set<LeftoverTool>>(emptySet())
    /**
     * True only while a clean-all request is running.
     */
    private val deletingAll = MutableStateFlow(false)
    private val noToolProgress = MutableStateFlow<Map<LeftoverTool, Float>>(emptyMap())

    /**
     * Any emission from the service or from either flag rebuilds the whole list. A missing
     * modification time becomes DISTANT_PAST, so such an entry sorts as older than any dated one.
     */
    override val state: StateFlow<LeftoverIDEDirectoriesViewState?> = combine(
        diskUsageService.getLeftoverTools(),
        deletingTools,
        deletingAll
    ) { tools, deleting, all ->
        val toolsStates = tools.map { info ->
            LeftoverIDEDirectoriesViewState.ToolWithInfo(
                info.tool.toLeftoverTool(),
                info.paths,
                FileSize(info.totalSize),
                info.lastModifiedAt?.toStdlibInstant() ?: Instant.DISTANT_PAST,
            )
        }
        LeftoverIDEDirectoriesViewState(
            null,
            toolsStates,
            deleting,
            all,
            null,
            noToolProgress
        )
    }.stateIn(publishCoroutineScope, SharingStarted.Eagerly, null)

    override fun cleanLeftoverDirectories(leftoverTool: LeftoverTool, eventGenerator: FusEnums.UIGenerator) {
        launchInEnvScope {
            // The tool is flagged before the service call, so the view shows it as deleting while
            // the request is pending.
            deletingTools.update { it + leftoverTool }
            try {
                diskUsageService.cleanLeftoverDirectories(leftoverTool.toDto())
            } finally {
                deletingTools.update { it - leftoverTool }
            }
        }
    }

    override fun cleanAllLeftoverDirectories(eventGenerator: FusEnums.UIGenerator) {
        launchInEnvScope {
            // Takes a snapshot of the tools shown now, in display order, or an empty set if no
            // state has been emitted yet. Only these tools are marked and later unmarked.
            val toolsToDelete = state.value?.tools?.mapTo(LinkedHashSet()) { it.tool } ?: emptySet()
            deletingTools.update { it + toolsToDelete }
            deletingAll.value = true
            try {
                diskUsageService.cleanAllLeftoverDirectories()
            } finally {
                deletingTools.update { it - toolsToDelete }
                deletingAll.value = false
            }
        }
    }

    private fun launchInEnvScope(block: suspend CoroutineScope.() -> Unit) {
        // The caller returns at once, and errors from the service are not reported back to it.
        envCoroutineScope.launch(block = block)
    }

    // Remote directories cannot be opened in the local file manager.
    override fun openInFileManager(path: Path): Nothing =
        methodIsNotSupported()

    /**
     * Always throws IllegalStateException, so unsupported overrides can return Nothing.
     */
    private fun methodIsNotSupported(): Nothing = error("method is not supported")
}
