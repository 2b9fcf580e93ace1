/*
 * Resolves an integer id to a card: an already-configured user server first, then a matching
 * template the user can add, else a not-found card.
 */
package com.jetbrains.toolbox.feature.mcp.ui

import androidx.compose.runtime.Composable
import com.jetbrains.toolbox.feature.mcp.config.McpServerTemplate
import com.jetbrains.toolbox.feature.mcp.config.UserMcpServer
import com.jetbrains.toolbox.feature.mcp.ui.components.NotFoundCard
import com.jetbrains.toolbox.ui.rhizome.UiRenderModule

class McpServerCardScreenRenderer : UiRenderModule {

    @Composable
    override fun render(vararg data: Any) {
        // A null first argument renders nothing, and a non-Int first argument makes the cast
        // throw.
        val serverId = data[0] as Int? ?: return

        // User servers take precedence over templates with the same eid.
        val activeServer = UserMcpServer.all().find { it.eid == serverId }
        if (activeServer != null) {
            ActiveServerCard(activeServer)
            return
        }

        val availableTemplate = McpServerTemplate.all().find { it.eid == serverId }
        if (availableTemplate != null) {
            AddServerFromTemplateCard(availableTemplate)
            return
        }

        NotFoundCard()
    }

}
