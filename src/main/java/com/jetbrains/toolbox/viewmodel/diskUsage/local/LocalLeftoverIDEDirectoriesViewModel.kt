/*
 * View model for leftover IDE directories: it turns the disk usage manager's map of leftover
 * directories into a sorted view state, and runs cleanup for one tool or for all tools on the
 * injected scope. Two local flows, the set of tools being deleted and a delete-all flag, are
 * combined with the manager's state, so the view state is rebuilt whenever any of them changes.
 * Cleanup progress from the manager is passed into each state as two ready-made state flows. Each
 * user action is logged to statistics before it runs.
 */
package com.jetbrains.toolbox.viewmodel.diskUsage.local

import com.jetbrains.toolbox.common.io.sum
import com.jetbrains.toolbox.diskUsage.DiskUsage
import com.jetbrains.toolbox.diskUsage.DiskUsageManager
import com.jetbrains.toolbox.diskUsage.LeftoverTool
import com.jetbrains.toolbox.fus.Fus
import com.jetbrains.toolbox.fus.FusEnums.UIAction
import com.jetbrains.toolbox.fus.FusEnums.UIGenerator
import com.jetbrains.toolbox.integration.OSIntegrationManager
import com.jetbrains.toolbox.manager.StatisticsManager
import com.jetbrains.toolbox.platform.build.number.BuildNumber
import com.jetbrains.toolbox.viewmodel.diskUsage.LeftoverIDEDirectoriesViewModel
import com.jetbrains.toolbox.viewmodel.diskUsage.LeftoverIDEDirectoriesViewState
import kotlin.time.Instant
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.mapNotNull
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import okio.Path
import org.jetbrains.annotations.VisibleForTesting
import org.tinylog.kotlin.Logger

/**
 * @param diskUsageManager The disk usage manager.
 * @param osIntegrationManager The OS integration manager, used for file manager name and showing directories.
 * @param scope The scope for long-running operations.
 */
@VisibleForTesting
class LocalLeftoverIDEDirectoriesViewModel internal constructor(
    private val diskUsageManager: DiskUsageManager,
    private val osIntegrationManager: OSIntegrationManager,
    private val statisticsManager: StatisticsManager,
    private val scope: CoroutineScope,
) : LeftoverIDEDirectoriesViewModel {
    init {
        // Starts a refresh that may use cached results; it runs asynchronously, so the first view
        // state shows whatever the manager already holds.
        scope.launch {
            diskUsageManager.update(ignoreCache = false)
        }
    }

    /**
     * Resolved on the first createState call, which happens while building the initial value of
     * state during construction.
     */
    private val fileManagerName: String by lazy { osIntegrationManager.fileManagerName }

    private val deletingTools = MutableStateFlow<Set<LeftoverTool>>(emptySet())
    private val deletingAll = MutableStateFlow(false)

    /**
     * Null progress values are dropped, so this keeps the last non-null overall progress and
     * starts at 0f.
     */
    private val overallProgress =
        diskUsageManager.leftoverCleanupProgress
            .mapNotNull { it?.overall }
            .stateIn(scope, SharingStarted.Eagerly, 0f)

    private val toolProgress =
        diskUsageManager.leftoverCleanupProgress
            .mapNotNull { it?.byTool }
            .stateIn(scope, SharingStarted.Eagerly, emptyMap())

    /**
     * The initial value calls createState during construction, which reads overallProgress and
     * toolProgress; they are declared above, so they are already set.
     */
    override val state =
        combine(diskUsageManager.state, deletingTools, deletingAll, ::createState)
            .stateIn(
                scope,
                SharingStarted.Eagerly,
                createState(diskUsageManager.state.value, deletingTools.value, deletingAll.value)
            )

    internal fun createState(
        diskUsage: DiskUsage,
        deletingTools: Set<LeftoverTool>,
        deletingAll: Boolean
    ): LeftoverIDEDirectoriesViewState {
        // Example: a tool with directories of sizes 10 and 30 gets totalSize 40 and the latest of
        // their modification times; a tool with no directories gets DISTANT_PAST. Sorting is
        // ascending, so the oldest tools come first.
        return LeftoverIDEDirectoriesViewState(
            fileManagerName = fileManagerName,
            tools =
                diskUsage.leftoverIDEDirectories.entries
                    .map { (tool, directories) ->
                        LeftoverIDEDirectoriesViewState.ToolWithInfo(
                            tool = tool,
                            paths = directories.map { it.path.toString() },
                            totalSize =
                                directories.map { it.size }.sum(),
                            lastModifiedAt =
                                directories.maxOfOrNull { it.lastModifiedAt }
                                    ?: Instant.DISTANT_PAST,
                        )
                    }
                    .sortedBy { it.lastModifiedAt },
            deletingTools = deletingTools,
            deletingAll = deletingAll,
            deleteAllProgress = overallProgress,
            toolProgress = toolProgress,
        )
    }

    override fun cleanLeftoverDirectories(leftoverTool: LeftoverTool, eventGenerator: UIGenerator) {
        scope.launch {
            statisticsManager.logger.logVararg(Fus.Counters.UI.leftoverIDEDirectories) {
                action = UIAction.DELETE
                generator = eventGenerator
                tool = leftoverTool.toolId
                version = BuildNumber(leftoverTool.version)
            }

            // Adding before the call and removing in finally clears the deleting mark even if
            // cleanup throws or the coroutine is cancelled.
            deletingTools.update { it + leftoverTool }
            try {
                diskUsageManager.cleanUpLeftoverDirectories(tool = leftoverTool)
            } finally {
                deletingTools.update { it - leftoverTool }
            }
        }
    }

    override fun cleanAllLeftoverDirectories(eventGenerator: UIGenerator) {
        scope.launch {
            statisticsManager.logger.logVararg(Fus.Counters.UI.leftoverIDEDirectories) {
                action = UIAction.DELETE
                generator = eventGenerator
                all = true
            }

            // A snapshot of the tools shown when cleanup starts; only these are marked as
            // deleting, and only these are unmarked afterwards.
            val tools = state.value.tools.map { it.tool }.toSet()
            deletingTools.update { it + tools }
            deletingAll.value = true
            try {
                diskUsageManager.cleanUpLeftoverDirectories()
            } finally {
                // Removes the whole snapshot, including any tool that a concurrent single-tool
                // cleanup also marked.
                deletingTools.update { it - tools }
                deletingAll.value = false
            }
        }
    }

    override fun openInFileManager(path: Path) {
        // Unlike the cleanup actions, this logs and opens the path on the caller's thread, and it
        // always records the MOUSE generator.
        statisticsManager.logger.logVararg(Fus.Counters.UI.leftoverIDEDirectories) {
            action = UIAction.SHOW
            generator = UIGenerator.MOUSE
        }
        Logger.debug("Opening file manager for $path")
        osIntegrationManager.openPath(path)
    }
}
