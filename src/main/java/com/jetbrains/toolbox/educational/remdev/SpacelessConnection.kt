package com.jetbrains.toolbox.educational.remdev

import com.jetbrains.toolbox.jbclient.clientLink.JBClientConnectionHandle
import com.jetbrains.toolbox.jbclient.clientLink.JBClientConnectionHandleImpl
import com.jetbrains.toolbox.manager.tool.ToolManager
import com.jetbrains.toolbox.tools.model.ChannelState
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.StateFlow
import org.tinylog.kotlin.Logger

/**
 * The messages [SpacelessUrlHandler] shows while it connects the client to the remote host.
 */
internal object PushMessages {
  const val CONNECTING = "Connecting to the remote host\u2026"
  const val CONNECTION_FAILED = "Failed to connect to the remote host"
}

/**
 * No operation is running on the client's channel: it is installed and idle, or it has ended.
 */
internal fun ChannelState.isClientReady(): Boolean =
  this is ChannelState.Idle || this is ChannelState.Terminal

/**
 * Watches the client's channel for as long as the connection lasts and reports each failure.
 */
internal suspend fun ToolManager.monitorClient(
  channelState: StateFlow<ChannelState>,
  cb: String,
  handler: SpacelessUrlHandler,
) {
  channelState.collect { state ->
    if (state is ChannelState.Terminal) {
      Logger.error("JB Client $cb failed to start, aborting connection")
      handler.notifications.showErrorMessage(PushMessages.CONNECTION_FAILED)
    }
  }
}

/**
 * Starts the client on the bridge's local link and, once the link is over, stops watching the
 * client and closes the bridge.
 */
internal suspend fun runTunnel(
  handle: JBClientConnectionHandle,
  localPort: Int,
  bridge: WebsocketBridge,
  clientCrashMonitoringJob: Job,
) {
  try {
    (handle as? JBClientConnectionHandleImpl)?.launchVersionedProcess()
    Logger.info("JB client connected to the remote host via websocket to tcp bridge on port $localPort")
    handle.awaitClose()
    Logger.info("JB client disconnected")
  } finally {
    clientCrashMonitoringJob.cancel()
    bridge.terminate()
  }
}
