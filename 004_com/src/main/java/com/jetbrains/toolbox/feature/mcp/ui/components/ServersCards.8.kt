/*
 * Builds the Compose bodies of MCP server cards: a compact body for HTTP servers and two full-card
 * layouts, one for user-defined servers and one for template-based servers. Each layout stacks its
 * sections vertically with a one-unit gap, and the full cards wrap every section in an Island. The
 * full-card activation toggle wraps a lambda that calls server.setActive with the lambda's
 * receiver, and changeDatabase turns that lambda into the header's onToggle.
 */
@file:Suppress("FunctionName")

package com.jetbrains.toolbox.feature.mcp.ui.components

import androidx.compose.foundation.layout.Spacer
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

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

/**
 * Compact card body: an optional OAuth notice, then a single row holding the toggle, the
 * connection badge and the menu.
 */
@Composable
private fun HttpServerShortCardContent(
    server: UserMcpServer,
    connectionState: ServerConnectionsState,
    i18n: I18n,
    menu: List<MenuItem>,
) {
    VerticalZebra(gap = 1.unit) {
        // A server without remote auth config still has to request OAuth
        if (server.remoteServerAuthConfig == null) {
            OAuthRequestInfo(server)
        }

        HorizontalZebra(
            gap = 1.unit,
            alignment = Alignment.CenterVertically,
        ) {
            ServerActivationToggle(server)
            // The weighted Spacer takes all the leftover row width, so the badge and menu stay at
            // the right edge whatever the toggle's width.
            Spacer(Modifier.weight(1f))
            ServerConnectionStateBadge(connectionState, i18n)
            ServerMenu(menu)
        }
    }
}

@Composable
private fun CustomServerFullCardContent(
    server: UserMcpServer,
    i18n: I18n,
    config: UserMcpServerConfig,
    serverLinks: Collection<McpHostServerLink>,
) {
    VerticalZebra(gap = 1.unit) {
        Island {
            // The title falls back to a translated "Unnamed Server". The description is null
            // because no template backs a custom server. remember(server) keeps the same toggle
            // lambda across recompositions until the server changes.
            ServerFullCardHeader(
                title = server.title ?: i18n.tr("Unnamed Server"),
                description = null,
                icon = Statics.MCP_DEFAULT_IMAGE,
                isEnabled = server.isActive,
                onToggle = changeDatabase(
                    remember(server) {
                        { active ->
                            server.setActive(this, active)
                        }
                    },
                ),
            )
        }
        // Only custom servers show their own config section here.
        Island {
            CustomServerConfigSection(
                config = config,
                i18n = i18n,
            )
        }
        Island {
            ConnectionsSection(serverLinks)
        }
    }
}

@Composable
private fun ServerFullCardContent(
    server: UserMcpServer,
    templateInfo: McpServerTemplateInfo,
    serverLinks: Collection<McpHostServerLink>,
) {
    VerticalZebra(gap = 1.unit) {
        Island {
            // The title falls back from the server's title to the template's title, then to an
            // untranslated "Unknown".
            ServerFullCardHeader(
                title = server.title ?: templateInfo.title ?: "Unknown",
                description = templateInfo.description,
                icon = templateInfo.image,
                isEnabled = server.isActive,
                onToggle = changeDatabase(
                    remember(server) {
                        { active ->
                            server.setActive(this, active)
                        }
                    },
                ),
            )
        }
        Island {
            ConnectionsSection(serverLinks)
        }
    }
}
