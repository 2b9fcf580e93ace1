/*
 * Links every MCP host to each active user MCP server and turns each link into a live client
 * connection. linkServers reacts to hosts and active servers, creating a McpHostServerLink per
 * pair inside a change transaction. connectServers reacts to each link, builds a remote or stdio
 * config (direct, or from a substituted template) and attaches a new McpClientConnection to the
 * link. Configuration and keychain failures are recorded on the link as an error instead of
 * propagating.
 */
package com.jetbrains.toolbox.feature.mcp.host

import com.jetbrains.toolbox.feature.mcp.client.McpClientConnection
import com.jetbrains.toolbox.feature.mcp.client.McpServerConfig
import com.jetbrains.toolbox.feature.mcp.config.McpServerTemplate
import com.jetbrains.toolbox.feature.mcp.config.McpServerTemplateConfig
import com.jetbrains.toolbox.feature.mcp.config.UserMcpServerConfig
import com.jetbrains.toolbox.platform.keychain.KeychainSecretException

import fleet.kernel.change
import fleet.kernel.useEntity
import fleet.kernel.rete.each
import fleet.kernel.rete.launchOnEach
import fleet.kernel.rete.map

import kotlinx.coroutines.Job
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch

import org.tinylog.kotlin.Logger

/**
 * Sixteen lowercase hex symbols used for random tool-name prefixes.
 */
private val chars = ('a'..'f').plus('0'..'9').toCharArray()

suspend fun linkServers(): Nothing {
  val hosts = each(McpHost)
  hosts.launchOnEach { host ->
    linkServers(host)
  }
  error("unreachable")
}

private suspend fun linkServers(host: McpHost): Nothing {
  activeUserMcpServers().launchOnEach { server ->
    val link = change {
      // Each host and server pair gets its own link entity, written inside a transaction.
      McpHostServerLink.link(this, host, server)
    }
    useEntity(link) {
    }
  }
  error("unreachable")
}

fun CoroutineScope.connectServers(): Job = launch {
  val links = each(McpHostServerLink)
  links
    .map { it to it.userServer.findTemplate() }
    .launchOnEach { (link, template) ->
      try {
        connectServer(link, template)
      }
      catch (kse: KeychainSecretException) {
        // A missing keychain secret gets its own error kind so it can be told apart from bad
        // configuration.
        Logger.warn(kse)
        change {
          link.setError(McpHostServerLinkError.KeychainSecretNotFound)
        }
      }
      catch (t: Throwable) {
        // Rethrows if this coroutine was cancelled, so cancellation is neither logged nor stored
        // as a configuration error.
        currentCoroutineContext().ensureActive()
        Logger.error(t)
        change {
          link.setError(McpHostServerLinkError.ConfigurationError)
        }
      }
    }
  error("unreachable")
}

private fun randomToolNamePrefix(): String = buildString {
  // Eight hex characters, for example "3fa90c1e".
  repeat(8) {
    append(chars.random())
  }
}

private suspend fun remoteServerConfig(
  link: McpHostServerLink,
  config: UserMcpServerConfig.RemoteConfig,
): McpServerConfig.Remote? {
  val authConfig = link.userServer.remoteServerAuthConfig
  // Without auth settings a remote server cannot connect, so the link is marked and null makes the
  // caller return early.
  if (authConfig == null) {
    change {
      link.setError(McpHostServerLinkError.ConfigurationError)
    }
    return null
  }

  val accessToken = authConfig.accessToken()

  return McpServerConfig.Remote(
    url = config.url,
    transport = config.transport,
    accessToken = accessToken,
  )
}

internal suspend fun connectServer(
  link: McpHostServerLink,
  template: McpServerTemplate?,
) {
  val host = link.host
  val userServer = link.userServer

  // Each branch either yields a ready config or records a ConfigurationError on the link and
  // returns without connecting.
  val config = when (val userServerConfig = userServer.serverConfig) {
    is UserMcpServerConfig.RemoteConfig -> remoteServerConfig(link, userServerConfig) ?: return
    is UserMcpServerConfig.RemoteTemplateConfig -> {
      if (template == null) {
        change {
          link.setError(McpHostServerLinkError.ConfigurationError)
        }
        return
      }

      val templateConfig = template.config

      // The template's kind must match the user config's kind; a stdio template cannot back a
      // remote server.
      if (templateConfig !is McpServerTemplateConfig.Remote) {
        change {
          link.setError(McpHostServerLinkError.ConfigurationError)
        }
        return
      }

      val substitutedTemplateConfig = substituteTemplate(templateConfig, userServerConfig)

      remoteServerConfig(link, substitutedTemplateConfig) ?: return
    }

    is UserMcpServerConfig.StdioConfig -> {
      // projectPath is null when the host has no project, and resolve receives that null as is.
      val projectPath = host.projectId?.projectPath()
      userServerConfig.resolve(projectPath)
    }

    is UserMcpServerConfig.StdioTemplateConfig -> {
      if (template == null) {
        change {
          link.setError(McpHostServerLinkError.ConfigurationError)
        }
        return
      }

      val templateConfig = template.config

      if (templateConfig !is McpServerTemplateConfig.Stdio) {
        change {
          link.setError(McpHostServerLinkError.ConfigurationError)
        }
        return
      }
      val configWithSubstitution = substituteTemplate(
        template = templateConfig.config,
        instantiation = userServerConfig,
      )
      val projectPath = host.projectId?.projectPath()
      configWithSubstitution.resolve(projectPath)
    }
  }

  // Template-based servers use their template id, others a random hex prefix
  val toolNamePrefix = when (template) {
    null -> randomToolNamePrefix()
    else -> template.templateId
  }

  // Creating the connection and attaching it to the link in one change means the link never refers
  // to a missing connection; the prefix gains "_", for example "3fa90c1e_".
  val connection = change {
    val connection = McpClientConnection.new(
      config = config,
      toolNamePrefix = "${toolNamePrefix}_",
    )
    link.setConnection(connection)
    connection
  }
  useEntity(connection) {
    // Keeps this coroutine suspended within useEntity until it is cancelled.
    awaitCancellation()
  }
}
