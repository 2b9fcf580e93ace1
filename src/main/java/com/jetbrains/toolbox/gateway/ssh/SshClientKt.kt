@file:JvmName("SshClientKt")

package com.jetbrains.toolbox.gateway.ssh

import com.jetbrains.toolbox.openssh.SshConnection
import com.jetbrains.toolbox.api.remoteDev.ssh.SshConnectionInfo
import com.jetbrains.toolbox.gateway.DevEnvironmentId
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.coroutineScope

/**
 * Connects to the remote environment with given [sshConnectionInfo] and calls suspending[block] on it.
 * This function can be used for short-lived operations on the remote environment.
 *
 * All children of the connection's scope are cancelled once the block finishes.
 */
suspend fun <T> SshClient.withConnection(
    devEnvironmentId: DevEnvironmentId,
    sshConnectionInfo: SshConnectionInfo,
    block: suspend (SshConnection) -> T
) = coroutineScope {
    // The connection gets this scope, so work it launches is bounded by this call.
    val connection = connect(devEnvironmentId, sshConnectionInfo, this)
    try {
        block(connection)
    } finally {
        // coroutineScope waits for its children, so without this, connection coroutines would keep
        // the call from returning, even after a failure.
        coroutineContext.cancelChildren()
    }
}
