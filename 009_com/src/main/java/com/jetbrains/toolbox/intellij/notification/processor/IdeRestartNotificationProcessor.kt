/*
 * Builds a restart notification from a restart-available event, posts it to the running IDE and,
 * if the IDE answers "accepted", records a usage counter and relaunches the IDE once its process
 * has exited. getRestartNotification drops payloads with nothing to act on, and
 * doSendNotificationAndWait returns quietly on a dropped payload, a null post result or a declined
 * status. The wait and relaunch run in a coroutine launched on applicationManager, so the suspend
 * call returns once the response is handled, not after the restart.
 */
package com.jetbrains.toolbox.intellij.notification.processor

import com.jetbrains.toolbox.BuildNumber
import com.jetbrains.toolbox.intellij.notifications.IntelliJApiNotification
import com.jetbrains.toolbox.intellij.notifications.NotificationPayload
import com.jetbrains.toolbox.fus.Fus
import com.jetbrains.toolbox.intellij.notification.IdeRestartAvailableNotification
import com.jetbrains.toolbox.interop.Pid
import com.jetbrains.toolbox.interop.Processes
import com.jetbrains.toolbox.manager.ApplicationManager
import com.jetbrains.toolbox.manager.StatisticsManager
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.launch
import org.tinylog.kotlin.Logger

class IdeRestartNotificationProcessor(
    val applicationManager: ApplicationManager,
    val statisticsManager: StatisticsManager,
    private val ideResponseManager: IdeResponseManager,
    private val processes: Processes = Processes,
) {

    suspend fun doSendNotificationAndWait(notification: IdeRestartAvailableNotification) {
        val ideItem = notification.ideItem
        val notificationToSend = getRestartNotification(notification) ?: return

        val result = ideResponseManager.postNotificationToIntelliJServer(
            ideItem,
            "restart-notification",
            notificationToSend,
        ) ?: return

        // Any status other than "accepted" ends here with only a log line, so no statistics are
        // recorded and nothing is relaunched.
        if (result.status != "accepted") {
            Logger.info { "Restart of ${ideItem.applicationType} ${ideItem.channelId} declined from IDE" }
            return
        }

        applicationManager.launch {
            statisticsManager.logger.logVararg(
                Fus.Counters.IdeIntegration.notification,
                {
                    action = "restart"
                    tool = ideItem.applicationType
                    from = ideItem.build
                    to = notification.actual.build
                })

            Logger.info { "Waiting for ${result.pid} to exit and restarting ${ideItem.applicationType} ${ideItem.channelId}" }
            // Waits up to 10 seconds for the process id the IDE returned in its response, so that
            // activation comes after the old instance is gone.
            processes.waitForPid(Pid(result.pid), 10.seconds, false)
            // The third argument is passed as null here.
            applicationManager.activateApplication(ideItem.applicationType, ideItem.channelId, null)
        }

    }

    private fun getRestartNotification(
        notification: IdeRestartAvailableNotification,
    ): IntelliJApiNotification? {
        val actual = notification.actual
        val payload = notification.payload

        if (!isValidPayload(payload)) {
            Logger.warn { "Invalid payload was provided: $payload, notification will not be send" }
            return null
        }

        // With no update in the payload, the build sent is the fixed label "Toolbox Enterprise";
        // with an update, it is the build from notification.actual, e.g. a payload with only
        // installed plugins gets the label.
        val build = when (payload.update) {
            null -> BuildNumber("Toolbox Enterprise")
            else -> actual.build
        }
        return IntelliJApiNotification(
            build = build,
            version = actual.version,
            payload = payload,
        )
    }

    /**
     * Valid means at least one reason to restart: an update, a non-empty installed or disabled
     * plugin list, or changed VM options; empty lists with no update and vmOptionsChanged false
     * give false.
     */
    private fun isValidPayload(payload: NotificationPayload): Boolean = with(payload) {
        update != null || installedPlugins.isNotEmpty() || disabledPlugins.isNotEmpty() || vmOptionsChanged
    }
}
