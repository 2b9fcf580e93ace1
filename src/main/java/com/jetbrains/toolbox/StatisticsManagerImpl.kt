/*
 * Collects feature-usage statistics and hands them to a JetBrainsAnalytics instance, whose logger
 * every counter and state goes through. At construction it ties analytics enablement to the
 * settings flow, reports storage state after each finished disk scan, schedules daily storage and
 * project state reports on a single-threaded scope, and registers a flush-and-send before exit.
 * Once startCollectingToolActions is called, tool lifecycle transitions become install, update,
 * downgrade or uninstall counters with a started or finished stage and a result. The remaining
 * report calls pass their arguments straight to jetBrainsAnalytics.
 */
package com.jetbrains.toolbox

import com.jetbrains.fus.reporting.lion3.FeatureUsageLogger
import com.jetbrains.toolbox.accounts.AccountManager
import com.jetbrains.toolbox.common.TransitionEvent
import com.jetbrains.toolbox.common.coroutines.flow.onChange
import com.jetbrains.toolbox.diskUsage.DiskUsageManager
import com.jetbrains.toolbox.fus.Fus
import com.jetbrains.toolbox.fus.FusEnums.PatchDetails
import com.jetbrains.toolbox.fus.FusEnums.ToolActionResult
import com.jetbrains.toolbox.fus.FusEnums.ToolActionResult.CANCELLED
import com.jetbrains.toolbox.fus.FusEnums.ToolActionResult.FAILED
import com.jetbrains.toolbox.fus.FusEnums.ToolActionResult.SUCCEEDED
import com.jetbrains.toolbox.fus.FusEnums.ToolActionStage
import com.jetbrains.toolbox.fus.FusEnums.ToolActionStage.FINISHED
import com.jetbrains.toolbox.fus.FusEnums.ToolActionStage.STARTED
import com.jetbrains.toolbox.i18n.UIRegion
import com.jetbrains.toolbox.integration.OSIntegrationManager
import com.jetbrains.toolbox.manager.StatisticsManager
import com.jetbrains.toolbox.manager.tool.ToolManager
import com.jetbrains.toolbox.platform.backgroundTaskScheduler.BackgroundTaskScheduler
import com.jetbrains.toolbox.platform.backgroundTaskScheduler.BackgroundTaskScheduler.TaskSchedule
import com.jetbrains.toolbox.project.AirWorkspace
import com.jetbrains.toolbox.project.FileSystemProject
import com.jetbrains.toolbox.project.IconSet
import com.jetbrains.toolbox.project.ProjectManager
import com.jetbrains.toolbox.project.VcsRepository
import com.jetbrains.toolbox.settings.SelfSettings
import com.jetbrains.toolbox.settings.SettingsManager
import com.jetbrains.toolbox.tools.model.ChannelEvent
import com.jetbrains.toolbox.tools.model.ChannelId
import com.jetbrains.toolbox.tools.model.ChannelState
import com.jetbrains.toolbox.tools.model.InstalledTool
import com.jetbrains.toolbox.tools.model.InstallingTool
import com.jetbrains.toolbox.tools.model.State
import com.jetbrains.toolbox.tools.model.ToolInstance
import kotlin.Lazy
import kotlin.time.Duration.Companion.days
import kotlin.time.Duration.Companion.milliseconds
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.plus

/**
 * Per-run timeout for scheduled state collection tasks, converted with milliseconds, so 10
 * seconds.
 */
private const val TASK_TIMEOUT = 10_000

