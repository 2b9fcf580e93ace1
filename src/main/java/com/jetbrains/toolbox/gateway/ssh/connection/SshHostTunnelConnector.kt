/*
 * Adapts the platform's tunnel request to SshPortForwarder, fixing the ssh process and coroutine
 * scope so every forwarded port shares them.
 */
package com.jetbrains.toolbox.gateway.ssh.connection

import com.jetbrains.toolbox.api.remoteDev.connection.ForwardedConnectionHandle
import com.jetbrains.toolbox.api.remoteDev.connection.HostTunnelConnector
import com.jetbrains.toolbox.gateway.ssh.SshPortForwarder
import com.jetbrains.toolbox.openssh.SshProcess
import java.net.InetAddress
import kotlinx.coroutines.CoroutineScope

/**
 * Forwards the host's ports over the agent's ssh process.
 */
class SshHostTunnelConnector(private val sshProcess: SshProcess, private val coroutineScope: CoroutineScope) : HostTunnelConnector {
    /**
     * The protocol argument does not change anything here; every request goes through forwardPort
     * with the same arguments.
     */
    override fun forwardIdePort(
        protocol: HostTunnelConnector.Protocol,
        remoteAddress: InetAddress,
        remotePort: Int,
        localAddress: InetAddress,
    ): ForwardedConnectionHandle = SshPortForwarder.forwardPort(localAddress, remoteAddress, remotePort, sshProcess, coroutineScope)
}
