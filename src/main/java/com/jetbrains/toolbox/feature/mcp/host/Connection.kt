/*
 * Links every active user MCP server to every MCP host, turns each link into a client connection,
 * and lets callers wait until those attempts have settled. linkServers launches one child per host
 * and, inside it, one per active user server; each child creates a McpHostServerLink in a change
 * transaction and holds it with useEntity. connectServers reacts to each link, builds an
 * McpServerConfig from the server's config, its template and its remote auth, and stores a new
 * McpClientConnection on the link, or records an McpHostServerLinkError instead.
 * waitForConnectionAttempts then reads the completion flags on links and connections.
 */
package com.jetbrains.toolbox.feature.mcp.host

import com.jetbrains.toolbox.feature.mcp.client.McpClientConnection
import com.jetbrains.toolbox.feature.mcp.client.McpServerConfig
import com.jetbrains.toolbox.feature.mcp.config.McpServerTemplate
import com.jetbrains.toolbox.feature.mcp.config.McpServerTemplateConfig
import com.jetbrains.toolbox.feature.mcp.config.RemoteServerAuthConfig
import com.jetbrains.toolbox.feature.mcp.config.UserMcpServer
import com.jetbrains.toolbox.feature.mcp.config.UserMcpServerConfig
import com.jetbrains.toolbox.platform.keychain.KeychainSecretException
import fleet.kernel.change
import fleet.kernel.useEntity
import fleet.kernel.waitFor
import fleet.kernel.rete.each
import fleet.kernel.rete.launchOnEach
import fleet.kernel.rete.map
import org.tinylog.kotlin.Logger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch

/**
 * The Nothing return type means this never returns normally, so the trailing error call only
 * covers launchOnEach returning.
 */
suspend fun linkServers(): Nothing {
    each(McpHost).launchOnEach { host ->
        linkServers(host)
    }
    error("unreachable")
}

private suspend fun linkServers(mcpHost: McpHost): Nothing {
    activeUserMcpServers().launchOnEach { userServer ->
        val mcpHostServerLink = change {
            McpHostServerLink.link(mcpHost, userServer)
        }
        // Keeps the link until the user server stops being active or the host goes away.
        useEntity(mcpHostServerLink) {
            awaitCancellation()
        }
    }
    error("unreachable")
}

fun CoroutineScope.connectServers(): Job = launch {
    // The template and the remote auth config are read together with each link, so connectServer
    // receives all three already looked up.
    val serverConfigFlow = map(each(McpHostServerLink)) { link ->
        Triple(link, link.userServer.findTemplate(), link.userServer.remoteServerAuthConfig)
    }
    serverConfigFlow.launchOnEach { (link, template, remoteAuthConfig) ->
        try {
            connectServer(link, template, remoteAuthConfig)
        } catch (e: KeychainSecretException) {
            Logger.warn(e)
            change { link.setError(McpHostServerLinkError.KeychainSecretNotFound) }
        } catch (t: Throwable) {
            // ensureActive rethrows when this coroutine is cancelled, so cancellation is neither
            // logged nor recorded as a configuration error on the link.
            currentCoroutineContext().ensureActive()
            Logger.error(t)
            change { link.setError(McpHostServerLinkError.ConfigurationError) }
        }
    }
}

