/*
 * Works out the status entry for one installed channel each time the list of local IDE connections
 * changes. If a live connection reports the same installation directory as the channel, the
 * channel maps to null. Otherwise its "status" is requested through the status manager's response
 * managers. A rate-limit failure returns null, which the combined flow filters out, so that update
 * is skipped.
 */
package com.jetbrains.toolbox.intellij

import com.jetbrains.toolbox.intellij.notifications.IntelliJResponseManager.TooManyRequestsException
import com.jetbrains.toolbox.station.comms.services.IdeConnection
import com.jetbrains.toolbox.tools.model.ChannelId
import com.jetbrains.toolbox.tools.model.ChannelState
import com.jetbrains.toolbox.tools.model.toToolInstance
import okio.Path.Companion.toPath

internal class ConnectionStatusTransform(
    private val channelState: ChannelState,
    private val channelId: ChannelId,
    private val manager: IntelliJStatusManagerImpl
) : suspend (Unit, List<IdeConnection>) -> Pair<ChannelId, IntelliJStatusJson?>? {
    override suspend fun invoke(value: Unit, connections: List<IdeConnection>): Pair<ChannelId, IntelliJStatusJson?>? {
        // The cast holds because listenToToolStatus builds this transform only after checking for
        // HoldsInstalledTool; any other state would throw ClassCastException here.
        val toolInstance = (channelState as ChannelState.HoldsInstalledTool).toToolInstance()

        val toolConnection = connections.firstOrNull { it.intelliJToolInformation?.installationDirectory?.toPath() == toolInstance.channel.installationDirectory }

        if (toolConnection != null) {
            return this.channelId to null
        }

        return try {
            val status =
                manager.intellijResponseManager {
                        // A null response or a null ideStatus still yields a pair with a null
                        // status.
                        getDataFromIntelliJServer(toolInstance, "status")?.ideStatus
                }

            this.channelId to status
        } catch (e: TooManyRequestsException) {
            null
        }
    }
}
