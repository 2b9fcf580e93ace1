/*
 * Connects the local app to a remote IDE host in a dev environment, either through a newer flow
 * that launches or focuses a thin client, or through an SSH-tunnelled client connection.
 * connectModern returns false when the host build or the internal setting rules out the newer
 * flow, which leaves the caller to use connect. connectModern uses clientConnectionTracker twice:
 * first to find a live connection, then to wait for a newly launched client to connect. connect
 * first asks handleManager for an existing handle that matches the join link fingerprint, and only
 * builds a ClientOverSshTunnelConnector when there is none.
 */
package com.jetbrains.toolbox.gateway.methods

import com.intellij.station.comms.common.services.RequestFocusMetaInfo
import com.jetbrains.toolbox.BuildNumber
import com.jetbrains.toolbox.api.remoteDev.connection.HostTunnelConnector
import com.jetbrains.toolbox.common.extensions.parseFragment
import com.jetbrains.toolbox.fus.Fus
import com.jetbrains.toolbox.fus.FusFieldDescriptions
import com.jetbrains.toolbox.gateway.DevEnvironmentId
import com.jetbrains.toolbox.gateway.EnvironmentVisibilityManager
import com.jetbrains.toolbox.gateway.ToolCounterpart
import com.jetbrains.toolbox.gateway.impl.ClientConnectionTracker
import com.jetbrains.toolbox.gateway.ssh.ClientOverSshTunnelConnector
import com.jetbrains.toolbox.jbclient.JBClientManager
import com.jetbrains.toolbox.jbclient.clientLink.JBClientConnectionHandle
import com.jetbrains.toolbox.jbclient.clientLink.JBClientConnectionHandleManager
import com.jetbrains.toolbox.manager.StatisticsManager
import com.jetbrains.toolbox.network.httpServer.BuiltInServer
import com.jetbrains.toolbox.settings.SettingsManager
import com.jetbrains.toolbox.station.comms.services.DiscoveryService
import com.jetbrains.toolbox.station.comms.services.StationServicesClientProvider
import com.jetbrains.toolbox.tools.model.ToolRemoteDevStatus
import java.net.URI
import kotlin.time.Duration.Companion.minutes
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.withTimeoutOrNull
import org.tinylog.kotlin.Logger

// As long as the client launch itself may take (JBClientManager.launch's timeout), installing it included
private val AWAIT_TIMEOUT = 5.minutes

