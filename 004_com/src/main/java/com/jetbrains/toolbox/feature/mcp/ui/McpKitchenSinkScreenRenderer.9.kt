/*
 * Renders one user-configured MCP server inside a column as a header row followed by its
 * configuration details and its host links. The header shows an image, a delete button, the
 * template id or a custom label, the title and an active toggle. The delete and toggle handlers
 * are built with changeDatabase, and each passes that block's receiver to deleteServer or
 * setServerActive. The details section picks a layout by the config's subtype and draws each entry
 * through a row helper inside a HorizontalZebra block.
 */
package com.jetbrains.toolbox.feature.mcp.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontStyle
import com.jetbrains.toolbox.feature.mcp.config.UserMcpServer
import com.jetbrains.toolbox.feature.mcp.config.UserMcpServerConfig
import com.jetbrains.toolbox.feature.mcp.host.McpHostServerLink
import com.jetbrains.toolbox.platform.images.GenericImageKeys
import com.jetbrains.toolbox.rhizome.ui.changeDatabase
import org.jetbrains.crystal.IconButton
import org.jetbrains.crystal.Label
import org.jetbrains.crystal.Toggle
import org.jetbrains.crystal.geometry.unit
import org.jetbrains.crystal.layout.HorizontalZebra

@Composable
private fun ColumnScope.mcpServerContent(userServer: UserMcpServer) {
  Row(Modifier, horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
    val serverTemplateId = userServer.serverTemplateId
    // custom is true exactly when serverTemplateId is null, and the same null check picks the
    // label at the second Text in the header.
    val custom = serverTemplateId == null
    // Custom servers have no template to look up
    val template = if (custom) null else userServer.findTemplate()
    // For a custom server the template is null, so McpServerImage receives null.
    McpServerImage(template?.info)
    Row(
      modifier = Modifier.alignByBaseline(),
      horizontalArrangement = Arrangement.spacedBy(1.unit),
      verticalAlignment = Alignment.CenterVertically
    ) {
      // The click handler is the lambda returned by changeDatabase, and its body hands userServer
      // and the block receiver to deleteServer.
      IconButton(GenericImageKeys.delete, onClick = changeDatabase {
        deleteServer(userServer, this)
      })
      if (serverTemplateId == null) {
        Text("Custom server")
      }
      else {
        Text(serverTemplateId, fontFamily = FontFamily.Monospace)
      }
      // Text returns Unit, which is never null, so the italic "Untitled" shows only when title is
      // null.
      userServer.title?.let { Text(it) } ?: Text("Untitled", fontStyle = FontStyle.Italic)
      // active is the toggle's new state, passed to setServerActive along with the block receiver.
      Toggle(userServer.isActive, onToggle = changeDatabase { active ->
        setServerActive(userServer, this, active)
      })
    }
  }
  Column(Modifier, verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
    Text("User Config")
    val userServerConfig = userServer.serverConfig
    // Template-based remote configs show only the auth section, while plain remote configs first
    // print the transport and url in monospace.
    when (userServerConfig) {
      is UserMcpServerConfig.StdioTemplateConfig -> {
        HorizontalZebra(1.unit) { stdioTemplateRow(userServerConfig, this) }
        // Each argument entry is split into its parameter name and values and gets its own row, so
        // an empty map adds no rows here.
        userServerConfig.arguments.forEach { (parameterName, argumentValues) ->
          HorizontalZebra(1.unit) {
            templateArgumentRow(parameterName, argumentValues, this)
          }
        }
      }
      is UserMcpServerConfig.StdioConfig -> {
        HorizontalZebra(1.unit) { stdioCommandRow(userServerConfig, this) }
        HorizontalZebra(1.unit) { stdioArgsRow(userServerConfig, this) }
        val env = userServerConfig.env
        // An empty environment still gets one placeholder row; a non-empty one gets a label, then
        // one row per variable.
        if (env.isEmpty()) {
          HorizontalZebra(1.unit) { emptyEnvironmentRow(this) }
        }
        else {
          Label("Environment variables:")
          env.forEach { (name, value) ->
            HorizontalZebra(1.unit) {
              envVariableRow(name, value, this)
            }
          }
        }
      }
      is UserMcpServerConfig.RemoteTemplateConfig -> {
        RemoteAuthConfig(userServer)
      }
      is UserMcpServerConfig.RemoteConfig -> {
        Text("${userServerConfig.transport} ${userServerConfig.url}", fontFamily = FontFamily.Monospace)
        RemoteAuthConfig(userServer)
      }
    }
    Column(Modifier, Arrangement.Top, Alignment.Start) {
      val hostServerLinks = McpHostServerLink.hostServerLinks(userServer)
      // A server with no host links shows "Disconnected" instead of an empty list.
      if (hostServerLinks.isEmpty()) {
        Text("Disconnected")
      }
      else {
        for (hostLink in hostServerLinks) {
          HorizontalZebra(1.unit) { hostServerLinkRow(hostLink, this) }
        }
      }
    }
  }
}
