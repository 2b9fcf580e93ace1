/*
 * Renders one user-configured MCP server as Compose content inside a column. A header row holds
 * the server image, a delete button, the template id or a custom label, the title and an active
 * toggle. Below it, a section is chosen by the kind of server configuration, and last come the
 * hosts linked to this server. The delete and toggle handlers take a ChangeScope and are passed
 * through changeDatabase, so both actions act on the database rather than on local UI state.
 */
package com.jetbrains.toolbox.feature.mcp.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontStyle

import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.toolbox.feature.mcp.config.UserMcpServer
import com.jetbrains.toolbox.feature.mcp.config.UserMcpServerConfig
import com.jetbrains.toolbox.feature.mcp.host.McpHostServerLink
import com.jetbrains.toolbox.platform.images.GenericImageKeys
import com.jetbrains.toolbox.rhizome.ui.changeDatabase
import com.jetbrains.toolbox.ui.components.ErrorMessage
import org.jetbrains.crystal.IconButton
import org.jetbrains.crystal.Label
import org.jetbrains.crystal.Toggle
import org.jetbrains.crystal.geometry.unit
import org.jetbrains.crystal.layout.HorizontalZebra

// Builds the content for one MCP server: its header row with image, name, title
// and toggle, then its user configuration and linked hosts.
@Composable
private fun ColumnScope.mcpServerContent(userServer: UserMcpServer) {
  Row(
    verticalAlignment = Alignment.Top,
    horizontalArrangement = Arrangement.Start,
  ) {
    val serverTemplateId = userServer.serverTemplateId
    val custom = serverTemplateId == null
    // A custom server has no template to look up, so the image is given null info instead of
    // calling findTemplate.
    val template = if (custom) null else userServer.findTemplate()
    McpServerImage(template?.info)
    Row(
      verticalAlignment = Alignment.CenterVertically,
      horizontalArrangement = Arrangement.spacedBy(1.unit),
      modifier = Modifier.alignByBaseline(),
    ) {
      IconButton(
        image = GenericImageKeys.delete,
        onClick = changeDatabase(
          remember(userServer) {
            { changeScope: ChangeScope -> userServer.deleteServer(changeScope) }
          },
        ),
      )
      // A template id is shown in monospace; a null id means a custom server, shown as a fixed
      // label in the default font.
      Text(
        text = serverTemplateId ?: "Custom server",
        fontFamily = if (serverTemplateId != null) {
          FontFamily.Monospace
        } else {
          null
        },
      )
      // Copied to a local val so the null check below can narrow its type for the Text call.
      val title = userServer.title
      if (title != null) {
        Text(title)
      } else {
        Text("Untitled", fontStyle = FontStyle.Italic)
      }
      Toggle(
        checked = userServer.isActive,
        onCheckedChange = changeDatabase(
          remember(userServer) {
            { changeScope: ChangeScope, active: Boolean -> userServer.setActive(changeScope, active) }
          },
        ),
      )
    }
  }
  Column(
    verticalArrangement = Arrangement.Top,
    horizontalAlignment = Alignment.Start,
  ) {
    Text("User Config")
    // Each branch gets userServerConfig already cast to its own subtype, which gives it access to
    // fields like arguments, env, transport and url.
    when (val userServerConfig = userServer.serverConfig) {
      is UserMcpServerConfig.StdioTemplateConfig -> {
        HorizontalZebra(separator = 1.unit) {
          stdioTemplateRow(userServerConfig)
        }
        // One zebra row per argument entry, pairing a parameter name with its argument values.
        for ((parameterName, argumentValues) in userServerConfig.arguments) {
          HorizontalZebra(separator = 1.unit) {
            templateArgumentRow(parameterName, argumentValues)
          }
        }
      }
      is UserMcpServerConfig.StdioConfig -> {
        HorizontalZebra(separator = 1.unit) {
          stdioConfigRow(userServerConfig)
        }
        HorizontalZebra(separator = 1.unit) {
          stdioConfigDetailRow(userServerConfig)
        }
        // An empty environment gets a single placeholder row and no "Environment variables:"
        // label.
        if (userServerConfig.env.isEmpty()) {
          HorizontalZebra(separator = 1.unit) {
            Text("(No environment variables defined)")
          }
        } else {
          Label("Environment variables:")
          for ((name, value) in userServerConfig.env) {
            HorizontalZebra(separator = 1.unit) {
              envVariableRow(name, value)
            }
          }
        }
      }
      is UserMcpServerConfig.RemoteTemplateConfig -> {
        // Template-based remote servers show only their auth config; a null value is reported as a
        // parse failure rather than hidden.
        val authConfig = userServer.remoteServerAuthConfig
        if (authConfig == null) {
          ErrorMessage { content ->
            content("Cannot parse remote server auth config")
          }
        } else {
          Text(authConfig.toString(), fontFamily = FontFamily.Monospace)
        }
      }
      is UserMcpServerConfig.RemoteConfig -> {
        // Unlike the template case, a plain remote config first shows its transport and URL on one
        // line, separated by a space.
        Text("${userServerConfig.transport} ${userServerConfig.url}", fontFamily = FontFamily.Monospace)
        val authConfig = userServer.remoteServerAuthConfig
        if (authConfig == null) {
          ErrorMessage { content ->
            content("Cannot parse remote server auth config")
          }
        } else {
          Text(authConfig.toString(), fontFamily = FontFamily.Monospace)
        }
      }
    }
    Column(
      verticalArrangement = Arrangement.Top,
      horizontalAlignment = Alignment.Start,
    ) {
      // The linked hosts are fetched for this server on each composition; an empty result shows
      // "Disconnected" instead of any rows.
      val hostLinks = McpHostServerLink.hostServerLinks(userServer)
      if (hostLinks.isEmpty()) {
        Text("Disconnected")
      } else {
        for (hostLink in hostLinks) {
          HorizontalZebra(separator = 1.unit) {
            hostServerRow(hostLink)
          }
        }
      }
    }
  }
}
