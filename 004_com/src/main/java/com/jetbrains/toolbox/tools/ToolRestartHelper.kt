/*
 * Restarts the tool bound to a channel by shutting down its running process and relaunching it
 * once it is idle. The process state flow decides whether shutdown worked: a graceful shutdown
 * comes first, then a forced one if Terminated is not seen within the timeout. After termination,
 * the installed-tool flow is awaited until the tool is idle, and the launch reuses its tool id and
 * run-as mode. Outcomes are returned as RestartResult values.
 */
package com.jetbrains.toolbox.tools

import com.jetbrains.toolbox.tools.model.ChannelId
import com.jetbrains.toolbox.tools.model.ToolProcess
import com.jetbrains.toolbox.tools.model.ToolProcessState
import com.jetbrains.toolbox.withAppendedLogPrefix
import kotlin.time.Duration
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import org.tinylog.kotlin.Logger

class ToolRestartHelper(
    private val toolProcessManager: ToolProcessManager,
    private val toolStateManager: ToolStateManager,
    private val toolLaunchManager: ToolLaunchManager,
    private val terminationTimeout: Duration = 5.seconds,
) {

    suspend fun restart(channelId: ChannelId): RestartResult = withAppendedLogPrefix("Restarting $channelId") {
        val process = toolProcessManager.findByChannelId(channelId)
        val processState = process?.state

        // A process without a state flow is treated the same as no process, since termination
        // could not be observed.
        if (process == null || processState == null) {
            Logger.error("No process found")
            return@withAppendedLogPrefix RestartResult.NoProcessFound
        }

        Logger.debug("process=${processState.value}")

        // Try to terminate the process either gracefully or forcefully
        tryShutdown(process, forced = false)
        // The graceful attempt's return value is not checked, so only the state flow decides
        // whether the process ended.
        if (!waitForTermination(processState, terminationTimeout)) {
            Logger.warn("Failed to terminate process gracefully: ${processState.value}. Retrying with forced shutdown")
            // Short-circuits: if the forced shutdown fails, no second wait happens. Otherwise the
            // worst case is two full timeouts, for example 10 seconds with the default.
            if (!tryShutdown(process, forced = true) || !waitForTermination(processState, terminationTimeout)) {
                Logger.error("Tool process ${processState.value} was not terminated after forced shutdown")
                return@withAppendedLogPrefix RestartResult.FailedToShutdownTool
            }
        }
        Logger.debug("Waiting for tool $channelId to be idle")

        // Suspends with no timeout until the tool is gone, terminal or idle. Only the idle case
        // relaunches; the other two reach FailedToApplyChanges.
        toolStateManager.getInstalledTool(channelId).first { it == null || it.state.isTerminal || it.state.isIdle }?.takeIf { it.state.isIdle }?.let {
            toolLaunchManager.launchTool(
                key = channelId,
                toolId = it.toolId,
                runAsMode = it.runAsMode
            ).await()
            RestartResult.Success
        } ?: run {
            Logger.error("Tool $channelId is not idle.")
            return@withAppendedLogPrefix RestartResult.FailedToApplyChanges
        }
    }

    private suspend fun tryShutdown(process: ToolProcess, forced: Boolean): Boolean = try {
        process.shutdown(forced)
        true
    } catch (e: NoSuchElementException) {
        Logger.info("No process found, probably it's already shutdown.")
        true
    } catch (e: Exception) {
        Logger.error(e, "Failed to shutdown tool")
        false
    }

    private suspend fun waitForTermination(flow: Flow<ToolProcessState>, timeout: Duration): Boolean {
        // Returns true only if Terminated is emitted before the timeout expires.
        return withTimeoutOrNull(timeout) {
            flow.first { it is ToolProcessState.Terminated }
        } != null
    }

    sealed interface RestartResult {
        data object Success : RestartResult
        /**
         * Grouping the failures lets callers test for any failure with one type check.
         */
        sealed interface Failure : RestartResult
        data object NoProcessFound : Failure
        data object FailedToShutdownTool : Failure
        data object FailedToApplyChanges : Failure
    }
}
