/*
 * Attaches MCP servers to hosts and opens client connections for them. linkServers creates a
 * McpHostServerLink inside a change transaction for each pair of host and active user server, and
 * keeps that link in use while its coroutine runs. connectServers watches those links and resolves
 * each server's stdio or remote configuration from its template and auth settings. It then either
 * records a ConfigurationError on the link or stores a new McpClientConnection on it.
 * waitForConnectionAttempts lets a host suspend until every active server's link has finished.
 */
package com.jetbrains.toolbox.feature.mcp.host

import com.jetbrains.toolbox.feature.mcp.client.McpClientConnection
import com.jetbrains.toolbox.feature.mcp.client.McpServerConfig
import com.jetbrains.toolbox.feature.mcp.config.McpServerTemplate
import com.jetbrains.toolbox.feature.mcp.config.McpServerTemplateConfig
import com.jetbrains.toolbox.feature.mcp.config.RemoteServerAuthConfig
import com.jetbrains.toolbox.feature.mcp.config.UserMcpServer
import com.jetbrains.toolbox.feature.mcp.config.UserMcpServerConfig
import fleet.kernel.change
import fleet.kernel.useEntity
import fleet.kernel.waitFor
import fleet.kernel.rete.each
import fleet.kernel.rete.launchOnEach
import fleet.kernel.rete.map
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.launch

suspend fun linkServers() {
    each(McpHost).launchOnEach { host ->
        linkServers(host)
    }
    // Returning from launchOnEach is treated as impossible, so this throws if it ever does.
    error("unreachable")
}

private suspend fun linkServers(host: McpHost): Nothing {
    activeUserMcpServers().launchOnEach { userServer ->
        val link = change {
            McpHostServerLink.link(host, userServer)
        }
        // Holds the link entity in use until this coroutine is cancelled.
        useEntity(link) {
            awaitCancellation()
        }
    }
    error("unreachable")
}

fun CoroutineScope.connectServers(): Job {
    return launch {
        each(McpHostServerLink).map {
            Triple(it, it.userServer.findTemplate(), it.userServer.remoteServerAuthConfig)
        }.launchOnEach { (link, template, authConfig) ->
            connectServer(link, template, authConfig)
        }
        error("unreachable")
    }
}

private suspend fun connectServer(link: McpHostServerLink, template: McpServerTemplate?, authConfig: RemoteServerAuthConfig?) {
    val host = link.host
    val userServer = link.userServer
    // Each branch that needs a template or auth config marks the link with ConfigurationError and
    // returns early when that value is missing or of the wrong kind.
    val config = when (val serverConfig = userServer.serverConfig) {
        is UserMcpServerConfig.StdioTemplateConfig -> {
            val stdioConfig = template?.config as? McpServerTemplateConfig.Stdio ?: run {
                change { link.setError(McpHostServerLinkError.ConfigurationError) }
                return
            }
            val stdioServer = stdioConfig.config.substituteTemplate(serverConfig)

            // Stdio servers resolve against the host's project path, or against null when the host
            // has no project.
            stdioServer.resolve(host.projectId?.projectPath())
        }

        is UserMcpServerConfig.RemoteConfig -> {
            if (authConfig == null) {
                change { link.setError(McpHostServerLinkError.ConfigurationError) }
                return
            }
            remoteServerConfig(serverConfig, authConfig)
        }

        is UserMcpServerConfig.RemoteTemplateConfig -> {
            if (authConfig == null) {
                change { link.setError(McpHostServerLinkError.ConfigurationError) }
                return
            }
            val remoteServerConfig = template?.config as? McpServerTemplateConfig.Remote ?: run {
                change { link.setError(McpHostServerLinkError.ConfigurationError) }
                return
            }

            // The template's remote settings are filled in from the user's values before the auth
            // token is attached.
            val remoteConfig = remoteServerConfig.substituteTemplate(serverConfig)
            remoteServerConfig(remoteConfig, authConfig)
        }

        is UserMcpServerConfig.StdioConfig ->
            serverConfig.resolve(host.projectId?.projectPath())
    }

    // Tool names get the template id as their prefix, or else eight random characters from a to f
    // and 0 to 9. For example, a random prefix a3f09c1e becomes a3f09c1e_ once the underscore is
    // appended below.
    val prefix = template?.templateId ?: randomToolNamePrefix()
    val connection = change {
        val clientConnection = McpClientConnection.new(config, prefix = "${prefix}_")
        link.setConnection(clientConnection)
        clientConnection
    }

    // Keeps the connection entity in use until this coroutine is cancelled.
    useEntity(connection) {
        awaitCancellation()
    }
}

private fun randomToolNamePrefix() = buildString {
    for (i in 0 until 8) {
        append(chars.random())
    }
}

private suspend fun remoteServerConfig(
    config: UserMcpServerConfig.RemoteConfig,
    authConfig: RemoteServerAuthConfig,
): McpServerConfig.Remote {
    // The access token is read once, when this config is built, and is passed into the remote
    // server config.
    val accessToken = authConfig.accessToken()
    return McpServerConfig.Remote(config.url, config.transport, accessToken)
}

private val chars = (('a'..'f') + ('0'..'9')).toCharArray()

suspend fun McpHost.waitForConnectionAttempts() {
    // Inactive servers are skipped, and with no user servers at all the condition holds at once.
    waitFor { UserMcpServer.all().all { !it.isActive || isConnectionAttemptCompleted(it) } }
}

private fun McpHost.isConnectionAttemptCompleted(userServer: UserMcpServer): Boolean {
    val link = McpHostServerLink.linkFor(userServer, this) ?: return false
    if (!link.isCompleted) return false

    val conn = link.clientConnection
    // A completed link that has no client connection counts as finished.
    return conn == null || conn.isCompleted
}
