/*
 * Handles an IDE's request to open a file with a tool. The product code is marked in the handler's
 * shared processingRequests while openToolProcess runs under toolLaunchingTimeout. A false, null
 * or timed-out result sends an error notification back to the IDE, and the mark is removed in
 * every case.
 */
package com.jetbrains.toolbox.intellij

import com.intellij.station.comms.common.notifications.IdeNotificationRequest
import com.intellij.station.comms.common.notifications.IdeNotificationsMetaInfo
import com.intellij.station.comms.common.notifications.NotificationType
import com.intellij.station.comms.common.toolinstall.ToolInstallRequest
import com.jetbrains.toolbox.station.comms.services.StationServicesClientToIde
import kotlinx.coroutines.withTimeoutOrNull
import org.tinylog.kotlin.Logger

suspend fun ToolInstallHandler.openFileProcess(
    request: ToolInstallRequest,
    client: StationServicesClientToIde
) {
    Logger.info { "Request from IDE to open file '${request.pathToOpen}' with tool '${request.productCode}' " }
    // The mark goes in before launching, and the finally block below takes it out again on
    // success, failure, exception or cancellation.
    processingRequests.add(request.productCode)

    try {
        // withTimeoutOrNull returns null when toolLaunchingTimeout expires and cancels the block.
        val success = withTimeoutOrNull(toolLaunchingTimeout) {
            openToolProcess(request, client)
        }

        // Anything but true (including a timeout) is reported to the IDE as an error.
        if (success != true) {
            Logger.error { "Tool launching process timed out" }
            // The text is localized through i18n.tr, which fills {{code}} with the request's
            // product code.
            client.request(
                metaInfo = IdeNotificationsMetaInfo,
                request = IdeNotificationRequest(
                    header = i18n.tr("Cannot launch IDE"),
                    text = i18n.tr("Tool '{{code}}' installation took too long.", "code" to request.productCode),
                    notificationType = NotificationType.Error
                )
            )
        }
    } finally {
        processingRequests.remove(request.productCode)
    }
}
