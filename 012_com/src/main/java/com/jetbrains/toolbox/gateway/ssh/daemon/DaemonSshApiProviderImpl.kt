/*
 * Waits for a single daemon client holder to appear, then builds the SSH and SSH WebSocket APIs
 * from its client. It returns them together with that client's connection state.
 */
package com.jetbrains.toolbox.gateway.ssh.daemon

import com.jetbrains.app.daemon.endpoints.ssh.client.daemonSshApi
import com.jetbrains.app.daemon.endpoints.ssh.client.ws.daemonSshWsApi
import com.jetbrains.toolbox.platform.daemon.DaemonClientHolder
import fleet.kernel.waitForNotNullWithTimeoutOrNull
import kotlin.time.Duration

class DaemonSshApiProviderImpl : DaemonSshApiProvider {
    override suspend fun await(timeout: Duration): DaemonSshApis? {
        // If no holder turns up before the timeout, the method returns null and builds no API.
        val daemonClient = waitForNotNullWithTimeoutOrNull(timeout) {
            DaemonClientHolder.singleOrNull()
        }?.daemonClient ?: return null

        return DaemonSshApis(
            sshApi = daemonClient.daemonSshApi(),
            sshWsApi = daemonClient.daemonSshWsApi(),
            connectionState = daemonClient.connectionState,
        )
    }
}
