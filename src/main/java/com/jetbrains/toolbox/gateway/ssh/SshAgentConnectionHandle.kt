/*
 * Gives the plugin API an agent connection through an SSH port forward. Each getAgentConnection
 * opens a new socket to the forwarded local port, sends the token and hands out its streams. The
 * socket field keeps only the latest one, and close shuts that socket and then the forward.
 */
package com.jetbrains.toolbox.gateway.ssh

import com.jetbrains.toolbox.api.remoteDev.connection.AgentConnection
import com.jetbrains.toolbox.api.remoteDev.connection.AgentConnectionHandle
import com.jetbrains.toolbox.openssh.SshProcess
import java.net.InetAddress
import java.net.Socket
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Forwards the agent's [remotePort] to a local port over [sshProcess]; each connection sends [authToken] first.
 */
class SshAgentConnectionHandle(
    private val localAddress: InetAddress,
    remoteAddress: InetAddress,
    remotePort: Int,
    private val authToken: String?,
    sshProcess: SshProcess,
    coroutineScope: CoroutineScope
) : AgentConnectionHandle {
    private val forwarded = SshForwardedConnectionHandle(localAddress, remoteAddress, remotePort, sshProcess, coroutineScope)
    private var socket: Socket? = null

    override suspend fun getAgentConnection(): AgentConnection = withContext(Dispatchers.IO) {
        // The local port is the one the forward reports, so the forward must be up before a socket
        // can connect.
        val connected = Socket(localAddress, forwarded.getForwardedConnection().localPort)
        socket = connected
        // The token goes out as UTF-8 bytes, with no length or terminator, before any agent
        // traffic; a null token sends nothing.
        authToken?.let { connected.getOutputStream().write(it.toByteArray()) }
        AgentConnection(connected.getInputStream(), connected.getOutputStream())
    }

    override suspend fun close() {
        // The blocking socket close runs on the IO dispatcher, before the forward is closed.
        withContext(Dispatchers.IO) { socket?.close() }
        forwarded.close()
    }
}