class HostConnectionMethods(
    private val builtInServer: BuiltInServer,
    private val handleManager: JBClientConnectionHandleManager,
    private val clientManager: JBClientManager,
    private val visibilityManager: EnvironmentVisibilityManager,
    private val statisticsManager: StatisticsManager,
    private val clientConnectionTracker: ClientConnectionTracker,
    private val clientProvider: StationServicesClientProvider,
    private val discoveryService: DiscoveryService,
    private val settingsManager: SettingsManager,
    private val coroutineScope: CoroutineScope,
) {
    /**
     * Hosts whose build is below this one never go through the newer flow in connectModern; the
     * check uses BuildNumber's ordering.
     */
    private val minimumSupportedModernVersion = BuildNumber("251.21223")

    /**
     * Returns true whenever the newer flow took the request, whether it focused a client, skipped
     * a launch or launched one. On the launch path it suspends for up to AWAIT_TIMEOUT and still
     * returns true if the client never connects.
     */
    suspend fun connectModern(devEnvironmentId: DevEnvironmentId, remoteChannelId: String, initialHostStatus: ToolRemoteDevStatus.IntelliJ): Boolean {
        // Both conditions must hold, and the setting is read from its current value on each call.
        if (initialHostStatus.buildNumber >= minimumSupportedModernVersion && settingsManager.settings.value.internal.useModernClientConnectionFlow) {
            val existingConnection = clientConnectionTracker.tryFindConnection(devEnvironmentId, remoteChannelId)
            if (existingConnection != null) {
                // A tracked connection alone cannot be focused; the focus request is sent to the
                // discovery entry found for its HTTP context.
                val ideConnection = discoveryService.getIdeConnectionOrNull(existingConnection.httpContext)
                if (ideConnection == null) {
                    Logger.warn { "The client for $devEnvironmentId/$remoteChannelId is still considered connected, but didn't announce itself via discovery?! " +
                            "Won't run new one, won't activate existing one." }
                } else {
                    // The focus request goes only to clients that declare support for it, and its
                    // result is not checked.
                    if (ideConnection.supports(RequestFocusMetaInfo)) {
                        Logger.info { "Found existing connection for $devEnvironmentId/$remoteChannelId, focusing client" }
                        clientProvider.clientFor(ideConnection).request(RequestFocusMetaInfo, RequestFocusMetaInfo.FocusRequest(true))
                    } else {
                        Logger.warn { "Found existing connection for $devEnvironmentId/$remoteChannelId, but client doesn't support focus endpoint, doing nothing" }
                    }
                }
                // Returns true even when nothing was focused, so a caller never starts a second
                // client for a connection that is still tracked.
                return true
            } else {
                val joinLink = initialHostStatus.joinLink

                // The product code is the "p" parameter in the join link's URI fragment.
                val addedClientFlag = URI.create(joinLink).parseFragment()["p"]
                if (addedClientFlag == null) {
                    Logger.warn { "Join link for $devEnvironmentId/$remoteChannelId doesn't have a product code specified, this can impact client launch results" }
                }

                // The link keeps the environment coordinates and product code; for channel c1 and
                // product code IU it ends in /c1#p=IU.
                val clientLink = "stuw://${devEnvironmentId.providerId}/${devEnvironmentId.environmentId}/$remoteChannelId#p=${addedClientFlag}"

                // Any host build string containing SNAPSHOT gets no automatic launch; the link is
                // only logged for a manual start, and the method returns without waiting.
                if (initialHostStatus.buildNumber.value.contains("SNAPSHOT")) {
                    Logger.info { "Not launching SNAPSHOT client for $devEnvironmentId/$remoteChannelId. Launch manually with thinClient $clientLink" }
                    return true
                } else {
                    Logger.info { "Starting new client for $devEnvironmentId/$remoteChannelId with link $clientLink" }
                    // The client is chosen to match the host's build number.
                    clientManager.launch(ToolCounterpart.IntelliJToolCounterpart.create(initialHostStatus.buildNumber), URI.create(clientLink))
                }
            }
        } else {
            return false
        }

        // wait for the freshly launched client to connect
        withTimeoutOrNull(AWAIT_TIMEOUT) { clientConnectionTracker.awaitConnection(devEnvironmentId, remoteChannelId) }
            ?: Logger.warn("Client for IDE: $remoteChannelId in environment: $devEnvironmentId didn't connect in ${AWAIT_TIMEOUT.inWholeSeconds} seconds")

        return true
    }

    /**
     * Returns a connection handle for the host. It reuses and focuses an existing handle whose
     * fingerprint matches the join link's "fp" fragment parameter, and otherwise opens a new
     * connection over an SSH tunnel.
     */
    suspend fun connect(
        devEnvironmentId: DevEnvironmentId,
        devEnvironmentNames: StateFlow<String>,
        tunnelConnectors: StateFlow<HostTunnelConnector?>,
        initialHostStatus: ToolRemoteDevStatus.IntelliJ,
        hostStatusFlow: Flow<List<ToolRemoteDevStatus.IntelliJ>>
    ): JBClientConnectionHandle {
        val joinLink = initialHostStatus.joinLink
        // The fingerprint is null when the fragment has no "fp" parameter, and it is passed on
        // unchanged.
        val fingerprint = URI.create(joinLink).parseFragment()["fp"]
        val existingConnection = handleManager.findConnectionByFingerprint(fingerprint)
        if (existingConnection != null) {
            // The reuse is recorded as a statistics counter event before the existing client is
            // focused.
            statisticsManager.logger.logVararg(Fus.Counters.RemoteDev.existingClientActivation) {
                pluginId = devEnvironmentId.providerId.value
                environmentId = devEnvironmentId.environmentId
                product = initialHostStatus.toolId
                build = initialHostStatus.buildNumber
            }
            existingConnection.focusClient()
            return existingConnection
        }

        // A new connector is built on each call, and its connect() suspends until it produces the
        // handle.
        return ClientOverSshTunnelConnector(
            builtInServer, devEnvironmentId, devEnvironmentNames, initialHostStatus,
            hostStatusFlow, tunnelConnectors, handleManager,
            visibilityManager, statisticsManager, coroutineScope
        ).connect()
    }

}
