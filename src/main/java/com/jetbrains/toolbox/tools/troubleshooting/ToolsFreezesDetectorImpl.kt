/*
 * Turns IDE discovery statuses, keyed by pid, into a set of freeze and crash reports while the
 * internal detectToolsFreezes setting is on. Each pid is matched to its tool process for a channel
 * id, and pids without one are dropped with a warning. An unresponsive UI thread, or a timeout
 * while the process is alive, gives a freeze report. A timeout with no live process gives a crash
 * report.
 */
package com.jetbrains.toolbox.tools.troubleshooting

import com.jetbrains.toolbox.intellij.IntelliJDiscoveryStatusManager
import com.jetbrains.toolbox.interop.Pid
import com.jetbrains.toolbox.settings.SettingsManager
import com.jetbrains.toolbox.tools.ToolProcessManager
import com.jetbrains.toolbox.tools.model.ChannelId
import com.jetbrains.toolbox.tools.model.ToolProcessState
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.map
import org.tinylog.kotlin.Logger

@OptIn(ExperimentalCoroutinesApi::class)
class ToolsFreezesDetectorImpl(
    private val toolStatusManager: IntelliJDiscoveryStatusManager,
    private val toolProcessManager: ToolProcessManager,
    private val settingsManager: SettingsManager
) : ToolsFreezesDetector {

    /**
     * Each emitted status map is re-checked as a whole, so a map of three pids with one responsive
     * yields at most two reports.
     */
    override val problemsFlow: Flow<Set<ToolsFreezesDetector.ProblemReport>> = toolStatusManager.status.whenSettingEnabled(emptyMap()).map { statuses ->
        statuses.getProblems().toSet()
    }

    private suspend fun Map<Pid, IntelliJDiscoveryStatusManager.Status>.getProblems(): List<ToolsFreezesDetector.ProblemReport> = mapNotNull { (pid, status) ->
        getProblem(pid, status)
    }

    private suspend fun getProblem(pid: Pid, status: IntelliJDiscoveryStatusManager.Status): ToolsFreezesDetector.ProblemReport? {
        // Without a channel id no report can be built, so the pid is skipped whatever its status.
        val channelId = getChannelId(pid)
        if (channelId == null) {
            Logger.warn { "ChannelId is not found for IDE with pid=$pid. Skipping report" }
            return null
        }
        return when (status) {
            is IntelliJDiscoveryStatusManager.Status.Value -> {
                if (status.value.isUiThreadResponsive) {
                    null
                } else {
                    ToolsFreezesDetector.ProblemReport.FreezeReport(pid = pid, channelId = channelId, processDump = null)
                }
            }
            is IntelliJDiscoveryStatusManager.Status.Timeout -> {
                if (isProcessAlive(pid)) {
                    //tool does not respond, but process didn't die. It indicates a freeze
                    ToolsFreezesDetector.ProblemReport.FreezeReport(pid = pid, channelId = channelId, processDump = null)
                } else {
                    //tool does not respond and process not found => it crashed
                    ToolsFreezesDetector.ProblemReport.CrashReport(channelId, null)
                }
            }
        }
    }

    private suspend fun getChannelId(pid: Pid): ChannelId? {
        val process = toolProcessManager.findByPid(pid)
        // An unknown pid or a state that is not MaybeHasChannelId gives null, and the channel id
        // itself may be null.
        return (process?.state?.value as? ToolProcessState.MaybeHasChannelId)?.channelId
    }

    private fun isProcessAlive(pid: Pid): Boolean {
        // ProcessHandle.of gives an empty Optional when no process has this pid, which counts as
        // not alive.
        return ProcessHandle.of(pid.value).map { it.isAlive }.orElse(false)
    }

    private fun <T> Flow<T>.whenSettingEnabled(emptyState: T) = settingsManager.settings
        .map { settings ->
            settings.internal.detectToolsFreezes
        }
        .flatMapLatest {
            // flatMapLatest drops the previous inner flow on every settings change, so switching
            // the setting off stops status collection and emits emptyState instead.
            if (it) this else flowOf(emptyState)
        }
}
