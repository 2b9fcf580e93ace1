/*
 * Renders the card for one user MCP server, or a not-found card when its entity no longer exists.
 */
package com.jetbrains.toolbox.feature.mcp.ui

import androidx.compose.runtime.Composable
import com.jetbrains.rhizomedb.exists
import com.jetbrains.toolbox.feature.mcp.config.UserMcpServer
import com.jetbrains.toolbox.feature.mcp.ui.components.NotFoundCard
import com.jetbrains.toolbox.ui.common.UiRenderer

class McpServerCardScreenRenderer : UiRenderer<UserMcpServer> {
    @Composable
    override fun render(data: UserMcpServer) {
        // Checked first, so ActiveServerCard only receives an existing server.
        if (!data.exists()) {
            NotFoundCard()
            return
        }

        ActiveServerCard(data)
    }
}
