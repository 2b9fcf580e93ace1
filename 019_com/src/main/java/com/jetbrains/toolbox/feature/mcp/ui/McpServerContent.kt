/*
 * Lays out one user MCP server as a header row followed by a details column, drawn into a caller's
 * column through the invoke operator. The header shows the server's template id, title and active
 * flag, and sends delete and toggle actions through changeDatabase. The details column branches on
 * the config subtype: stdio templates list argument values per key, stdio configs show command,
 * arguments and environment, and remote configs show auth settings. It ends with the host links
 * for this server, or "Disconnected" when there are none.
 */
package com.jetbrains.toolbox.feature.mcp.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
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
import org.jetbrains.crystal.layout.VerticalZebra

/**
 * Renders the content of a single user-configured MCP server: its server template image and name,
 * its transport configuration, and the host server links it is connected through.
 */
internal class McpServerContent(
  private val userServer: UserMcpServer,
) {
  /**
   * Because this is a ColumnScope extension operator, a caller inside a Column draws it by calling
   * the instance like a function, and the Row and Column below become children of that column.
   */
  @Composable
  operator fun ColumnScope.invoke() {
    Row(verticalAlignment = Alignment.Top) {
      val templateId = userServer.serverTemplateId
      val isCustom = templateId == null
      // The template is looked up only when an id is set, so custom servers pass null info to
      // McpServerImage.
      val template = if (isCustom) null else userServer.findTemplate()

      McpServerImage(template?.info)
      // alignByBaseline lines this row's text up with the image's baseline inside the outer Row
      // instead of the top edge.
      Row(modifier = Modifier.alignByBaseline(), horizontalArrangement = Arrangement.spacedBy(1.unit), verticalAlignment = Alignment.CenterVertically) {
        IconButton(
          imageKey = GenericImageKeys.delete,
          onClick = changeDatabase { delete(userServer) },
        )
        if (templateId == null) {
          Text(text = "Custom server")
        } else {
          Text(text = templateId, fontFamily = FontFamily.Monospace)
        }
        // Text returns Unit rather than null, so the elvis fallback runs only when title itself is
        // null.
        userServer.title?.let {
          Text(text = it)
        } ?: Text(text = "Untitled", fontStyle = FontStyle.Italic)
        // The toggled value arrives as active, and the changeDatabase receiver is passed to
        // setActive so the write happens inside that change.
        Toggle(
          isChecked = userServer.isActive,
          onCheckedChanged = changeDatabase { active ->
            userServer.setActive(this, active)
          }
        )
      }
    }
    Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
      Text("User Config")
      when (val userConfig = userServer.serverConfig) {
        is UserMcpServerConfig.StdioTemplateConfig -> {
          HorizontalZebra(1.unit) { StdioTemplateHeader(userConfig) }
          // Each key can map to several values, and each value is stacked on its own indented line
          // beside the key.
          for ((key, values) in userConfig.arguments) {
            HorizontalZebra(1.unit) {
              Text(text = "$key = ", fontFamily = FontFamily.Monospace)
              VerticalZebra(1.unit, Modifier.padding(start = 1.unit)) {
                for (value in values) {
                  Argument(value)
                }
              }
            }
          }
        }

        is UserMcpServerConfig.StdioConfig -> {
          HorizontalZebra(1.unit) { StdioCommandHeader(userConfig) }
          HorizontalZebra(1.unit) { StdioArgsHeader(userConfig) }
          // An empty map shows a placeholder row instead of a header with no entries.
          if (userConfig.env.isEmpty()) {
            HorizontalZebra(1.unit) { Text("No environment variables") }
          } else {
            Label("Environment variables:")
            for ((key, value) in userConfig.env) {
              HorizontalZebra(1.unit) {
                Text("$key =", fontFamily = FontFamily.Monospace)
                Argument(value)
              }
            }
          }
        }

        is UserMcpServerConfig.RemoteTemplateConfig -> {
          // Template-based remote servers show only their auth settings, with no transport or URL
          // line.
          RemoteAuthConfig(userServer)
        }

        is UserMcpServerConfig.RemoteConfig -> {
          Text("${userConfig.transport} ${userConfig.url}", fontFamily = FontFamily.Monospace)
          RemoteAuthConfig(userServer)
        }
      }
      Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        // Links are read again on each recomposition from the current server.
        val hostServerLinks = McpHostServerLink.hostServerLinks(userServer)
        if (hostServerLinks.isEmpty()) {
          Text("Disconnected")
        } else {
          for (link in hostServerLinks) {
            HorizontalZebra(1.unit) { HostServerLinkItem(link) }
          }
        }
      }
    }
  }
}