private suspend fun connectServer(
    link: McpHostServerLink,
    template: McpServerTemplate?,
    remoteServerAuthConfig: RemoteServerAuthConfig?,
) {
    val mcpHost = link.host
    val userServer = link.userServer
    val userServerConfig = userServer.serverConfig
    // Each early return below records an error on the link and creates no connection. Remote
    // configs need auth; RemoteTemplate needs auth and a Remote template; StdioTemplate needs a
    // Stdio template; plain Stdio needs neither and is resolved against the host's project path,
    // or null when the host has no project.
    val serverConfig = when (userServerConfig) {
        is UserMcpServerConfig.RemoteConfig -> {
            if (remoteServerAuthConfig == null) {
                change { link.setError(McpHostServerLinkError.ConfigurationError) }
                return
            }
            remoteServerConfig(userServerConfig, remoteServerAuthConfig)
        }

        is UserMcpServerConfig.RemoteTemplateConfig -> {
            if (remoteServerAuthConfig == null) {
                change { link.setError(McpHostServerLinkError.ConfigurationError) }
                return
            }
            if (template == null) {
                change {
                    link.setError(McpHostServerLinkError.TemplateNotFound)
                }
                return
            }
            val templateConfig = when (val templateConfig = template.config) {
                is McpServerTemplateConfig.Remote -> templateConfig
                else -> {
                    change {
                        link.setError(McpHostServerLinkError.WrongTemplateType)
                    }
                    return
                }
            }
            // The substituted result goes to remoteServerConfig, which takes a RemoteConfig, so
            // the same auth path serves both remote variants.
            val remoteConfig = templateConfig.substituteTemplate(userServerConfig)

            remoteServerConfig(remoteConfig, remoteServerAuthConfig)
        }

        is UserMcpServerConfig.StdioConfig -> userServerConfig.resolve(mcpHost.projectId?.projectPath())
        is UserMcpServerConfig.StdioTemplateConfig -> {
            if (template == null) {
                change {
                    link.setError(McpHostServerLinkError.TemplateNotFound)
                }
                return
            }
            val templateConfig = when (val templateConfig = template.config) {
                !is McpServerTemplateConfig.Stdio -> {
                    change {
                        link.setError(McpHostServerLinkError.WrongTemplateType)
                    }
                    return
                }

                else -> templateConfig
            }
            val configWithTemplate = templateConfig.config.substituteTemplate(userServerConfig)

            configWithTemplate.resolve(mcpHost.projectId?.projectPath())
        }
    }
    // The template id is used when present, otherwise random hex, so "3fa09c1e" yields tool names
    // prefixed "3fa09c1e_".
    val toolNamePrefix = template?.templateId ?: randomToolNamePrefix()
    val clientConnection = change {
        McpClientConnection.new(
            serverConfig,
            "${toolNamePrefix}_",
        ).also {
            link.setConnection(it)
        }
    }
    // Holding the connection ties its lifetime to this link's child coroutine.
    useEntity(clientConnection) {
        awaitCancellation()
    }
}

/**
 * Sixteen hex characters, eight picks: 16^8, about 4.3 billion prefixes.
 */
private val chars = (('a'..'f') + ('0'..'9')).toCharArray()
private fun randomToolNamePrefix() = buildString { repeat(8) { append(chars.random()) } }

/**
 * An exception thrown by accessToken reaches the catch blocks in connectServers.
 */
private suspend fun remoteServerConfig(
    remoteServerConfig: UserMcpServerConfig.RemoteConfig,
    remoteServerAuthConfig: RemoteServerAuthConfig,
): McpServerConfig.Remote = McpServerConfig.Remote(
    url = remoteServerConfig.url,
    transport = remoteServerConfig.transport,
    authToken = remoteServerAuthConfig.accessToken(),
)

/**
 * Waits until every active user server is linked to this host and its connection attempt has completed.
 */
suspend fun McpHost.waitForConnectionAttempts() {
    waitFor {
        // Inactive servers pass at once; only active ones must have a settled attempt.
        UserMcpServer.all().all { userServer ->
            if (userServer.isActive) {
                isConnectionAttemptCompleted(this@waitForConnectionAttempts, userServer)
            } else {
                true
            }
        }
    }
}

/**
 * No link gives false, an uncompleted link gives false, and a completed link without a connection
 * gives true, as after a recorded error; otherwise the connection's own flag decides.
 */
private fun isConnectionAttemptCompleted(mcpHost: McpHost, userServer: UserMcpServer) =
    McpHostServerLink.linkFor(userServer, mcpHost)?.let { link ->
        if (!link.isCompleted) {
            false
        } else {
            link.clientConnection?.isCompleted ?: true
        }
    } ?: false
