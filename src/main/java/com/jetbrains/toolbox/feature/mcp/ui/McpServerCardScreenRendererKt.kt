/*
 * Builds the two detail screens the renderer chooses between: one for a template not yet added,
 * and one for a server the user already has. Each screen derives a display name through a fallback
 * chain. The template screen picks its card by config subtype, and the server screen by whether
 * findTemplate returns a match.
 */
@file:JvmName("McpServerCardScreenRendererKt")

package com.jetbrains.toolbox.feature.mcp.ui

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.unit.dp
import com.jetbrains.toolbox.feature.mcp.config.McpServerTemplate
import com.jetbrains.toolbox.feature.mcp.config.McpServerTemplateConfig
import com.jetbrains.toolbox.feature.mcp.config.UserMcpServer
import com.jetbrains.toolbox.feature.mcp.ui.components.CustomServerFullCard
import com.jetbrains.toolbox.feature.mcp.ui.components.HttpTemplateFullCard
import com.jetbrains.toolbox.feature.mcp.ui.components.ServerFullCard
import com.jetbrains.toolbox.feature.mcp.ui.components.StdioTemplateFullCard
import com.jetbrains.toolbox.i18n.notr
import com.jetbrains.toolbox.i18n.trl
import com.jetbrains.toolbox.ui.components.layout.views.View
import com.jetbrains.toolbox.ui.components.layout.ViewTitle
import com.jetbrains.toolbox.ui.navigation.LocalNavigator
import org.jetbrains.crystal.layout.ScrollableColumn

@Composable
internal fun AddServerFromTemplateCard(template: McpServerTemplate) {
    // Falls back to the string form of the template id when the template has no title.
    val serverName = template.info.title ?: template.templateId.toString()
    val navigator = LocalNavigator.current
    // Keyed on the name, so the navigator title is set on first composition and again only when
    // the name changes, not on every recomposition.
    LaunchedEffect(serverName) {
        navigator.setScreenTitle(trl("{{title}} MCP server", "title" to serverName))
    }

    ScrollableColumn(
        contentPadding = PaddingValues(0.dp),
    ) {
        // Stdio configs get the stdio card and Remote configs get the HTTP card, and both receive
        // the same id, info and smart-cast config.
        when (val config = template.config) {
            is McpServerTemplateConfig.Stdio -> StdioTemplateFullCard(
                templateId = template.templateId,
                templateInfo = template.info,
                templateConfig = config,
            )

            is McpServerTemplateConfig.Remote -> HttpTemplateFullCard(
                templateId = template.templateId,
                templateInfo = template.info,
                templateConfig = config,
            )
        }
    }
}

@Composable
internal fun ActiveServerCard(server: UserMcpServer) {
    val template = server.findTemplate()
    if (template == null) {
        // No matching template: show the custom server card
        val name = server.title ?: "Unnamed Server"
        View(viewTitle = ViewTitle(title = notr(name))) {
            CustomServerFullCard(server)
        }
    } else {
        // The name comes from the server's own title, then the template title, then the template
        // id, so an untitled server from an untitled template shows its template id.
        val name = server.title ?: template.info.title ?: template.templateId.toString()
        View(viewTitle = ViewTitle(title = notr(name))) {
            ServerFullCard(server, template)
        }
    }
}