class StatisticsManagerImpl(
    private val osIntegrationManager: OSIntegrationManager,
    private val settingsManager: SettingsManager,
    private val diskUsageManager: DiskUsageManager,
    projectManagerLazy: Lazy<ProjectManager>,
    internal val jetBrainsAnalytics: JetBrainsAnalytics,
    private val backgroundTaskScheduler: BackgroundTaskScheduler,
    exitTrigger: ExitTrigger,
    private val coroutineScope: CoroutineScope
) : StatisticsManager {

    // State collection tasks run one at a time on the scope's dispatcher
    @OptIn(ExperimentalStdlibApi::class)
    private val statisticsScope: CoroutineScope = coroutineScope +
        (coroutineScope.coroutineContext[CoroutineDispatcher] ?: Dispatchers.Default).limitedParallelism(1) +
        CoroutineName("StatisticsManager")

    /**
     * Resolved on first access through the lazy delegate, which happens only inside
     * submitProjectStates.
     */
    private val projectManager by projectManagerLazy

    /**
     * Taken from jetBrainsAnalytics once, at construction.
     */
    override val logger: FeatureUsageLogger = jetBrainsAnalytics.logger

    init {
        // flush and send the collected data before the app exits
        exitTrigger.beforeExit { forcedDumpJBAnalytics() }

        // Runs on coroutineScope for as long as that scope lives, reacting to every settings
        // emission.
        coroutineScope.launch {
            settingsManager.settings.collect {
                val statisticsEnabled = it.statistics.enabled
                // Only change the analytics state if it differs from the settings
                if (jetBrainsAnalytics.enabled != statisticsEnabled) {
                    jetBrainsAnalytics.enable(statisticsEnabled)
                }
            }
        }

        coroutineScope.launch {
            // onChange supplies the previous and current status, so only a Scanning to Idle step
            // reports; reaching Idle from any other status logs nothing. This call runs on
            // coroutineScope, outside the single-threaded statisticsScope.
            diskUsageManager.status.onChange { previous, status ->
                when (status) {
                    // an evaluation completes when a scan ends
                    is DiskUsageManager.Status.Idle -> if (previous is DiskUsageManager.Status.Scanning) {
                        submitStorageStates()
                    }
                    else -> {}
                }
            }
        }

        // Enqueue FUS state updates every 24h the app is running
        scheduleStateCollectionTask(::submitStorageStates)
        // Both tasks share statisticsScope, so their runs never overlap.
        scheduleStateCollectionTask(::submitProjectStates)
    }

    /**
     * Each call registers a separate repeating task with a strict one-day schedule and the
     * 10-second timeout.
     */
    override fun scheduleStateCollectionTask(task: suspend () -> Unit) {
        backgroundTaskScheduler.scheduleRepeatingTask(
            scope = statisticsScope, schedule = TaskSchedule.Strict(1.days),
            taskTimeout = TASK_TIMEOUT.milliseconds,
            body = task
        )
    }

    /**
     * Logs three values from the current disk usage snapshot: total bytes, distinct tool ids and
     * directory count. Two leftover directories from the same tool log a tool count of 1 and a
     * directory count of 2.
     */
    internal fun submitStorageStates() {
        val diskUsage = diskUsageManager.state.value
        val leftOverIDEDir = diskUsage.leftoverIDEDirectories
        logger.log(
            Fus.States.Storage.leftoverIDEDirectories,
            leftOverIDEDir.totalFileSize.bytes, leftOverIDEDir.keys.map { it.toolId }.toSet().size, leftOverIDEDir.keys.size
        )
    }

    internal fun submitProjectStates() {
        val projectManagerModel = projectManager.state.value
        val projectPreferences = settingsManager.settings.value.projects

        logger.logVararg(
            Fus.States.Common.localProjectCount,
        ) {
            // Only FileSystemProject and AirWorkspace count as local; VcsRepository is counted as
            // remote below, and other project kinds in neither.
            all = projectManagerModel.projects.count { it is FileSystemProject || it is AirWorkspace }
            // space is always logged as 0, here and for remote projects.
            space = 0
            favorites = projectPreferences.values.count { it.favorite }
            // Counts preferences whose hidden collection has any entry, and, like favorites, comes
            // from settings rather than the project model.
            hidden = projectPreferences.values.count { it.hidden.isNotEmpty() }
            // Counted over all project kinds, remote ones included.
            withCustomIcon = projectManagerModel.projects.count { it.iconSet != IconSet.EMPTY }
        }

        logger.logVararg(
            Fus.States.Common.remoteProjectCount,
        ) {
            all = projectManagerModel.projects.count { it is VcsRepository }
            space = 0
        }
    }

    /**
     * Flushing before sending puts events still buffered for the log file into what is sent; the
     * exit hook relies on this.
     */
    override suspend fun forcedDumpJBAnalytics() {
        jetBrainsAnalytics.flushEventLogFile()
        jetBrainsAnalytics.forceSend()
    }

    /**
     * Flushing first makes the opened file contain the latest events.
     */
    override suspend fun openEventLog() {
        jetBrainsAnalytics.flushEventLogFile()
        val path = jetBrainsAnalytics.logFile
        osIntegrationManager.openPath(path)
    }

    override suspend fun reportToolStatuses(tools: Map<ChannelId, ToolInstance>) {
        jetBrainsAnalytics.addToolStatuses(tools)
    }

    override fun reportUserStates(accountManager: AccountManager) {
        jetBrainsAnalytics.addUserStates(accountManager)
    }

    override fun reportRegion(region: UIRegion) {
        jetBrainsAnalytics.addRegionState(region)
    }

    fun onSettingsChange(newSettings: SelfSettings, oldSettings: SelfSettings) {
        jetBrainsAnalytics.addSettingsStates(newSettings, oldSettings)
    }

    /**
     * Tool action counters are logged only after this is called; each call launches its own
     * collector, so every transition is logged once per call.
     */
    fun startCollectingToolActions(toolManager: ToolManager) {
        coroutineScope.launch {
            toolManager.transitions.collect(::logToolActionOnTransition)
        }
    }

    /**
     * Requests log a started action from the target state, which carries the tool and build being
     * acted on; completion events log from the state the action finished in. For example, a Cancel
     * request out of a patching state logs a finished update with CANCELLED and the patch details
     * for that state.
     */
    internal fun logToolActionOnTransition(
        transition: TransitionEvent<State, ChannelEvent>,
    ) {
        when (transition.event) {
            is ChannelEvent.Request.Install,
            is ChannelEvent.Request.Update,
            is ChannelEvent.Request.Downgrade,
            is ChannelEvent.Request.Uninstall -> logToolActionOnChannelState(transition.to)

            is ChannelEvent.Copied,
            is ChannelEvent.Uninstalled -> logToolActionOnChannelState(transition.from, SUCCEEDED)

            is ChannelEvent.Request.Cancel -> logToolActionOnChannelState(transition.from, CANCELLED)

            is ChannelEvent.Failed,
            is ChannelEvent.VerificationFailed,
            is ChannelEvent.PatchingFailed -> logToolActionOnChannelState(transition.from, FAILED)

            is ChannelEvent.PatchingSuccessful -> logToolActionOnChannelState(transition.from, SUCCEEDED)

            else -> {
                // other events are not reported
            }
        }
    }

    /**
     * States that are not ChannelState are ignored; a null result marks the start of an action,
     * any result its end.
     */
    private fun logToolActionOnChannelState(channelState: State, result: ToolActionResult? = null) {
        if (channelState !is ChannelState) return

        val stage = if (result == null) STARTED else FINISHED

        // Only Measurable states carry a progress id; otherwise null is logged.
        val progressId = (channelState as? ChannelState.Measurable)?.progress?.id
        // Tools that are neither InstallingTool nor InstalledTool log nothing.
        when (val tool = channelState.tool) {
            is InstallingTool -> logger.logVararg(Fus.Counters.ToolAction.install) {
                product = tool.toolId
                this.result = result
                this.stage = stage
                id = progressId
                build = tool.buildNumber
            }

            is InstalledTool -> {
                // Uninstall is checked before the target build because it logs no progress id or
                // target build.
                if (channelState is ChannelState.Uninstalling) {
                    logger.logVararg(Fus.Counters.ToolAction.uninstall) {
                        product = tool.toolId
                        this.result = result
                        this.stage = stage
                        build = tool.buildNumber
                    }
                    return
                }

                // Without a target build the action cannot be classed as update or downgrade, so
                // nothing is logged.
                val newBuild = (channelState as? ChannelState.HasTargetBuild)?.build?.build?.id ?: return

                // A target equal to the installed build counts as a downgrade: installed 100 with
                // target 120 logs an update, with target 100 a downgrade.
                if (newBuild > tool.buildNumber) {
                    logger.logVararg(Fus.Counters.ToolAction.update) {
                        product = tool.toolId
                        this.result = result
                        this.stage = stage
                        id = progressId
                        from = tool.buildNumber
                        to = newBuild
                        // Patch details are attached to updates only.
                        patchDetails = getPatchDetailsOrNull(channelState, stage, result)
                    }
                } else {
                    logger.logVararg(Fus.Counters.ToolAction.downgrade) {
                        product = tool.toolId
                        this.result = result
                        this.stage = stage
                        id = progressId
                        from = tool.buildNumber
                        to = newBuild
                    }
                }
            }
        }
    }

    /**
     * Branches are checked in order and the first match wins. Download and verification states map
     * to failure details whatever the result, Patching is split by result so a cancelled or
     * started patch gives null, and Installing gives NO_PATCHES only at the finished stage.
     */
    private fun getPatchDetailsOrNull(
        channelState: ChannelState,
        actionStage: ToolActionStage,
        result: ToolActionResult?
    ): PatchDetails? =
        when {
            channelState is ChannelState.PatchDownloading -> PatchDetails.FAILED_DOWNLOAD
            channelState is ChannelState.PatchVerifying -> PatchDetails.FAILED_VERIFICATION
            channelState is ChannelState.Patching && result == FAILED -> PatchDetails.FAILED_APPLY
            channelState is ChannelState.Patching && result == SUCCEEDED -> PatchDetails.SUCCEEDED
            channelState is ChannelState.Installing && actionStage == FINISHED -> PatchDetails.NO_PATCHES
            else -> null
        }
}
