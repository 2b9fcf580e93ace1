package com.jetbrains.toolbox.enterprise

import com.jetbrains.toolbox.enterprise.notifications.EnterpriseIntelliJToolRestartNotifier
import com.jetbrains.toolbox.interop.ProcessRunner
import com.jetbrains.toolbox.tools.launcher.ProcessLauncher
import com.jetbrains.toolbox.tools.launcher.ToolParameters
import com.jetbrains.toolbox.tools.model.ToolInstance
import com.jetbrains.toolbox.tools.model.displayNameWithVersion
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.withTimeout
import org.jetbrains.annotations.VisibleForTesting
import org.tinylog.kotlin.Logger
import java.util.NoSuchElementException

/**
 * Handles notifications and restarting of IntelliJ tools if required before running the given action.
 */
@VisibleForTesting
class EnterpriseIntelliJToolRestarter(
    private val enterpriseIntelliJToolRestartNotifier: EnterpriseIntelliJToolRestartNotifier,
    private val processes: ProcessRunner,
    private val processLauncher: ProcessLauncher,
) {
    /**
     * Checks if an Enterprise Update Notification for the given tool instance must be shown to the user, and execute the passed block only if:
     * * The notification has been accepted by the user, and the tool has been closed successfully when needed.
     * * The notification hasn't been shown.
     *
     * @param toolInstance the tool instance to run after closing the Enterprise Update Notification (if needed).
     * @param updates the updates which holds all information related to the enterprise updates.
     * @param fallback the fallback value to return when the block was not run.
     * @param block the action to run after closing the Enterprise Update Notification (if needed).
     *
     * @return the result of running the block if it was run, otherwise the fallback value.
     */
    suspend fun <T> runWithToolRelaunchingIfNeeded(
        toolInstance: ToolInstance,
        updates: EnterpriseToolUpdates,
        fallback: T,
        block: suspend () -> T,
    ): T {
        // Destructuring follows ProceedResponse's declaration order: canProceed first, then
        // shouldRelaunchTool.
        val (canProceed, shouldRelaunchTool) = restartToolWithConfirmation(toolInstance, updates)

        if (!canProceed) {
            Logger.info(
                "Can't run execution block due to the running IDE (${toolInstance.channel.displayNameWithVersion(toolInstance.tool)})"
            )
            return fallback
        }

        // The relaunch runs even if the block throws, so the closed tool does not stay down.
        return try {
            block()
        } finally {
            if (shouldRelaunchTool) {
                Logger.info("Restarting ${toolInstance.channel.displayNameWithVersion(toolInstance.tool)}")
                processLauncher.launch(ToolParameters.of(toolInstance))
            }
        }
    }

    @VisibleForTesting
    suspend fun restartToolWithConfirmation(
        toolInstance: ToolInstance,
        updates: EnterpriseToolUpdates,
    ): ProceedResponse {
        val restartResponse = enterpriseIntelliJToolRestartNotifier.notifyOfRestartNecessity(toolInstance, updates)
        Logger.info { "${"Tool ${toolInstance.channel.displayNameWithVersion(toolInstance.tool)} response to restart notification: "}$restartResponse." }
        if (restartResponse.isSkipped) {
            // A skipped response stops both the block and any relaunch.
            return ProceedResponse(canProceed = false, shouldRelaunchTool = false)
        }

        if (restartResponse.isClosed) {
            // The cast relies on isClosed being true only for Closed. Any other response type here
            // throws ClassCastException.
            val pid = (restartResponse as EnterpriseIntelliJToolRestartNotifier.IntelliJToolResponse.Closed).pid

            // If the IDE takes too long to close, then we cannot run the execution block.
            Logger.info("Waiting for ${toolInstance.channel.displayNameWithVersion(toolInstance.tool)} with PID=$pid to close")
            try {
                withTimeout(10.seconds) {
                    processes.awaitForProcessTermination(pid)
                }
            } catch (_: TimeoutCancellationException) {
                // The tool is still running after 10 seconds, so neither the block runs nor a
                // relaunch happens.
                return ProceedResponse(canProceed = false, shouldRelaunchTool = false)
            } catch (_: NoSuchElementException) {
                // A missing process is treated as already closed, so the block still runs and the
                // tool is still relaunched.
                Logger.warn("Process with PID=$pid not found")
            }
        }

        // Relaunch only when the tool was closed here. Any response that is neither skipped nor
        // closed proceeds without a restart.
        return ProceedResponse(canProceed = true, shouldRelaunchTool = restartResponse.isClosed)
    }

    @VisibleForTesting
    data class ProceedResponse(val canProceed: Boolean, val shouldRelaunchTool: Boolean)
}
