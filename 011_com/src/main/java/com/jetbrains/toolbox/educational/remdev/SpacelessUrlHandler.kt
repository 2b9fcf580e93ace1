/*
 * Handles links whose host is "spaceless" by making sure a JetBrains account is logged in,
 * installing the JB client build named in the link, and bridging a websocket relay to a local TCP
 * port that the client connects through. handle logs in if needed, installs the client, waits for
 * it to be idle, starts the bridge and builds a local tcp link. The connection runs in a coroutine
 * on the injected scope, so handle returns before it finishes. That coroutine and a separate
 * monitoring job share the bridge, and both are torn down on disconnect or failure.
 */
package com.jetbrains.toolbox.educational.remdev

import com.jetbrains.toolbox.BuildNumber
import com.jetbrains.toolbox.Notifications
import com.jetbrains.toolbox.UIWindowManager
import com.jetbrains.toolbox.accounts.AuthEvent
import com.jetbrains.toolbox.accounts.JetBrainsAccountProvider
import com.jetbrains.toolbox.common.extensions.parseQuery
import com.jetbrains.toolbox.gateway.ToolCounterpart
import com.jetbrains.toolbox.gateway.ToolCounterpartManager
import com.jetbrains.toolbox.integration.OSIntegrationManager
import com.jetbrains.toolbox.jbclient.clientLink.JBClientConnectionHandleManager
import com.jetbrains.toolbox.jbclient.clientLink.JBClientCreationInfo
import com.jetbrains.toolbox.manager.tool.ToolManager
import com.jetbrains.toolbox.protocolhandler.ProtocolHandler
import com.jetbrains.toolbox.tools.model.ChannelId
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.flow.filterIsInstance
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeout
import org.tinylog.kotlin.Logger
import java.net.URI
import java.util.UUID

class SpacelessUrlHandler(
    private val handleManager: JBClientConnectionHandleManager,
    private val uiWindowManager: UIWindowManager,
    private val accountProvider: JetBrainsAccountProvider,
    private val osIntegrationManager: OSIntegrationManager,
    private val coroutineScope: CoroutineScope,
    private val toolManager: ToolManager,
    private val toolCounterpartManager: ToolCounterpartManager,
    private val notifications: Notifications

) : ProtocolHandler {
    override fun canHandle(uri: URI): Boolean {
        // Only the host is checked here; the query keys that handle needs are not checked.
        return uri.host == "spaceless"
    }

    override suspend fun handle(uri: URI) {
        Logger.info("Handling the link '$uri'")

        if (accountProvider.activeAccount.value == null) {
            Logger.info("Authorizing the user before connecting to a remote host...")
            val redirectUrl = accountProvider.initiateLogin(false)
            osIntegrationManager.openUrl(redirectUrl)

            try {
                // 5 * 60 * 1000 is 300000 ms, the 300 s in the log. On timeout, handle returns
                // without showing the window or any notification.
                withTimeout(5 * 60 * 1000) {
                    // The first LoggedIn event ends the wait; other auth events are skipped.
                    accountProvider.authEvent.filterIsInstance<AuthEvent.LoggedIn>().first()
                }
            } catch (e: TimeoutCancellationException) {
                Logger.info("Logging in timeout (300s), aborting connection to a remote host")
                return
            }
        }

        uiWindowManager.showWindow()

        val protocolParts =  uri.parseQuery()
        // Each required key that is missing makes !! throw, and no catch in handle covers these
        // lines.
        val host = protocolParts["host"]!!
        val jt = protocolParts["jt"]!!
        val p = protocolParts["p"]!!
        val fp = protocolParts["fp"]!!
        val cb = protocolParts["cb"]!!
        val jb = protocolParts["jb"]!!
        val relayHost = "wss://" + protocolParts["relay"]!!

        val jbClientVersion = BuildNumber(cb)

        val toolCounterpart = ToolCounterpart.JBClient(jbClientVersion, null)

        // Null when install returns null; otherwise the tool id is taken from the second element
        // of the result.
        val jbClientToolId = toolCounterpartManager.install(toolCounterpart)?.second?.value

        // Null either when there is no tool id or when channelState has no entry for that id; both
        // cases lead to the abort below.
        val jbClientState = jbClientToolId?.let { toolManager.channelState[ChannelId(it)] }

        if (jbClientState == null) {
            Logger.warn("No JB Client $cb found, aborting the connection")
            notifications.showErrorMessage(PushMessages.CONNECTION_FAILED)
            return
        }

        // This job only reports client errors and never stops the connection. It runs until the
        // connection coroutine or the outer catch cancels it.
        val jbClientMonitoringTask = coroutineScope.launch {
            jbClientState.collect { localToolChannelState ->
                if (localToolChannelState.error != null) {
                    Logger.error("JB Client $cb failed to start, aborting connection")
                    notifications.showErrorMessage(PushMessages.CONNECTION_FAILED)
                }
            }
        }

        // Wait until no operation is running on the JB client
        jbClientState.first {
            // Suspends until an emitted state has no running operation.
            it.operation == null
        }

        // Bridge the websocket relay to a local TCP port the JB client can connect to
        val webSocketToTcpBridge = WebsocketBridge()
        // The returned port is the only link between the bridge and the client link built next.
        val localBridgePort = webSocketToTcpBridge.startBridge(relayHost, host)

        val jbClientConnectionString = generateTcpConnectionLink(localBridgePort, jt, p, fp, cb, jb)

        Logger.debug("Local TCP link: $jbClientConnectionString")
        // The link and desktopPath use the same URI, and each call gets a fresh random id.
        val jbClientCreationInfo = JBClientCreationInfo(
            id = UUID.randomUUID().toString(),
            link = URI(jbClientConnectionString),
            desktopPath = URI(jbClientConnectionString),
            client = toolCounterpart
        )

        try {
            val tcpHandle = handleManager.createConnectionHandle(jbClientCreationInfo)
            notifications.showInfoMessage(PushMessages.CONNECTING)

            // The connection runs in its own coroutine, so handle returns right after the
            // CONNECTING notice.
            coroutineScope.launch {
                try {
                    tcpHandle.connect()
                } catch (t: Throwable) {
                    Logger.error("Unable to connect the client", t)
                    webSocketToTcpBridge.terminate()
                    jbClientMonitoringTask.cancel()
                    // Cancellation is rethrown after cleanup, so a cancelled connect shows no
                    // error notice.
                    if (t is CancellationException) throw t
                    notifications.showErrorMessage(PushMessages.CONNECTION_FAILED)
                    return@launch
                }
                Logger.info("JB client connected to the remote host via websocket to tcp bridge on port $localBridgePort")

                // Suspends until the first disconnect event, then releases the monitor and the
                // bridge.
                tcpHandle.disconnectedEvents.first()

                Logger.info("JB client disconnected")

                jbClientMonitoringTask.cancel()

                webSocketToTcpBridge.terminate()
            }
        } catch (t: Throwable) {
            // This catch covers only handle creation and the launch; failures inside the launched
            // coroutine are handled there.
            t.printStackTrace()
            Logger.error("Unable to run the client", t)

            webSocketToTcpBridge.terminate()

            jbClientMonitoringTask.cancel()

            notifications.showErrorMessage(PushMessages.CONNECTION_FAILED)
        }
    }

    private fun generateTcpConnectionLink(localBridgePort: Int, jt: String, p: String, fp: String, cb: String, jb: String): String {
        return "tcp://127.0.0.1:$localBridgePort#jt=$jt&p=$p&fp=$fp&cb=$cb&jb=$jb&newUi=true"
    }
}
