/*
 * Waits for the server's reported disconnect reason on a successful connection and reacts to it.
 * If another client requested the disconnect, the wrapper disconnects with a user cause and the
 * remote environment is notified. A server exit is only logged.
 */
package com.jetbrains.toolbox.gateway.wrapper

import com.jetbrains.toolbox.agentNetworkApi.internal.ServerDisconnectReason
import com.jetbrains.toolbox.fus.FusEnums

import org.tinylog.kotlin.Logger

internal class DisconnectReasonWatcher(
  private val result: ConnectionResult,
  private val wrapper: JavaPluginApiEnvironmentWrapper
) {
  suspend fun watch() {
    val serverDisconnectReason = (result as ConnectionResult.Success).rawInterfaces.rawRpcClient.serverDisconnectReason.await()
    when (serverDisconnectReason) {
      ServerDisconnectReason.OTHER_CLIENT_REQUEST -> {
        Logger.info("Disconnected because of the concurrent user request")
        wrapper.disconnect(true, FusEnums.RemoteDevDisconnectionCause.USER)
        wrapper.remoteEnvironment.onConcurrentUserRequestedDisconnect()
      }
      ServerDisconnectReason.SERVER_EXIT -> {
        Logger.info("Disconnected because of the server exit.")
      }
    }
  }
}
