@file:JvmName("SshPortForwarderKt")

package com.jetbrains.toolbox.gateway.ssh

import com.jetbrains.toolbox.openssh.SshError
import com.jetbrains.toolbox.openssh.SshProcess
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Proxy
import java.net.Socket
import kotlin.math.pow
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.delay
import org.tinylog.kotlin.Logger

private const val ESTABLISH_CONNECTION_RETRY_INTERVAL_MS = 100L

/**
 * Creates a socket connection to a remote address through an SSH dynamic proxy.
 *
 * This suspend function establishes a connection to a remote server by first connecting
 * to a local SOCKS proxy (via SSH dynamic forwarding) and then tunneling through it.
 * It includes retry logic with exponential backoff.
 *
 * @param sshProcess The SSH process with an active dynamic forwarding port
 * @param localAddress The local address where the SOCKS proxy is accessible
 * @param remoteAddress The target remote address to connect to
 * @param remotePort The target remote port to connect to
 * @return A configured Socket instance for communication with the remote endpoint
 * @throws IllegalStateException if the SSH process doesn't have a dynamic forwarding port
 *         or if the connection fails after three attempts
 */
suspend fun createSocketOverProxy(
    sshProcess: SshProcess,
    localAddress: InetAddress,
    remoteAddress: InetAddress,
    remotePort: Int
): Socket {
    // Throws IllegalStateException before any connection attempt if the process has no SOCKS port
    // to tunnel through.
    val dynamicProxy = checkNotNull(sshProcess.dynamicForwardingPort) {
        "The SSH process doesn't allocate dynamic proxy port"
    }

    // Configure SOCKS proxy
    val proxy = Proxy(Proxy.Type.SOCKS, InetSocketAddress(localAddress, dynamicProxy))
    // Null means the process ended, forwarding was prohibited, or all three attempts failed.
    val socket = retryWithFastReturn(sshProcess, proxy, remoteAddress, remotePort, dynamicProxy)

    // The process_alive flag in the message tells a dead SSH process apart from a refused
    // connection.
    checkNotNull(socket) {
        "Failed to connect to ${remoteAddress.hostAddress}:$remotePort via " +
                "$dynamicProxy dynamic proxy. process_alive=${!sshProcess.isFinished}"
    }

    return socket
}

/**
 * Attempts to establish a connection with fast return on process termination or forwarding errors.
 * 
 * Unlike simple retry, this checks for:
 * - Process termination (returns null immediately)
 * - Forwarding errors like ForwardingProhibited (returns null immediately)
 * 
 * This prevents waiting for all retries when the process is already dead.
 */
private suspend fun retryWithFastReturn(
    sshProcess: SshProcess,
    proxy: Proxy,
    remoteAddress: InetAddress,
    remotePort: Int,
    dynamicProxy: Int,
): Socket? {
    // Waits of 2 s, 4 s and 8 s follow attempts one to three, so at most about 14 s is spent
    // waiting, plus the connect time.
    repeat(3) { attempt ->
        try {
            // Check for fast-return conditions before attempting connection
            if (sshProcess.isFinished) {
                // A finished process cannot forward anything, so there is no point waiting out the
                // remaining attempts.
                return null
            }

            var socket: Socket? = null
            val errors = sshProcess.errors.value
            // The whole error list is checked again on every attempt, so an error reported after a
            // failed attempt also ends the retries.
            if (errors.any { error -> error == SshError.ForwardingProhibited }) {
                return null
            }

            socket = try {
                Socket(proxy).apply {
                    // Read timeout for the returned socket: a read that gets no data for 30 s
                    // throws instead of blocking forever.
                    soTimeout = 30_000 // 30 seconds
                    connect(InetSocketAddress(remoteAddress, remotePort))
                }
            } catch (exception: Throwable) {
                Logger.info(
                    exception,
                    "Failed to connect to ${remoteAddress.hostAddress}:$remotePort via " +
                            "$dynamicProxy dynamic proxy. process_alive=${!sshProcess.isFinished}, attempt=${attempt+1}"
                )
                // A failed connect becomes null so the loop backs off and tries again instead of
                // throwing.
                null
            }

            if (socket != null) {
                return socket
            }
        } catch (_: Exception) {
            // Network error try again
        }
        // attempt 0 gives 2 s, attempt 1 gives 4 s, attempt 2 gives 8 s.
        val timeout = 2.seconds * 2.0.pow(attempt)
        delay(timeout)
    }

    return null
}
