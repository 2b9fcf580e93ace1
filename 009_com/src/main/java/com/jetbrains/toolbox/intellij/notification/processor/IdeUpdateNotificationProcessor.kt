/*
 * Turns an update-available event into an update notification carrying the remote build and
 * version, posts it to the IDE and, if the IDE answers "accepted", records a usage counter and
 * starts the update. Unlike the restart path there is no payload check, so every event is posted.
 * A null post result or any other status stops processing with no update. The update runs in a
 * coroutine launched on applicationManager, so the suspend function does not wait for it to
 * finish.
 */
package com.jetbrains.toolbox.intellij.notification.processor

import com.jetbrains.toolbox.intellij.notifications.IntelliJApiNotification
import com.jetbrains.toolbox.intellij.notifications.NotificationPayload
import com.jetbrains.toolbox.intellij.notifications.Update
import com.jetbrains.toolbox.fus.Fus
import com.jetbrains.toolbox.intellij.notification.IdeUpdateAvailableNotification
import com.jetbrains.toolbox.manager.ApplicationManager
import com.jetbrains.toolbox.manager.StatisticsManager
import kotlinx.coroutines.launch
import org.tinylog.kotlin.Logger

class IdeUpdateNotificationProcessor(
    val applicationManager: ApplicationManager,
    val statisticsManager: StatisticsManager,
    private val ideResponseManager: IdeResponseManager,
) {

    suspend fun doSendNotificationAndWait(notification: IdeUpdateAvailableNotification) {
        val remoteApplicatonItem = notification.update.remoteItem
        val ideItem = notification.ideItem

        // The remote build and version appear both at the top level and inside Update; the third
        // Update argument is left null.
        val notificationToSend = IntelliJApiNotification(
            build = remoteApplicatonItem.build,
            version = remoteApplicatonItem.version,
            payload = NotificationPayload(
                update = Update(
                    remoteApplicatonItem.build,
                    remoteApplicatonItem.version,
                    null,
                )
            )
        )

        // A null result ends processing silently, without logging or statistics.
        val result = ideResponseManager.postNotificationToIntelliJServer(
            ideItem,
            "update-notification",
            notificationToSend,
        ) ?: return

        if (result.status != "accepted") {
            Logger.info { "Update of ${ideItem.applicationType} ${ideItem.channelId} declined from IDE" }
            return
        }


        applicationManager.launch {
            // Despite its name this is the local IDE item's channel id, which updateApplication
            // receives along with the application type.
            val remoteChannelId = ideItem.channelId
            val applicationType = ideItem.applicationType

            statisticsManager.logger.logVararg(
                Fus.Counters.IdeIntegration.notification,
                {
                    action = "update"
                    from = ideItem.build
                    to = remoteApplicatonItem.build
                    tool = applicationType
                }
            )

            Logger.info { "Starting update of $applicationType $remoteChannelId after confirmation from IDE" }
            applicationManager.updateApplication(applicationType, remoteChannelId)
        }

    }


}
