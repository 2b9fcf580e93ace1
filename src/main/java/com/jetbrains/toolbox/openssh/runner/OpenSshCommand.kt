/*
 * Describes the ssh invocations a runner can build: running a remote command, dumping the resolved
 * config, or forwarding a local port to a remote one.
 */
package com.jetbrains.toolbox.openssh.runner

import java.net.InetAddress

sealed interface OpenSshCommand {
    /**
     * Only Execute lets the caller choose whether stderr is redirected; the other kinds fix it to
     * false.
     */
    val redirectStderr: Boolean

    data class Execute(
        val command: List<String>,
        val allocatePty: Boolean,
        val withDynamicProxy: Boolean,
        override val redirectStderr: Boolean,
    ) : OpenSshCommand

    data object DumpConfig : OpenSshCommand {
        override val redirectStderr: Boolean = false
    }

    data class ForwardLocalPort(
        val localAddress: InetAddress,
        val localPort: Int,
        val remoteLocalAddress: InetAddress,
        val remotePort: Int
    ) : OpenSshCommand {
        override val redirectStderr: Boolean = false
    }
}
