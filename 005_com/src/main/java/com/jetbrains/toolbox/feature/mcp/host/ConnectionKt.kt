/*
 * Keeps MCP hosts, user servers and their connections in step through the reactive entity
 * database. linkServers creates a link entity for each host paired with each active user server.
 * connectServers then turns each link into a client connection built from the server's config, its
 * template and its auth settings. Failures are stored on the link as an error value rather than
 * thrown. waitForConnectionAttempts lets a caller suspend until every active server has finished
 * its attempt for a host.
 */
package com.jetbrains.toolbox.feature.mcp.host

import com.jetbrains.app.keychain.KeychainSecretException
import com.jetbrains.toolbox.feature.mcp.client.McpClientConnection
import com.jetbrains.toolbox.feature.mcp.client.McpServerConfig
import com.jetbrains.toolbox.feature.mcp.config.McpServerTemplate
import com.jetbrains.toolbox.feature.mcp.config.McpServerTemplateConfig
import com.jetbrains.toolbox.feature.mcp.config.RemoteServerAuthConfig
import com.jetbrains.toolbox.feature.mcp.config.UserMcpServer
import com.jetbrains.toolbox.feature.mcp.config.UserMcpServerConfig
import fleet.kernel.change
import fleet.kernel.rete.each
import fleet.kernel.rete.launchOnEach
import fleet.kernel.rete.map
import fleet.kernel.useEntity
import fleet.kernel.waitFor
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import org.tinylog.kotlin.Logger

suspend fun linkServers(): Nothing {
    launchOnEach(each(McpHost)) { host ->
        linkServers(host)
    }
    // launchOnEach is not expected to return here; the error call only satisfies the Nothing
    // return type.
    error("unreachable")
}

private suspend fun linkServers(host: McpHost): Nothing {
    launchOnEach(activeUserMcpServers()) { userServer ->
        val link = change { McpHostServerLink.link(host, userServer) }
        useEntity(link) {
            awaitCancellation()
        }
    }
    error("unreachable")
}

fun CoroutineScope.connectServers(): Job = launch {
    // Template and auth config are read inside the query, so each match handed to connectServer
    // already carries both.
    launchOnEach(each(McpHostServerLink).map { link ->
        Triple(link, link.userServer.findTemplate(), link.userServer.remoteServerAuthConfig)
    }) { (link, template, authConfig) ->
        try {
            connectServer(link, template, authConfig)
        } catch (k: KeychainSecretException) {
            // A missing keychain secret is only a warning and gets its own error kind, separate
            // from general configuration failures.
            Logger.warn(k)
            change {
                link.setError(McpHostServerLinkError.KeychainSecretNotFound)
            }
        } catch (t: Throwable) {
            // Rethrows if this coroutine was cancelled, so cancellation is not logged or recorded
            // as a ConfigurationError.
            currentCoroutineContext().ensureActive()
            Logger.error(t)
            change {
                link.setError(McpHostServerLinkError.ConfigurationError)
            }
        }
    }
    error("unreachable")
}

/**
 * Sixteen lowercase hex characters for the random prefix.
 */
private val chars = (('a'..'f') + ('0'..'9')).toCharArray()

/**
 * Builds eight random hex characters, such as "3fa09c1b".
 */
private fun randomToolNamePrefix(): String = buildString {
    repeat(8) {
        val char = chars.random()
        append(char)
    }
}

private suspend fun connectServer(
    link: McpHostServerLink,
    template: McpServerTemplate?,
    authConfig: RemoteServerAuthConfig?,
) {
    val host = link.host
    val userServer = link.userServer

    // Each branch either yields a server config or records an error on the link and returns, so no
    // connection is created.
    val serverConfig = when (val config = userServer.serverConfig) {
        is UserMcpServerConfig.RemoteTemplateConfig -> {
            if (authConfig == null) {
                change {
                    link.setError(McpHostServerLinkError.ConfigurationError)
                }
                return
            }
            // A missing template and a template of the wrong kind each set a distinct error, and
            // the elvis return then stops this attempt.
            val templatedConfig = if (template == null) {
                change {
                    link.setError(McpHostServerLinkError.TemplateNotFound)
                }
                null
            } else {
                val templatedConfig = template.config
                if (templatedConfig !is McpServerTemplateConfig.Remote) {
                    change {
                        link.setError(McpHostServerLinkError.WrongTemplateType)
                    }
                    null
                } else {
                    templatedConfig
                }
            } ?: return
            val substitutedConfig = templatedConfig.substituteTemplate(config)
            remoteServerConfig(substitutedConfig, authConfig)
        }

        is UserMcpServerConfig.RemoteConfig -> {
            if (authConfig == null) {
                change {
                    link.setError(McpHostServerLinkError.ConfigurationError)
                }
                return
            }
            remoteServerConfig(config, authConfig)
        }

        is UserMcpServerConfig.StdioTemplateConfig -> {
            val templatedConfig = if (template == null) {
                change {
                    link.setError(McpHostServerLinkError.TemplateNotFound)
                }
                null
            } else {
                val templatedConfig = template.config
                if (templatedConfig !is McpServerTemplateConfig.Stdio) {
                    change {
                        link.setError(McpHostServerLinkError.WrongTemplateType)
                    }
                    null
                } else {
                    templatedConfig
                }
            } ?: return
            val substitutedConfig = templatedConfig.config.substituteTemplate(config)
            // The project path is null when the host has no projectId.
            substitutedConfig.resolve(host.projectId?.projectPath())
        }

        is UserMcpServerConfig.StdioConfig -> {
            config.resolve(host.projectId?.projectPath())
        }
    }

    // A templated server with templateId "github" gets tool prefix "github_". Servers without a
    // template get a random one, such as "3fa09c1b_".
    val prefix = template?.templateId ?: randomToolNamePrefix()

    // The connection is created and attached to the link in one transaction.
    val clientConnection = change {
        val clientConnection = McpClientConnection.new(serverConfig, "${prefix}_")
        link.setConnection(clientConnection)
        clientConnection
    }

    useEntity(clientConnection) {
        awaitCancellation()
    }
}

private suspend fun remoteServerConfig(
    config: UserMcpServerConfig.RemoteConfig,
    authConfig: RemoteServerAuthConfig,
): McpServerConfig.Remote {
    // Suspends to fetch the token; a KeychainSecretException from here is caught in
    // connectServers.
    val accessToken = authConfig.accessToken()
    return McpServerConfig.Remote(config.url, config.transport, accessToken)
}

suspend fun McpHost.waitForConnectionAttempts() {
    // waitFor re-checks the condition until every user server is inactive or has a completed
    // attempt for this host.
    waitFor {
        UserMcpServer.all().all { userMcpServer ->
            !userMcpServer.isActive() || isConnectionAttemptCompleted(userMcpServer)
        }
    }
}

private fun McpHost.isConnectionAttemptCompleted(userMcpServer: UserMcpServer): Boolean {
    val link = McpHostServerLink.linkFor(userMcpServer, this) ?: return false
    if (!link.isCompleted()) return false
    val clientConnection = link.clientConnection
    // A completed link with no connection, as after a recorded error, counts as a finished
    // attempt.
    return clientConnection == null || clientConnection.isCompleted()
}
