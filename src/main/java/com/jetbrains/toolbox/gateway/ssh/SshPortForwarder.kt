package com.jetbrains.toolbox.gateway.ssh

import com.jetbrains.toolbox.openssh.SshProcess
import java.net.InetAddress
import kotlinx.coroutines.CoroutineScope

/**
 * Utility object for creating SSH port forwarding connections.
 *
 * Provides methods to create various types of SSH forwarding:
 * - Direct port forwarding (local to remote port)
 * - Agent connection forwarding
 */
object SshPortForwarder {

    /**
     * Port forwarding via SSH.
     *
     * IMPORTANT: Remember to close the port forwarding with [SshForwardedConnectionHandle.close] when it's no longer needed.
     *
     * @param localAddress Local accept address that will act as SSH server and accept connections on behalf of sshProcess.
     * @param remoteAddress Remote address this port forwarding will connect to (127.0.0.1 is equivalent to remote end of sshProcess).
     * @param remotePort Remote port this port forwarding will connect to
     * @param sshProcess Constantly kept open SSH process
     * @return Port forwarding handle
     */
    fun forwardPort(
        localAddress: InetAddress,
        remoteAddress: InetAddress,
        remotePort: Int,
        sshProcess: SshProcess,
        coroutineScope: CoroutineScope
    ): SshForwardedConnectionHandle {
        // Construction is left entirely to the handle; nothing is checked here, so the addresses
        // and port reach it exactly as given.
        return SshForwardedConnectionHandle(
            localAddress = localAddress,
            remoteAddress = remoteAddress,
            remotePort = remotePort,
            sshProcess = sshProcess,
            coroutineScope = coroutineScope
        )
    }

    /**
     * Creates SSH port forwarding for IDE agent connection.
     *
     * IMPORTANT: Remember to close the port forwarding with [SshAgentConnectionHandle.close] when it's not needed anymore.
     *
     * @param localAddress Local accept address that will act as SSH server and accept connections on behalf of sshProcess.
     * @param remoteAddress Remote address this port forwarding will connect to (127.0.0.1 is equivalent to remote end of sshProcess).
     * @param remotePort Remote port this port forwarding will connect to
     * @param authToken Authentication token for agent handshake
     * @param sshProcess Constantly kept open SSH process
     * @return Port forwarding handle
     */
    fun forwardAgentConnection(
        localAddress: InetAddress,
        remoteAddress: InetAddress,
        remotePort: Int,
        authToken: String?,
        sshProcess: SshProcess,
        coroutineScope: CoroutineScope
    ): SshAgentConnectionHandle {
        // Arguments are passed by position, so their order must match the SshAgentConnectionHandle
        // constructor. A null authToken is passed through unchanged.
        return SshAgentConnectionHandle(
            localAddress,
            remoteAddress,
            remotePort,
            authToken,
            sshProcess,
            coroutineScope
        )
    }

}
