/*
 * Renders the detail parts of an MCP server card in Compose: configuration rows, auth status, an
 * item menu, a connection badge and an on/off toggle. CustomServerConfigSection branches on the
 * config variant and hands it to StdioConfigDetails or RemoteConfigDetails. Both of those pass
 * each field to ConfigDetailRow as a label and value. The toggle writes server.isActive through
 * changeDatabase rather than keeping local state.
 */
package com.jetbrains.toolbox.feature.mcp.ui.components

import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.toolbox.feature.mcp.config.RemoteServerAuthRequest
import com.jetbrains.toolbox.feature.mcp.config.UserMcpConfigArgument
import com.jetbrains.toolbox.feature.mcp.config.UserMcpServer
import com.jetbrains.toolbox.feature.mcp.config.UserMcpServerConfig
import com.jetbrains.toolbox.feature.mcp.ui.ServerConnectionsState
import com.jetbrains.toolbox.i18n.gettext.I18n
import com.jetbrains.toolbox.rhizome.ui.changeDatabase
import com.jetbrains.toolbox.ui.LocalI18n
import com.jetbrains.toolbox.ui.components.layout.ItemMenu

import org.jetbrains.crystal.MenuItem
import org.jetbrains.crystal.Toggle
import org.jetbrains.crystal.geometry.unit
import org.jetbrains.crystal.layout.HorizontalZebra
import org.jetbrains.crystal.layout.VerticalZebra

@Composable
private fun CustomServerConfigSection(config: UserMcpServerConfig, i18n: I18n) {
  VerticalZebra(modifier = Modifier.padding(horizontal = 2.unit, vertical = 2.unit), spacing = 1.unit) {
    when (config) {
      is UserMcpServerConfig.StdioConfig -> StdioConfigDetails(config, i18n)
      is UserMcpServerConfig.RemoteConfig -> RemoteConfigDetails(config, i18n)
    }
  }
}

@Composable
private fun StdioConfigDetails(config: UserMcpServerConfig.StdioConfig, i18n: I18n) {
  VerticalZebra(spacing = 1.unit) {
    ConfigDetailRow(label = i18n.tr("Working directory"), value = config.workingDirectory)
    ConfigDetailRow(label = i18n.tr("Command"), value = config.command)
    // An optional row is left out entirely when its list is empty, so no blank value is shown.
    // Arguments are joined by single spaces, e.g. a ValueArgument "--port" and a
    // ProjectPathArgument with suffix "/src" give "--port <project>/src".
    if (config.arguments.isNotEmpty()) {
      ConfigDetailRow(
          label = i18n.tr("Arguments"),
          value = config.arguments.joinToString(" ", transform = ::formatConfigArgument),
      )
    }
    if (config.environmentVariables.isNotEmpty()) {
      // Each variable goes on its own line as KEY=value. Because ConfigDetailRow caps values at
      // five lines, a sixth variable and beyond end in an ellipsis.
      ConfigDetailRow(
          label = i18n.tr("Env vars"),
          value =
              config.environmentVariables.joinToString("\n") { "${it.key}=${it.value.value}" },
      )
    }
  }
}

@Composable
private fun RemoteConfigDetails(config: UserMcpServerConfig.RemoteConfig, i18n: I18n) {
  VerticalZebra(spacing = 1.unit) {
    // Headers below follow the same one-per-line layout as "Name: value" and share the five-line
    // cap.
    ConfigDetailRow(label = i18n.tr("URL"), value = config.url.toString())
    if (config.headers.isNotEmpty()) {
      ConfigDetailRow(
          label = i18n.tr("Headers"),
          value = config.headers.joinToString("\n") { "${it.key}: ${it.value.value}" },
      )
    }
  }
}

@Composable
private fun ConfigDetailRow(label: String, value: String) {
  HorizontalZebra(spacing = 1.unit) {
    // The colon is appended here, so callers pass bare labels.
    Text(text = label + ":", isItalic = true)
    Text(
        text = value,
        minLines = 1,
        maxLines = 5,
        overflow = Text.Overflow.Ellipsis,
    )
  }
}

// Keychain secrets are never shown, only a placeholder.
private fun formatConfigArgument(argument: UserMcpConfigArgument): String =
    when (argument) {
      is UserMcpConfigArgument.ValueArgument -> argument.value
      is UserMcpConfigArgument.KeychainSecretArgument -> "<secret>"
      is UserMcpConfigArgument.ProjectPathArgument -> "<project>${argument.suffix}"
    }

@Composable
private fun OAuthRequestInfo(server: UserMcpServer) {
  val i18n = LocalI18n.current
  // The key icon is always drawn. Text follows only for Requested or Authenticating, and any other
  // request state leaves the icon alone.
  val currentAuthRequest = RemoteServerAuthRequest.currentAuthRequest(server)

  HorizontalZebra(
      spacing = 1.unit,
      alignment = Alignment.CenterVertically,
  ) {
    Icon(
        key = Icons.Keychain,
        description = null,
        size = 4.unit,
    )
    when (currentAuthRequest) {
      is RemoteServerAuthRequest.Requested ->
          Text(text = i18n.tr("Authentication required"))
      is RemoteServerAuthRequest.Authenticating ->
          Text(text = i18n.tr("Authenticating…"))
      else -> Unit
    }
  }
}

@Composable
private fun ServerMenu(menu: List<MenuItem>) {
  if (menu.isNotEmpty()) {
    // The remembered flag keeps the menu open or closed across recompositions. An empty menu skips
    // the whole block and renders nothing.
    val isExpanded = remember { mutableStateOf(false) }
    ItemMenu(
        contentDescription = "",
        menu = menu,
        isExpandedState = isExpanded,
    )
  }
}

@Composable
private fun ServerConnectionStateBadge(
    connectionState: ServerConnectionsState,
    i18n: I18n,
) {
  // Disconnected shows no badge. Connected turns its clientsNumber into text through clientsText.
  when (connectionState) {
    is ServerConnectionsState.Disconnected -> Unit
    is ServerConnectionsState.Connecting ->
        ConnectingBadge(i18n.tr("Connecting"))
    is ServerConnectionsState.Connected ->
        ConnectedBadge(clientsText(connectionState.clientsNumber))
    is ServerConnectionsState.Error -> ErrorBadge(i18n.tr("Error"))
  }
}

@Composable
private fun ServerActivationToggle(server: UserMcpServer) {
  val i18n = LocalI18n.current
  // The header and the checked state both read server.isActive, so they change together once the
  // database write lands.
  Toggle(
      header = if (server.isActive) i18n.tr("On") else i18n.tr("Off"),
      checked = server.isActive,
      onCheckedChange =
          changeDatabase(
              remember<ChangeScope.(Boolean) -> Unit>(server) {
                { active -> server.isActive = active }
              }
          ),
  )
}
