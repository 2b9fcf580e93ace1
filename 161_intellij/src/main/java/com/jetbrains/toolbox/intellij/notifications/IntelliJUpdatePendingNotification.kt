/*
 * Turns a pending IDE update into a notification the IDE can show, with the target build id and
 * version name as its payload. When the IDE answers, handle either logs a decline or records a
 * usage counter. On acceptance it waits in the background for the IDE process to exit, then
 * restarts the tool channel.
 */
package com.jetbrains.toolbox.intellij.notifications

import com.jetbrains.toolbox.fus.Fus
import com.jetbrains.toolbox.interop.ProcessRunner
import com.jetbrains.toolbox.manager.StatisticsManager
import com.jetbrains.toolbox.platform.os.process.model.Pid
import com.jetbrains.toolbox.tools.ToolRestartHelper
import com.jetbrains.toolbox.tools.model.ToolBuild
import com.jetbrains.toolbox.tools.model.ToolInstance
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.tinylog.kotlin.Logger
import kotlin.time.Duration.Companion.seconds

class IntelliJUpdatePendingNotification(
    override val toolInstance: ToolInstance,
    private val channelId: String,
    private val build: ToolBuild,
    private val toolRestartHelper: ToolRestartHelper,
    private val statisticsManager: StatisticsManager,
    private val processes: ProcessRunner,
    private val coroutineScope: CoroutineScope
) : IntelliJNotification {
    override val apiPath: String
        get() = "restart-notification"

    override fun toApiNotification(): IntelliJApiNotification {
        return IntelliJApiNotification(
            build.build.id,
            build.version.name,
            NotificationPayload(update = Update(build.build.id, build.version.name))
        )
    }

    override fun handle(response: IntelliJNotificationApiResponse) {
        // Any status other than exactly "accepted" counts as a decline, so no statistics are
        // recorded and no restart happens.
        if (response.status != "accepted") {
            Logger.info("Restart of ${toolInstance.channel.installationDirectory} declined from IDE")
            return
        }

        // The counter records the move from the installed build number to the offered build id.
        statisticsManager.logger.logVararg(Fus.Counters.IdeIntegration.notification) {
            action = "restart"
            tool = toolInstance.tool.toolId
            from = toolInstance.tool.buildNumber
            to = build.build.id
        }

        // The wait and restart run in the injected scope, so handle returns before the IDE process
        // has exited.
        coroutineScope.launch {
            Logger.info("Waiting for ${response.pid} to exit and finishing update for ${toolInstance.channel.installationDirectory}")
            // Give the IDE process time to exit before restarting the tool
            processes.waitForPid(Pid(response.pid), 10.seconds, false)

            // The restart targets the channel by channelId rather than by the tool instance's
            // directory.
            toolRestartHelper.restart(channelId)
        }
    }
}
