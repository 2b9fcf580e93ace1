/*
 * Asks the IDE to restart so that a pending update of one tool can finish, using the same body as
 * the update-available notification but a different apiPath. On acceptance, handle returns at once
 * and launches a coroutine on the injected scope. That coroutine waits for the IDE process named
 * in the response, updates the channel, waits on the channel state and relaunches the tool.
 */
package com.jetbrains.toolbox.intellij.notifications

import com.jetbrains.toolbox.fus.Fus
import com.jetbrains.toolbox.interop.ProcessRunner
import com.jetbrains.toolbox.manager.StatisticsManager
import com.jetbrains.toolbox.manager.tool.ToolManager
import com.jetbrains.toolbox.platform.os.process.model.Pid
import com.jetbrains.toolbox.tools.launcher.ProcessLauncher
import com.jetbrains.toolbox.tools.launcher.ToolParameters
import com.jetbrains.toolbox.tools.model.ChannelId
import com.jetbrains.toolbox.tools.model.ToolBuild
import com.jetbrains.toolbox.tools.model.ToolInstance
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.flow.takeWhile
import kotlinx.coroutines.launch
import org.tinylog.kotlin.Logger

internal class IntelliJUpdatePendingNotification(
    override val toolInstance: ToolInstance,
    private val channelId: ChannelId,
    private val build: ToolBuild,
    private val toolManager: ToolManager,
    private val processLauncher: ProcessLauncher,
    private val statisticsManager: StatisticsManager,
    private val processes: ProcessRunner,
    private val coroutineScope: CoroutineScope,
) : IntelliJNotification {
    override val apiPath: String get() = "restart-notification"

    override fun toApiNotification(): IntelliJApiNotification {
        val buildNumber = build.build.id
        val versionName = build.version.name
        return IntelliJApiNotification(
            build = buildNumber,
            version = versionName,
            payload = NotificationPayload(
                update = Update(buildNumber, versionName),
            ),
        )
    }

    override fun handle(response: IntelliJNotificationApiResponse) {
        // Any status other than accepted is only logged, so no statistics, wait, update or
        // relaunch follow.
        if (response.status != "accepted") {
            Logger.info("Restart of ${toolInstance.channel.installationDirectory} declined from IDE")
            return
        }

        statisticsManager.logger.logVararg(Fus.Counters.IdeIntegration.notification) {
            action = "restart"
            tool = toolInstance.tool.toolId
            from = toolInstance.tool.buildNumber
            to = build.build.id
        }

        coroutineScope.launch {
            Logger.info("Waiting for ${response.pid} to exit and finishing update for ${toolInstance.channel.installationDirectory}")
            // The pid comes from the IDE's own response, so the process waited on is the one that
            // accepted the restart.
            processes.waitForPid(Pid(response.pid), 10.seconds, false)
            delay(3.seconds)

            toolManager.update(channelId)

            // wait on the channel state before relaunching the tool
            val channelState = toolManager.channelState[channelId] ?: return@launch
            // collect suspends until the first state for which updateStatePredicate is false, and
            // only then does the launch run.
            channelState.takeWhile { it.updateStatePredicate() }.collect()
            // The launch parameters come from the same ToolInstance the notification was created
            // for.
            processLauncher.launch(ToolParameters.of(toolInstance))
        }
    }
}
