/*
 * Runs a suspending block only after settling what to do about a running tool, and may relaunch
 * that tool afterwards. canProceed asks the notifier for a response; if the tool was closed, it
 * waits up to ten seconds for that PID to exit. runWithToolRelaunchingIfNeeded returns the
 * fallback when proceeding is refused. Otherwise it runs the block and relaunches the tool only
 * when it was closed for this run. Log messages cast the instance's tool to EphemeralTool to build
 * its display name.
 */
package com.jetbrains.toolbox.enterprise

import com.jetbrains.toolbox.enterprise.notifications.EnterpriseIntelliJToolRestartNotifier
import com.jetbrains.toolbox.interop.ProcessRunner
import com.jetbrains.toolbox.platform.os.process.model.Pid
import com.jetbrains.toolbox.tools.launcher.ProcessLauncher
import com.jetbrains.toolbox.tools.launcher.ToolParameters
import com.jetbrains.toolbox.tools.model.EphemeralTool
import com.jetbrains.toolbox.tools.model.ToolInstance
import com.jetbrains.toolbox.tools.model.displayNameWithVersion
import kotlin.time.DurationUnit
import kotlin.time.toDuration
import org.tinylog.kotlin.Logger

/**
 * Whenever plugins for a tool are updated, we may need to ask the user to confirm if the running
 * tool should be restarted, or postpone plugin updates otherwise.
 */
class EnterpriseIntelliJToolRestarter(
    private val enterpriseIntelliJToolRestartNotifier: EnterpriseIntelliJToolRestartNotifier,
    private val processes: ProcessRunner,
    private val processLauncher: ProcessLauncher
) {
    /**
     * The block is never run when canProceed refuses. The relaunch happens only after block
     * returns, so if block throws, a closed tool is not restarted.
     */
    suspend fun <T : Any> runWithToolRelaunchingIfNeeded(toolInstance: ToolInstance, updates: EnterpriseToolUpdates, fallback: T, block: suspend () -> T): T {
        val (canProceed, shouldRelaunchTool) = canProceed(toolInstance, updates)
        if (!canProceed) {
            Logger.info("Can't run execution block due to the running IDE (${toolInstance.channel.displayNameWithVersion(toolInstance.tool as EphemeralTool)})")
            return fallback
        }

        val result = block()
        if (shouldRelaunchTool) {
            Logger.info("Restarting ${toolInstance.channel.displayNameWithVersion(toolInstance.tool as EphemeralTool)}")
            processLauncher.launch(ToolParameters.of(toolInstance))
        }

        return result
    }

    internal suspend fun canProceed(
        toolInstance: ToolInstance,
        updates: EnterpriseToolUpdates
    ): ProceedResponse {
        val restartResponse =
            enterpriseIntelliJToolRestartNotifier.notifyOfRestartNecessity(toolInstance, updates)
        Logger.info {
            "Tool ${toolInstance.channel.displayNameWithVersion(toolInstance.tool as EphemeralTool)} response to restart notification: $restartResponse."
        }

        // A skipped response stops the run outright: no waiting, no block and no relaunch.
        if (restartResponse.isSkipped) {
            return ProceedResponse(canProceed = false, shouldRelaunchTool = false)
        }

        if (restartResponse.isClosed) {
            // The cast relies on isClosed being true only for the Closed subtype, which carries
            // the PID to wait on.
            val pid = (restartResponse as EnterpriseIntelliJToolRestartNotifier.IntelliJToolResponse.Closed).pid
            Logger.info("Waiting for ${toolInstance.channel.displayNameWithVersion(toolInstance.tool as EphemeralTool)} with PID=$pid to exit")

            try {
                // Any exception from the ten-second wait is treated as the process still running,
                // so the caller gets its fallback.
                processes.waitForPid(Pid(pid), 10.toDuration(DurationUnit.SECONDS), false)
            } catch (e: Exception) {
                Logger.warn("${toolInstance.channel.displayNameWithVersion(toolInstance.tool as EphemeralTool)} with PID=$pid is still running. " +
                        "We are not proceeding with TBE plugins installation")
                return ProceedResponse(canProceed = false, shouldRelaunchTool = false)
            }

        }

        // Reaching here means either the tool was closed and exited, so it gets relaunched, or the
        // response was neither skipped nor closed, so the block runs with no relaunch.
        return ProceedResponse(canProceed = true, shouldRelaunchTool = restartResponse.isClosed)
    }

    /**
     * Destructured by runWithToolRelaunchingIfNeeded into its two flags.
     */
    data class ProceedResponse(val canProceed: Boolean, val shouldRelaunchTool: Boolean)
}
