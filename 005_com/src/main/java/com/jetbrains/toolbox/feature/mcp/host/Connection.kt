/*
 * Binds MCP hosts to active user servers and turns each resulting link into a live client
 * connection. For every host, linkServers starts a coroutine that creates a McpHostServerLink for
 * each active user server inside a change. It then holds that link with useEntity. Separately,
 * connectServers reacts to each link and looks up the user server's template data. From that it
 * builds a client config and creates a McpClientConnection attached to the link. Setup failures
 * are recorded on the link as McpHostServerLinkError values.
 */
package com.jetbrains.toolbox.feature.mcp.host

import com.jetbrains.toolbox.feature.mcp.client.McpClientConnection
import com.jetbrains.toolbox.feature.mcp.client.McpServerConfig
import com.jetbrains.toolbox.feature.mcp.config.McpServerTemplateData
import com.jetbrains.toolbox.feature.mcp.config.UserMcpServerConfig
import com.jetbrains.toolbox.platform.keychain.KeychainSecret

import fleet.kernel.change
import fleet.kernel.useEntity
import fleet.kernel.waitForNotNull
import fleet.kernel.rete.each
import fleet.kernel.rete.launchOnEach
import fleet.kernel.rete.map

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch

import org.tinylog.kotlin.Logger

suspend fun linkServers(): Nothing {
    McpHost.each().launchOnEach { host -> linkServers(host) }
    // The Nothing return type forbids a normal return, so an unexpected return from launchOnEach
    // fails loudly here.
    error("unreachable")
}

private suspend fun linkServers(host: McpHost): Nothing {
    activeUserMcpServers().launchOnEach { userMcpServer ->
        val connection = change {
            McpHostServerLink.link(host, userMcpServer)
        }
        // Keeps the link alive while the user server stays active
        useEntity(connection) {
            awaitCancellation()
        }
    }
    error("unreachable")
}


fun CoroutineScope.connectServers(): Job = launch {
    McpHostServerLink.each()
        .map { it to it.userServer.findTemplateData() }
        .launchOnEach { (link, templateData) ->
            try {
                connectServer(link, templateData)
            } catch (e: Throwable) {
                // Rethrows when this coroutine is cancelled, so cancellation is neither logged nor
                // recorded as ConfigurationError; other throwables are.
                currentCoroutineContext().ensureActive()
                Logger.error(e)
                change {
                    link.setError(McpHostServerLinkError.ConfigurationError)
                }
            }
        }
    error("unreachable")
}


internal suspend fun connectServer(link: McpHostServerLink, templateData: McpServerTemplateData?) {
    val host = link.host
    val userServer = link.userServer
    val serverId = userServer.serverId

    // A null template means no template matches the user server, so no client is created.
    if (templateData == null) {
        change {
            link.setError(McpHostServerLinkError.TemplateNotFound)
        }
        return
    }

    val userServerConfig = userServer.serverConfig

    val clientServerConfig = when (templateData) {
        is McpServerTemplateData.Stdio -> {
            // The config kind must match the template kind, Stdio with Stdio and Remote with
            // Remote; a mismatch stops with WrongTemplateType.
            if (userServerConfig !is UserMcpServerConfig.Stdio) {
                change {
                    link.setError(McpHostServerLinkError.WrongTemplateType)
                }
                return
            }
            substitute(
                templateData.config,
                userServerConfig,
                host.projectId?.let { projectPath(it) }
            )
        }

        is McpServerTemplateData.Remote -> {
            if (userServerConfig !is UserMcpServerConfig.Remote) {
                change {
                    link.setError(McpHostServerLinkError.WrongTemplateType)
                }
                return
            }
            val authTokenId = userServerConfig.authTokenId
            // No token id gives a Remote config with a null authToken; an id with no keychain
            // entry ends with KeychainSecretNotFound.
            val authToken = if (authTokenId == null) null else {
                val keychainSecret = KeychainSecret.keychainSecret(authTokenId)
                if (keychainSecret == null) {
                    change {
                        link.setError(McpHostServerLinkError.KeychainSecretNotFound)
                    }
                    return
                }
                // Suspends until the secret's value is non-null.
                waitForNotNull { keychainSecret.value }
            }
            McpServerConfig.Remote(
                url = templateData.url,
                authToken = authToken
            )
        }
    }

    val client = change {
        // Creating the client and storing it on the link share one change; the client id is
        // serverId plus "_", e.g. "abc" gives "abc_".
        McpClientConnection.new(clientServerConfig, serverId + "_").also {
            link.setConnection(it)
        }
    }

    // Keeps the client connection alive until cancelled
    useEntity(client) {
        awaitCancellation()
    }
}
