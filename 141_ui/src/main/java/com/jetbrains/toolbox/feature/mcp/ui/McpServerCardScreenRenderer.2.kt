/*
 * Shows MCP servers as full-panel cards, either an installed UserMcpServer or a template being
 * added. Installed servers sit in a titled ViewOld whose card depends on findTemplate; templates
 * render in a scrollable column by config kind, titled through ViewTitleEffect.
 */
package com.jetbrains.toolbox.feature.mcp.ui

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.runtime.Composable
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
import com.jetbrains.toolbox.ui.components.layout.views.ViewOld
import com.jetbrains.toolbox.ui.components.layout.ViewTitle
import com.jetbrains.toolbox.ui.components.layout.views.ViewTitleEffect
import org.jetbrains.crystal.layout.ScrollableColumn

/**
 * Renders the full-panel card for an installed MCP server.
 * Servers without a matching template get the custom server card.
 */
@Composable
internal fun ActiveServerCard(server: UserMcpServer) {
    val template = server.findTemplate()
    if (template == null) {
        ViewOld(
            title = ViewTitle(title = notr(server.title ?: "Unnamed Server"))
        ) {
            CustomServerFullCard(server)
        }
    } else {
        // The title falls back from the server title to the template's info title, then to
        // templateId, so an untitled server from a template without an info title shows its
        // templateId.
        ViewOld(
            title = ViewTitle(title = notr(server.title ?: template.info.title ?: template.templateId))
        ) {
            ServerFullCard(server, template)
        }
    }
}

@Composable
public fun AddServerFromTemplateCard(template: McpServerTemplate) {
    val title = template.info.title ?: template.templateId
    ScrollableColumn(contentPadding = PaddingValues(0.dp)) {
        // Only the Stdio branch passes its config to the card; Remote cards receive just the id
        // and info.
        when (val cfg = template.config) {
            is McpServerTemplateConfig.Stdio -> StdioTemplateFullCard(template.templateId, template.info, cfg)
            is McpServerTemplateConfig.Remote -> HttpTemplateFullCard(template.templateId, template.info)
        }
    }
    // The title uses the same info-title-then-templateId fallback, inserted into the translated
    // pattern through the title placeholder.
    ViewTitleEffect(ViewTitle(title = trl("{{title}} MCP server", "title" to title)))
}
