/*
 * Runs a caller's block of work only after the IDE notifier agrees, and reopens the IDE afterward
 * if it closed for that work. runWithToolRelaunchingIfNeeded first calls canProceed, and on a
 * refusal it returns the caller's fallback without running the block. canProceed waits for the
 * notifier's answer within the configured timeout. If the IDE reports that it closed, canProceed
 * then waits up to ten seconds for that process to exit before allowing the work.
 */
package com.jetbrains.toolbox.enterprise

import com.jetbrains.toolbox.enterprise.notifications.EnterpriseIntelliJToolRestartNotifier
import com.jetbrains.toolbox.interop.Pid
import com.jetbrains.toolbox.interop.ProcessRunner
import com.jetbrains.toolbox.settings.SettingsManager
import com.jetbrains.toolbox.tools.launcher.ProcessLauncher
import com.jetbrains.toolbox.tools.launcher.ToolParameters
import com.jetbrains.toolbox.tools.model.ToolInstance
import com.jetbrains.toolbox.tools.model.displayNameWithVersion
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.withTimeoutOrNull
import org.tinylog.kotlin.Logger

class EnterpriseIntelliJToolRestarter(
    private val settingsManager: SettingsManager,
    private val enterpriseIntelliJToolRestartNotifier: EnterpriseIntelliJToolRestartNotifier,
    private val processes: ProcessRunner,
    private val processLauncher: ProcessLauncher
) {

    /**
     * shouldRelaunchTool is true only together with canProceed, and only when the IDE closed for
     * the work.
     */
    data class ProceedResponse(val canProceed: Boolean, val shouldRelaunchTool: Boolean)

    suspend fun <T : Any> runWithToolRelaunchingIfNeeded(
        toolInstance: ToolInstance,
        updates: EnterpriseToolUpdates,
        fallback: T,
        block: suspend () -> T
    ): T {
        val (canProceed, shouldRelaunchTool) = canProceed(toolInstance, updates)

        if (!canProceed) {
            Logger.info("Can't run execution block due to the running IDE (${displayNameWithVersion(toolInstance.channel, toolInstance.tool)})")
            return fallback
        }

        /**
         * The relaunch below runs even if block throws, so the closed IDE does not stay down.
         */
        val result = try {
            block()
        } finally {
            if (shouldRelaunchTool) {
                Logger.info("Restarting ${displayNameWithVersion(toolInstance.channel, toolInstance.tool)}")
                processLauncher.launch(ToolParameters.of(toolInstance))
            }
        }

        return result
    }

    internal suspend fun canProceed(
        toolInstance: ToolInstance,
        updates: EnterpriseToolUpdates
    ): ProceedResponse {
        val timeout = settingsManager.settings.value.ideServices.intellijWaitForCloseTimeout

        // A null here, including one caused by the timeout running out, is treated as a refusal
        // with no relaunch.
        val intelliJResponse = withTimeoutOrNull(timeout) {
            enterpriseIntelliJToolRestartNotifier.notifyOfRestartNecessity(toolInstance, updates)
        } ?: return ProceedResponse(canProceed = false, shouldRelaunchTool = false)

        // A skipped response refuses the work, while a response that is neither skipped nor closed
        // allows it without a relaunch.
        if (!intelliJResponse.isSkipped) {
            if (intelliJResponse.isClosed) {
                // pid is printed to the logs
                val pid = (intelliJResponse as EnterpriseIntelliJToolRestartNotifier.IntelliJToolResponse.Closed).pid
                Logger.info("Waiting for ${displayNameWithVersion(toolInstance.channel, toolInstance.tool)} with PID=$pid to exit")
                try {
                    // Any exception from this ten-second wait is taken to mean the process is
                    // still alive, so the work is refused and nothing is relaunched.
                    processes.waitForPid(Pid(pid), 10.seconds, false)
                } catch (e: Exception) {
                    Logger.warn("${displayNameWithVersion(toolInstance.channel, toolInstance.tool)} with PID=$pid is still running. We are not proceeding with TBE plugins installation")
                    return ProceedResponse(canProceed = false, shouldRelaunchTool = false)
                }
            }

            return ProceedResponse(canProceed = true, shouldRelaunchTool = intelliJResponse.isClosed)
        } else {
            return ProceedResponse(canProceed = false, shouldRelaunchTool = false)
        }
    }
}
