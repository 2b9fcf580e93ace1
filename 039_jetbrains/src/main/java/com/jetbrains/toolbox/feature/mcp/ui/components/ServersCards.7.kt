/*
 * Builds the inner content of MCP server cards: a full card for a server template, short cards for
 * stdio and HTTP servers, and the header, config and connections sections of a full card for a
 * custom server. Both short-card variants lay out an activation toggle, a connection-state badge
 * and a menu in one row. The HTTP variant puts an OAuth notice above that row when the server has
 * no remote auth config. The custom-server header writes toggle changes back to the database.
 */
package com.jetbrains.toolbox.feature.mcp.ui.components

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.toolbox.feature.mcp.config.McpServerTemplateInfo
import com.jetbrains.toolbox.feature.mcp.config.UserMcpServer
import com.jetbrains.toolbox.feature.mcp.config.UserMcpServerConfig
import com.jetbrains.toolbox.feature.mcp.ui.ServerConnectionsState
import com.jetbrains.toolbox.feature.mcp.ui.Statics
import com.jetbrains.toolbox.i18n.gettext.I18n
import com.jetbrains.toolbox.rhizome.ui.changeDatabase

import org.jetbrains.crystal.Island
import org.jetbrains.crystal.geometry.unit
import org.jetbrains.crystal.layout.HorizontalZebra
import org.jetbrains.crystal.layout.VerticalZebra

@Composable
internal fun ColumnScope.templateFullCardContent(
  templateInfo: McpServerTemplateInfo,
  templateId: String,
  content: @Composable () -> Unit
) = with(templateInfo) {
  Island(contentPadding = PaddingValues(24.dp, 20.dp, 34.dp, 16.dp)) {
    VerticalZebra(spacing = 1.5.unit) {
      // A template without a title is labelled with its templateId, and one without an image uses
      // the shared default MCP image. The caller's content is rendered inside the header slot.
      TemplateFullCardHeader(
        title = title ?: templateId,
        description = description,
        icon = image ?: Statics.MCP_DEFAULT_IMAGE
      ) {
        content()
      }
    }
  }
}

@Composable
internal fun stdioServerShortCardContent(
  server: UserMcpServer,
  connectionState: ServerConnectionsState,
  i18n: I18n,
  menu: List<MenuItem>
) = with(server) {
  HorizontalZebra(spacing = 1.unit, verticalAlignment = Alignment.CenterVertically) {
    ServerActivationToggle(server)
    // Spacer grows to fill remaining space, pushing the menu button to the right.
    Spacer(Modifier.weight(1f))
    ServerConnectionStateBadge(connectionState, i18n)
    ServerMenu(menu)
  }
}

/**
 * Same row as the stdio card, wrapped in a vertical stack so the optional OAuth notice sits above
 * it.
 */
@Composable
internal fun httpServerShortCardContent(
  server: UserMcpServer,
  connectionState: ServerConnectionsState,
  i18n: I18n,
  menu: List<MenuItem>
) = with(server) {
  VerticalZebra(spacing = 1.unit) {
    // Shown while the server has no remote auth configuration.
    if (remoteServerAuthConfig == null) {
      OAuthRequestInfo(server)
    }
    HorizontalZebra(spacing = 1.unit, verticalAlignment = Alignment.CenterVertically) {
      ServerActivationToggle(server)
      // Spacer grows to fill remaining space, pushing the menu button to the right.
      Spacer(Modifier.weight(1f))
      ServerConnectionStateBadge(connectionState, i18n)
      ServerMenu(menu)
    }
  }
}

@Composable
internal fun BoxScope.customServerFullCardContent(
  server: UserMcpServer,
  i18n: I18n
) = with(server) {
  // The title falls back to the translated "Unnamed Server". The remembered toggle lambda is keyed
  // on server, so it is rebuilt only when the server changes. changeDatabase runs it inside a
  // ChangeScope, which setActive receives as this.
  ServerFullCardHeader(
    title = title ?: i18n.tr("Unnamed Server"),
    description = null,
    icon = Statics.MCP_DEFAULT_IMAGE,
    isEnabled = isActive,
    onToggle = changeDatabase(remember<ChangeScope.(Boolean) -> Unit>(server) { { active -> server.setActive(this, active) } })
  )
}

/**
 * Thin wrapper that exposes the config section as card content.
 */
@Composable
internal fun BoxScope.customServerConfigContent(config: UserMcpServerConfig, i18n: I18n) = CustomServerConfigSection(config, i18n)

/**
 * Thin wrapper that exposes the connections section as card content.
 */
@Composable
internal fun BoxScope.customServerConnectionsContent(serverLinks: Collection<McpHostServerLink>) = ConnectionsSection(serverLinks)
