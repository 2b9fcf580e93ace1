/*
 * Handles links whose host is "spaceless" by making sure a JetBrains account is logged in,
 * installing the JB Client build named in the query, and connecting that client through a local
 * bridge. The query supplies the relay, the host and the client parameters. The channel state for
 * the "cb" build is watched by a launched job and awaited until ready before the bridge starts.
 * The bridge's local port is packed into a tcp link used as both connection URIs, and the tunnel
 * then runs in the shared coroutine scope.
 */
package com.jetbrains.toolbox.educational.remdev

import com.jetbrains.toolbox.Notifications
import com.jetbrains.toolbox.WindowManager
import com.jetbrains.toolbox.accounts.AuthEvent
import com.jetbrains.toolbox.accounts.JetBrainsAccountProvider
import com.jetbrains.toolbox.common.extensions.parseQuery
import com.jetbrains.toolbox.gateway.ToolCounterpart
import com.jetbrains.toolbox.gateway.ToolCounterpartManager
import com.jetbrains.toolbox.integration.UrlHandler
import com.jetbrains.toolbox.jbclient.clientLink.JBClientConnectionHandleManager
import com.jetbrains.toolbox.jbclient.clientLink.JBClientCreationInfo
import com.jetbrains.toolbox.manager.tool.ToolManager
import com.jetbrains.toolbox.platform.build.number.BuildNumber
import com.jetbrains.toolbox.protocolhandler.ProtocolHandler
import com.jetbrains.toolbox.tools.model.ChannelId
import java.net.URI
import kotlin.uuid.Uuid
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.flow.filterIsInstance
import kotlinx.coroutines.flow.first
import org.tinylog.kotlin.Logger

class SpacelessUrlHandler(
  private val handleManager: JBClientConnectionHandleManager,
  private val windowManager: WindowManager,
  private val accountProvider: JetBrainsAccountProvider,
  private val urlHandler: UrlHandler,
  private val coroutineScope: CoroutineScope,
  private val toolManager: ToolManager,
  private val toolCounterpartManager: ToolCounterpartManager,
  internal val notifications: Notifications
) : ProtocolHandler {
  override val impliesUiMode: Boolean = true
  override suspend fun canHandle(uri: URI): Boolean {
    return uri.host == "spaceless"
  }

  override suspend fun handle(uri: URI) {
    Logger.info("Handling the link '${uri}'")

    // With no active account, login is opened in the browser and the handler waits up to 300000 ms
    // (300 s) for the first LoggedIn event; on timeout it returns without connecting.
    if (accountProvider.activeAccount.value == null) {
      Logger.info("Authorizing the user before connecting to a remote host...")
      val redirectUrl = accountProvider.initiateLogin(false)
      urlHandler.openUrl(redirectUrl)
      try {
        withTimeout(300000L) {
          accountProvider.authEvent.filterIsInstance<AuthEvent.LoggedIn>().first()
        }
      } catch (e: TimeoutCancellationException) {
        Logger.info("Logging in timeout (300s), aborting connection to a remote host")
        return
      }
    }
    windowManager.showWindow()

    val properties = uri.parseQuery()

    // Each required parameter uses !!, so a link missing any of host, jt, p, fp, cb, jb or relay
    // throws a NullPointerException before anything is installed.
    val atgNodeUrl = properties["host"]!!
    val jt = properties["jt"]!!
    val p = properties["p"]!!
    val fp = properties["fp"]!!
    val cb = properties["cb"]!!
    val jb = properties["jb"]!!

    val signalingUrl = "wss://${properties["relay"]!!}"

    val buildNumber = BuildNumber(cb)
    val counterpart = ToolCounterpart.JBClient(buildNumber)


    val counterpartInstallationInfo = toolCounterpartManager.install(counterpart)
    // The channel id comes from the second element of the install result; a null result or id
    // leaves channelState null, which ends in a failure notice.
    val channelId = counterpartInstallationInfo?.second?.value
    val channelState = if (channelId != null) {
      toolManager.channelState[ChannelId(channelId)]
    } else null

    val clientCrashMonitoringJob: Job
    if (channelState == null) {
      Logger.warn("No JB Client ${cb} found, aborting the connection")
      notifications.showErrorMessage(PushMessages.CONNECTION_FAILED)
      return
    } else {
      // The monitoring job is launched before the readiness wait, so it is already running while
      // the handler is suspended there; it is cancelled below if handle creation fails.
      clientCrashMonitoringJob = coroutineScope.launch {
        toolManager.monitorClient(channelState, cb, this@SpacelessUrlHandler)
      }
      // Wait until the client channel reports readiness before bridging
      channelState.first { it.isClientReady() }
    }


    val bridge = WebsocketBridge()
    val localPort = bridge.startBridge(signalingUrl, atgNodeUrl)

    val localTcpLink = generateTcpConnectionLink(localPort, jt, p, fp, cb, jb)
    Logger.debug("Local TCP link: $localTcpLink")

    val creationInfo = JBClientCreationInfo(
      uid = Uuid.random().toString(),
      localAgentConnectionUri = URI(localTcpLink),
      backendConnectionUri = URI(localTcpLink),
      version = counterpart
    )
    // Only a failure while creating the handle is caught here: the bridge and monitor job are
    // stopped, the user is notified and the error is rethrown. Errors inside the launched
    // runTunnel are not caught.
    try {
      val connectionJbClientHandle = handleManager.createConnectionHandle(creationInfo)
      notifications.showInfoMessage(PushMessages.CONNECTING)
      coroutineScope.launch {
        runTunnel(connectionJbClientHandle, localPort, bridge, clientCrashMonitoringJob)
      }
    } catch (t: Throwable) {
      t.printStackTrace()
      Logger.error(t, "Unable to run the client")
      bridge.terminate()
      clientCrashMonitoringJob.cancel()
      notifications.showErrorMessage(PushMessages.CONNECTION_FAILED)
      throw t
    }

  }

  private fun generateTcpConnectionLink(
    localPort: Int,
    jt: String,
    p: String,
    fp: String,
    cb: String,
    jb: String
  ): String = "tcp://127.0.0.1:${localPort}" +
      "#jt=$jt&p=$p&fp=$fp&cb=$cb&jb=$jb&newUi=true"
}
