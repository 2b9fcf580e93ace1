/*
 * Turns the remote IDE's join link into a link that points at a local tunnel and sends it to the
 * client. For an IntelliJ status, it resolves the link's host, opens a port forward to loopback
 * when needed, rewrites the link to the local port and sends it only if it differs from the last
 * one. The forwarded connection and the last sent link live in Ref holders owned by the caller, so
 * each new updater built for a refresh keeps what earlier ones did. Any other status is reported
 * as a non-fatal problem and no link is sent.
 */
package com.jetbrains.toolbox.gateway.impl

import com.intellij.station.comms.common.services.remoteDev.ToolboxToClientMessage
import com.jetbrains.toolbox.api.remoteDev.connection.ForwardedConnection
import com.jetbrains.toolbox.api.remoteDev.connection.HostTunnelConnector
import com.jetbrains.toolbox.gateway.DevEnvironment
import com.jetbrains.toolbox.gateway.RawInterfaces
import com.jetbrains.toolbox.gateway.ssh.addPluginIdentity
import com.jetbrains.toolbox.gateway.ssh.addRemoteIdentity
import com.jetbrains.toolbox.tools.model.ToolRemoteDevStatus

import java.net.InetAddress
import java.net.URI

import kotlin.jvm.internal.Ref

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class ForwardedConnectionUpdater(
    private val status: ToolRemoteDevStatus,
    private val state: ClientConnectionHandlerState,
    private val forwardedConnection: Ref.ObjectRef<ForwardedConnection?>,
    private val interfaces: RawInterfaces,
    private val env: DevEnvironment,
    private val lastSentLink: Ref.ObjectRef<String?>
) {
    suspend fun update() {
        when (status) {
            is ToolRemoteDevStatus.IntelliJ -> {
                state.sendNoProblem()

                // URI.port is -1 when the join link names no port.
                val originalUri = URI(status.joinLink)
                val port = originalUri.port
                val host = originalUri.host

                // Name resolution may block, so it runs on the IO dispatcher
                val address = withContext(Dispatchers.IO) { InetAddress.getByName(host) }
                val loopbackAddress = InetAddress.getLoopbackAddress()

                // Re-create the tunnel only when there is none yet or the remote port has changed
                if (state.forwardedConnectionHandle == null || forwardedConnection.element?.remotePort != port) {
                    state.forwardedConnectionHandle?.close()

                    val handle = interfaces.tunnelConnector
                        .forwardIdePort(HostTunnelConnector.Protocol.TCP, address, port, loopbackAddress)
                    // Stored so the next refresh can compare its remotePort with the port in the
                    // new join link.
                    forwardedConnection.element = handle.getForwardedConnection()
                    state.forwardedConnectionHandle = handle
                }

                // The link sent to the client points to the locally forwarded port on the loopback address
                val newLink = URI(
                    "tcp",
                    null,
                    loopbackAddress.hostAddress,
                    forwardedConnection.element!!.port,
                    originalUri.path,
                    originalUri.query,
                    originalUri.fragment,
                )
                    .addRemoteIdentity(env.name.value)
                    .addPluginIdentity(env.pluginId)
                    .toString()
                // An unchanged link is not sent again, so repeated refreshes do not send duplicate
                // messages to the client.
                if (newLink == lastSentLink.element) return  // link unchanged

                state.client.send(ToolboxToClientMessage.NewLink(newLink))
                lastSentLink.element = newLink
            }

            else -> {
                // No tunnel is opened and no link is sent for this status.
                state.issueTracker.reportNonFatalProblem("The IDE is not compatible with this client")
                return
            }
        }
    }
}
