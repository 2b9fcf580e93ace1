/*
 * Renders the full-screen card for one MCP server from two positional render arguments: an id
 * string and a flag saying whether the id names a built-in template. With the flag set, it looks
 * up the template and picks the stdio or remote card by the type of its config. Otherwise it looks
 * up a user-configured server and shows it with the template that server matches. A failed lookup
 * shows a not-found card.
 */
package com.jetbrains.toolbox.feature.mcp.ui

import androidx.compose.runtime.Composable
import com.jetbrains.toolbox.feature.mcp.config.McpServerTemplate
import com.jetbrains.toolbox.feature.mcp.config.McpServerTemplateConfig
import com.jetbrains.toolbox.feature.mcp.config.UserMcpServer
import com.jetbrains.toolbox.feature.mcp.dxt.DxtServerId
import com.jetbrains.toolbox.feature.mcp.ui.components.HttpTemplateFullCard
import com.jetbrains.toolbox.feature.mcp.ui.components.NotFoundCard
import com.jetbrains.toolbox.feature.mcp.ui.components.ServerFullCard
import com.jetbrains.toolbox.feature.mcp.ui.components.StdioTemplateFullCard
import com.jetbrains.toolbox.i18n.trl
import com.jetbrains.toolbox.ui.components.layout.views.View
import com.jetbrains.toolbox.ui.components.layout.ViewTitle
import com.jetbrains.toolbox.ui.rhizome.UiRenderModule

class McpServerCardScreenRenderer() : UiRenderModule {
    @Composable
    override fun render(vararg data: Any?) {
        // data[0] must be a String and data[1] a Boolean: any other type throws
        // ClassCastException, and fewer than two arguments throw an index error.
        val serverTemplateId = DxtServerId(data[0] as String)
        val isTemplate: Boolean = data[1] as Boolean

        if (isTemplate) {
            val template = McpServerTemplate.mcpServerTemplate(serverTemplateId)
            // The title falls back from the template's title to its id, then to "Unknown", so the
            // not-found card below still sits under a titled view.
            View(ViewTitle(trl("{{title}} MCP server", "title" to (template?.info?.title ?: template?.templateId ?: "Unknown")))) {
                if (template == null) {
                    NotFoundCard()
                    return@View
                }

                val config = template.config
                // The when has no else branch, so a new McpServerTemplateConfig subtype must get
                // its own card here.
                when (config) {
                    is McpServerTemplateConfig.Stdio -> StdioTemplateFullCard(template.templateId, template.info, config)
                    is McpServerTemplateConfig.Remote -> HttpTemplateFullCard(template.templateId, template.info, config)
                }
            }

            return
        }


        val server = UserMcpServer.userMcpServer(serverTemplateId)
        // Unlike the template path, a missing user server shows the not-found card without a
        // surrounding titled view.
        if (server == null) {
            NotFoundCard()
            return
        }

        val template = server.findTemplate() ?: TODO("Custom servers not supported yet")
        View(ViewTitle(trl("{{title}} MCP server", "title" to (template.info.title ?: template.templateId)))) {
            ServerFullCard(server, template)
        }
    }
}
