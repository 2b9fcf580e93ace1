/*
 * Runs a caller's block only after the user's answer to a restart notice about a running
 * IntelliJ-based tool instance allows it, and relaunches that tool afterwards if it was closed for
 * the update. runWithToolRelaunchingIfNeeded first calls canProceed, which asks the notifier and,
 * on a Closed answer, waits up to 10 seconds for the closed process's PID to exit. The block runs
 * only when canProceed allows it, and the relaunch happens only after the block returns.
 */
package com.jetbrains.toolbox.enterprise

import com.jetbrains.toolbox.enterprise.notifications.EnterpriseIntelliJToolRestartNotifier
import com.jetbrains.toolbox.interop.Pid
import com.jetbrains.toolbox.interop.ProcessRunner
import com.jetbrains.toolbox.tools.launcher.ProcessLauncher
import com.jetbrains.toolbox.tools.launcher.ToolParameters
import com.jetbrains.toolbox.tools.model.ToolInstance
import com.jetbrains.toolbox.tools.model.displayNameWithVersion
import kotlin.time.Duration.Companion.seconds
import org.tinylog.kotlin.Logger

class EnterpriseIntelliJToolRestarter(
    private val enterpriseIntelliJToolRestartNotifier: EnterpriseIntelliJToolRestartNotifier,
    private val processes: ProcessRunner,
    private val processLauncher: ProcessLauncher,
) {
    /**
     * Every path in canProceed yields shouldRelaunchTool true only together with canProceed true.
     */
    data class ProceedResponse(val canProceed: Boolean, val shouldRelaunchTool: Boolean)

    suspend fun <T> runWithToolRelaunchingIfNeeded(
        toolInstance: ToolInstance,
        updates: EnterpriseToolUpdates,
        fallback: T,
        block: suspend () -> T,
    ): T {
        val (canProceed, shouldRelaunchTool) = canProceed(toolInstance, updates)
        if (canProceed) {
            val result = block()
            // The relaunch comes after the block so the tool restarts with the block's work done;
            // if the block throws, no relaunch happens.
            if (shouldRelaunchTool) {
                Logger.info("Restarting ${toolInstance.channel.displayNameWithVersion(toolInstance.tool)}")
                processLauncher.launch(ToolParameters.of(toolInstance))
            }
            return result
        } else {
            Logger.info("Can't run execution block due to the running IDE (${toolInstance.channel.displayNameWithVersion(toolInstance.tool)})")
            // The block is never invoked on this path; the caller's fallback value stands in for
            // its result.
            return fallback
        }
    }

    internal suspend fun canProceed(
        toolInstance: ToolInstance,
        updates: EnterpriseToolUpdates,
    ): ProceedResponse {
        val response = enterpriseIntelliJToolRestartNotifier.notifyOfRestartNecessity(toolInstance, updates)
        // A skipped notice means neither running the block nor relaunching.
        if (response.isSkipped) {
            return ProceedResponse(canProceed = false, shouldRelaunchTool = false)
        }

        if (response.isClosed) {
            // isClosed is taken to mean the response is the Closed variant, which carries the PID
            // of the closed process.
            val pid = (response as EnterpriseIntelliJToolRestartNotifier.IntelliJToolResponse.Closed).pid
            Logger.info(
                "Waiting for ${toolInstance.channel.displayNameWithVersion(toolInstance.tool)} with PID=$pid to exit"
            )
            try {
                // Any exception from the wait, such as the 10-second limit passing, is treated as
                // the process still running.
                processes.waitForPid(Pid(pid), 10.seconds, false)
            } catch (e: Exception) {
                Logger.warn(
                    "${toolInstance.channel.displayNameWithVersion(toolInstance.tool)} with PID=$pid is still running. We are not proceeding with TBE plugins installation"
                )
                return ProceedResponse(canProceed = false, shouldRelaunchTool = false)
            }
        }
        // Any response that is neither skipped nor closed proceeds without a relaunch; a Closed
        // response whose PID exits in time gives (true, true).
        return ProceedResponse(canProceed = true, shouldRelaunchTool = response.isClosed)
    }
}
