/*
 * Bundles both daemon SSH APIs with the client's live connection state, so one await call hands
 * callers all three.
 */
package com.jetbrains.toolbox.gateway.ssh.daemon

import com.jetbrains.app.daemon.client.DaemonConnectionState
import com.jetbrains.app.daemon.endpoints.ssh.client.DaemonSshApi
import com.jetbrains.app.daemon.endpoints.ssh.client.ws.DaemonSshWsApi
import kotlinx.coroutines.flow.StateFlow

data class DaemonSshApis(
    val sshApi: DaemonSshApi,
    val sshWsApi: DaemonSshWsApi,
    val connectionState: StateFlow<DaemonConnectionState>,
)
