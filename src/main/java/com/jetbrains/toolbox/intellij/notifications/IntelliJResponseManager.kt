/*
 * Defines how to post a notification to an IntelliJ server, or fetch data from it, for a tool
 * instance. Both calls may return null or throw TooManyRequestsException.
 */
package com.jetbrains.toolbox.intellij.notifications

import com.jetbrains.toolbox.station.comms.services.IdeConnection
import com.jetbrains.toolbox.tools.model.ToolInstance

interface IntelliJResponseManager {

    /**
     * Callers have to handle TooManyRequestsException separately from a null response.
     */
    @Throws(TooManyRequestsException::class)
    suspend fun postNotificationToIntelliJServer(
        toolInstance: ToolInstance,
        toolInstanceId: String,
        notification: IntelliJApiNotification
    ): IntelliJNotificationApiResponse?

    @Throws(TooManyRequestsException::class)
    suspend fun getDataFromIntelliJServer(
        toolInstance: ToolInstance,
        toolInstanceId: String,
        ideConnection: IdeConnection? = null
    ): IntelliJNotificationApiResponse?

    class TooManyRequestsException : Exception("Too Many Requests")
}
