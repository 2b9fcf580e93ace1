/*
 * Compose cards for MCP servers: a short clickable card whose title, description and image come
 * from the server and its optional template info, and full cards for custom or template-based
 * servers that look up the server's host links and draw their content inside a VerticalZebra.
 */
package com.jetbrains.toolbox.feature.mcp.ui.components

import androidx.compose.runtime.Composable
import com.jetbrains.toolbox.feature.mcp.config.McpServerTemplate
import com.jetbrains.toolbox.feature.mcp.config.McpServerTemplateInfo
import com.jetbrains.toolbox.feature.mcp.config.UserMcpServer
import com.jetbrains.toolbox.feature.mcp.host.McpHostServerLink
import com.jetbrains.toolbox.feature.mcp.ui.Statics
import com.jetbrains.toolbox.ui.LocalI18n
import org.jetbrains.crystal.MenuItem
import org.jetbrains.crystal.geometry.unit
import org.jetbrains.crystal.layout.VerticalZebra

@Composable
fun HttpServerShortCard(
  server: UserMcpServer,
  templateInfo: McpServerTemplateInfo?,
  onClick: () -> Unit,
  menu: List<MenuItem>? = emptyList(),
) {
  val i18n = LocalI18n.current
  val connection = connectionsState(server)
  // The server's own title wins over the template title; with both null, for example a server that
  // has no title and no template, the card shows "Unknown".
  val title = server.title ?: templateInfo?.title ?: "Unknown"
  val description = templateInfo?.description ?: ""
  // Without template info the description is empty and the image falls back to the default MCP
  // image.
  val image = templateInfo?.image ?: Statics.MCP_DEFAULT_IMAGE

  return ShortCard(title, description, image, onClick) {
    HttpServerShortCardActions(
      server = server,
      connectionState = connection,
      i18n = i18n,
      menu = menu,
    )
  }
}

@Composable
fun CustomServerFullCard(server: UserMcpServer) {
  val i18n = LocalI18n.current
  val config = server.serverConfig
  // The links are looked up here and passed into the content composable, which receives them as an
  // argument.
  val serverLinks = McpHostServerLink.hostServerLinks(server)

  VerticalZebra(1.unit) {
    CustomServerFullCardContent(server, i18n, config, serverLinks)
  }
}

@Composable
fun ServerFullCard(server: UserMcpServer, template: McpServerTemplate) {
  // Only the template's info reaches the content; the rest of the template is not passed on.
  val templateInfo = template.info

  val serverLinks = McpHostServerLink.hostServerLinks(server)

  return VerticalZebra(1.unit) {
    ServerFullCardContent(server, templateInfo, serverLinks)
  }
}
