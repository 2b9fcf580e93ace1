/*
 * Forwards local TCP connections to a remote address through the ssh process's proxy. The
 * constructor opens a server socket and starts an IO coroutine that accepts clients. Each client
 * gets a child coroutine, which opens a proxied socket and copies data both ways with two pump
 * calls. close stops accepting, and cancelling the accept job also cancels those child coroutines.
 */
package com.jetbrains.toolbox.gateway.ssh

import com.jetbrains.toolbox.api.remoteDev.connection.ForwardedConnection
import com.jetbrains.toolbox.api.remoteDev.connection.ForwardedConnectionHandle
import com.jetbrains.toolbox.openssh.SshProcess
import java.io.InputStream
import java.io.OutputStream
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import org.tinylog.kotlin.Logger

/**
 * Listens on a free port of [localAddress]; each accepted connection is joined to [remoteAddress]:[remotePort]
 * through the dynamic (SOCKS) proxy of [sshProcess].
 */
class SshForwardedConnectionHandle(
    private val localAddress: InetAddress,
    private val remoteAddress: InetAddress,
    private val remotePort: Int,
    private val sshProcess: SshProcess,
    coroutineScope: CoroutineScope
) : ForwardedConnectionHandle {
    /**
     * Port 0 lets the OS pick a free port, and the backlog is 50. The socket opens in the
     * constructor, so the port is known before getForwardedConnection is called.
     */
    private val serverSocket = ServerSocket(0, 50, localAddress)
    private val acceptJob = coroutineScope.launch(Dispatchers.IO) {
        serverSocket.use { server ->
            while (isActive && !server.isClosed) {
                // accept throws once close has closed the socket. That failure becomes null, and
                // the loop condition then sees the closed socket and ends.
                val client = runCatching { server.accept() }.getOrNull() ?: continue
                launch {
                    client.use {
                        try {
                            createSocketOverProxy(sshProcess, localAddress, remoteAddress, remotePort).use { remote ->
                                val back = launch { pump(remote.getInputStream(), client.getOutputStream(), client) }
                                // Client-to-remote runs here and remote-to-client runs in back.
                                // Each pump half-closes its target, so one direction can end while
                                // the other still flows.
                                pump(client.getInputStream(), remote.getOutputStream(), remote)
                                // Joining back keeps the remote socket open until both directions
                                // finish; without it, use would close the socket mid-transfer.
                                back.join()
                            }
                        } catch (e: Exception) {
                            Logger.warn(e, "Forwarding ${server.localPort} -> ${remoteAddress.hostAddress}:$remotePort failed")
                        }
                    }
                }
            }
        }
    }

    override suspend fun getForwardedConnection(): ForwardedConnection = ForwardedConnection(serverSocket.localPort, remotePort)

    /**
     * The socket is closed first because a blocked accept throws on close, while cancelling the
     * job alone does not interrupt it.
     */
    override fun close() {
        serverSocket.close()
        acceptJob.cancel()
    }
}

/**
 * Copies [input] to [output] until either side ends, then shuts down the output of [target].
 */
private fun pump(input: InputStream, output: OutputStream, target: Socket) {
    runCatching { input.copyTo(output) }
    // Only the output of target is shut down, so its peer sees end of stream while reads still
    // work.
    runCatching { target.shutdownOutput() }
}
