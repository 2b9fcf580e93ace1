/*
 * Offers a running IDE a restart so a pending update can finish, and finishes it once the IDE
 * accepts. The IDE receives an update payload for the target build via the restart-notification
 * path, and its answer comes back through handle. On acceptance, a restart counter is logged. A
 * coroutine then waits for the IDE process to exit, updates the channel, waits for the channel to
 * leave the pending state, and relaunches the tool.
 */
package com.jetbrains.toolbox.intellij.notifications

import com.jetbrains.toolbox.intellij.notifications.IntelliJApiNotification
import com.jetbrains.toolbox.intellij.notifications.IntelliJNotificationApiResponse
import com.jetbrains.toolbox.intellij.notifications.NotificationPayload
import com.jetbrains.toolbox.datamodel.Update
import com.jetbrains.toolbox.fus.Fus
import com.jetbrains.toolbox.interop.Pid
import com.jetbrains.toolbox.interop.ProcessRunner
import com.jetbrains.toolbox.manager.StatisticsManager
import com.jetbrains.toolbox.manager.tool.ToolManager
import com.jetbrains.toolbox.tools.launcher.ProcessLauncher
import com.jetbrains.toolbox.tools.launcher.ToolParameters
import com.jetbrains.toolbox.tools.model.ChannelId
import com.jetbrains.toolbox.tools.model.ChannelState
import com.jetbrains.toolbox.tools.model.ToolBuild
import com.jetbrains.toolbox.tools.model.ToolInstance

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.flow.takeWhile
import kotlinx.coroutines.launch

import org.tinylog.kotlin.Logger
import kotlin.time.Duration.Companion.seconds

class IntelliJUpdatePendingNotification(
    override val toolInstance: ToolInstance,
    private val channelId: ChannelId,
    private val build: ToolBuild,
    private val toolManager: ToolManager,
    private val processLauncher: ProcessLauncher,
    private val statisticsManager: StatisticsManager,
    private val processes: ProcessRunner,
    private val coroutineScope: CoroutineScope
) : IntelliJNotification {

    override fun getApiPath() = PATH

    /**
     * The build id and version name are sent both at the top level and inside the update payload,
     * and shouldForceClose is left null.
     */
    override fun toApiNotification(): IntelliJApiNotification {
        val buildNo = build.build.id
        val version = build.version.name

        return IntelliJApiNotification(
            buildNo, version, NotificationPayload(
                update = Update(buildNo, version, shouldForceClose = null)
            )
        )
    }

    /**
     * Any status other than the exact string "accepted" counts as a decline, which is only logged;
     * nothing is updated or relaunched.
     */
    override fun handle(response: IntelliJNotificationApiResponse) {
        if (response.status != ACCEPTED_STATUS) {
            Logger.info("Restart of ${toolInstance.channel.installationDirectory} declined from IDE")
            return
        }

        statisticsManager.logger.logVararg(Fus.Counters.IdeIntegration.notification) {
            action = "restart"
            tool = toolInstance.tool.toolId
            from = toolInstance.tool.buildNumber
            to = build.build.id
        }

        // The wait and the update run in the supplied scope, so handle returns before the IDE has
        // exited.
        coroutineScope.launch {
            Logger.info("Waiting for ${response.pid} to exit and finishing update for ${toolInstance.channel.installationDirectory}")
            val pid = Pid(response.pid)
            // The wait for the process is capped at ten seconds, and a fixed three-second pause
            // follows before the update starts.
            processes.waitForPid(pid, 10.seconds, false)
            delay(3.seconds)
            toolManager.update(channelId)

            // Suspends until the channel's state flow emits a state other than UpdatePending or
            // completes. If the channel has no state flow, the coroutine returns and the tool is
            // not relaunched.
            toolManager.channelState[channelId]?.takeWhile { it is ChannelState.UpdatePending }?.collect()
                ?: return@launch
            processLauncher.launch(ToolParameters.of(toolInstance))
        }

    }

    companion object {
        private const val PATH = "restart-notification"
        private const val ACCEPTED_STATUS = "accepted"
    }
}
