/*
 * Holds what a caller needs to reach a deployed agent: the endpoints, the token, the proxy and the
 * SSH process that close() shuts with false.
 */
package com.jetbrains.toolbox.gateway.deploy

import com.jetbrains.app.daemon.agent.client.AgentEndpoint
import com.jetbrains.app.ssh.SshProcess
import java.net.Proxy

data class ToolboxSshAgentConnection(
    val rest: AgentEndpoint,
    val rpc: AgentEndpoint?,
    val authToken: String?,
    val proxy: Proxy?,
    val sshProcess: SshProcess,
) {
    suspend fun close() {
        sshProcess.close(false)
    }
}
