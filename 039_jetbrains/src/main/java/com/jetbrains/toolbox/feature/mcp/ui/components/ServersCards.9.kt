/*
 * Renders the read-only details of a user's MCP server configuration, with one set of rows for
 * local command-based servers and one for remote URL-based servers. A separate row shows OAuth
 * login state for a remote server, based on its current auth request: absent, pending (no error)
 * or failed. Each button handler runs inside changeDatabase, so creating or deleting
 * RemoteServerAuthRequest entities happens within a ChangeScope.
 */
package com.jetbrains.toolbox.feature.mcp.ui.components

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.toolbox.feature.mcp.client.McpRemoteServerTransport
import com.jetbrains.toolbox.feature.mcp.config.RemoteServerAuthRequest
import com.jetbrains.toolbox.feature.mcp.config.RemoteServerRequestedAuth
import com.jetbrains.toolbox.feature.mcp.config.UserMcpServer
import com.jetbrains.toolbox.feature.mcp.config.UserMcpServerConfig
import com.jetbrains.toolbox.i18n.gettext.I18n
import com.jetbrains.toolbox.rhizome.ui.changeDatabase
import org.jetbrains.crystal.Button
import org.jetbrains.crystal.geometry.unit
import org.jetbrains.crystal.layout.VerticalZebra
import org.jetbrains.crystal.theme.CrystalPalette

@Composable
private fun ColumnScope.stdioConfigDetailsZebra(
  i18n: I18n,
  config: UserMcpServerConfig.StdioConfig,
) {
  ConfigDetailRow(i18n.tr("Type"), i18n.tr("Local"))
  ConfigDetailRow(i18n.tr("Command"), config.command)
  // Each argument is formatted, then joined with single spaces. An empty argument list shows an
  // empty value rather than hiding the row.
  ConfigDetailRow(i18n.tr("Arguments"), config.args.joinToString(" ") { formatConfigArgument(it) })

  Text(
    text = i18n.tr("Environment Variables"),
    color = CrystalPalette.General.secondaryText.current,
    style = MaterialTheme.typography.subtitle1,
  )
  // The environment block is indented by 2 units so it reads as nested under its heading.
  VerticalZebra(spacing = 0.5.unit, modifier = Modifier.padding(start = 2.unit)) {
    stdioConfigDetailsZebraContent(config)
  }

  // A null working directory still shows the row, with an empty value.
  ConfigDetailRow(
    i18n.tr("Working Directory"),
    config.workingDirectory?.let { formatConfigArgument(it) }.orEmpty(),
  )
}

@Composable
private fun ColumnScope.remoteConfigDetailsZebra(
  i18n: I18n,
  config: UserMcpServerConfig.RemoteConfig,
) {
  ConfigDetailRow(i18n.tr("Type"), i18n.tr("Remote"))
  ConfigDetailRow(i18n.tr("URL"), config.url)
  ConfigDetailRow(
    i18n.tr("Protocol"),
    when (config.transport) {
      McpRemoteServerTransport.SHTTP -> "HTTP streaming"
      McpRemoteServerTransport.SSE -> "SSE"
    },
  )
}

@Composable
private fun RowScope.ConfigDetailRow(label: String, value: String) {
  // The fixed 150dp label width lines up the values of consecutive rows.
  Text(
    text = "$label:",
    modifier = Modifier.width(150.dp),
    color = CrystalPalette.General.secondaryText.current,
    style = MaterialTheme.typography.body1,
  )
  Text(text = value, style = MaterialTheme.typography.body1)
}

@Composable
private fun RowScope.OAuthRequestRow(
  currentAuthRequest: RemoteServerAuthRequest?,
  i18n: I18n,
  server: UserMcpServer,
) {
  // No request yet offers a login, a pending one can be cancelled, a failed one retried.
  when {
    currentAuthRequest == null -> {
      Text(text = i18n.tr("You are not logged in"))
      Button(
        text = i18n.tr("Login in browser"),
        onClick = changeDatabase { oAuthLoginAction(server) },
      )
    }
    // Here the request is known to be non-null, so a missing error means the login is still
    // pending.
    currentAuthRequest.error == null -> {
      Text(text = i18n.tr("Logging in is in a process"))
      Button(
        text = i18n.tr("Cancel"),
        onClick = changeDatabase { oAuthCancelAction(currentAuthRequest) },
      )
    }
    else -> {
      Text(text = i18n.tr("Logging in process has failed"))
      Button(
        text = i18n.tr("Retry"),
        onClick = changeDatabase { oAuthRetryAction(currentAuthRequest, server) },
      )
    }
  }
}

private fun ChangeScope.oAuthLoginAction(server: UserMcpServer) {
  // Adds a new request asking for OAuth. From then on the request is non-null, so the row shows
  // the pending state.
  RemoteServerAuthRequest.new(server, RemoteServerRequestedAuth.OAuth)
}

private fun ChangeScope.oAuthCancelAction(currentAuthRequest: RemoteServerAuthRequest) {
  delete(currentAuthRequest)
}

private fun ChangeScope.oAuthRetryAction(
  currentAuthRequest: RemoteServerAuthRequest,
  server: UserMcpServer,
) {
  // Delete and create run in the same change scope, so a retry replaces the failed request with a
  // fresh one that has no error.
  delete(currentAuthRequest)
  RemoteServerAuthRequest.new(server, RemoteServerRequestedAuth.OAuth)
}
