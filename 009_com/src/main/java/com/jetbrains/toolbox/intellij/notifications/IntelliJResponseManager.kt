/*
 * Abstracts posting a notification to a tool instance's IDE notification server, authenticated by
 * a token, as a suspending call whose response may be null.
 */
package com.jetbrains.toolbox.intellij.notifications

import com.jetbrains.toolbox.intellij.notifications.IntelliJApiNotification
import com.jetbrains.toolbox.intellij.notifications.IntelliJNotificationApiResponse
import com.jetbrains.toolbox.tools.model.ToolInstance

interface IntelliJResponseManager {

    suspend fun postNotificationToIntelliJServer(toolInstance: ToolInstance, token: String, notification: IntelliJApiNotification): IntelliJNotificationApiResponse?
}
