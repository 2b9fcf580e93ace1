/*
 * Composes the MCP screen body as one scrollable area. Its content shows the servers the user has
 * added, followed by the available server templates, both read from all() when the content
 * composes.
 */
package com.jetbrains.toolbox.feature.mcp.ui

import androidx.compose.runtime.Composable
import com.jetbrains.toolbox.feature.mcp.config.McpServerTemplate
import com.jetbrains.toolbox.feature.mcp.config.UserMcpServer
import com.jetbrains.toolbox.feature.mcp.ui.components.AddedMcpServersSection
import com.jetbrains.toolbox.feature.mcp.ui.components.AvailableMcpServersSection
import com.jetbrains.toolbox.ui.components.layout.views.ViewScrollableArea
import com.jetbrains.toolbox.ui.components.layout.views.ViewScrollableAreaScope

internal object `ComposableSingletons$McpScreenRendererKt` {
    /**
     * toList() copies each result into a list on every composition. The added servers appear above
     * the available templates.
     */
    private val `lambda$901641520`: @Composable ViewScrollableAreaScope.() -> Unit = {
        AddedMcpServersSection(UserMcpServer.all().toList())
        AvailableMcpServersSection(McpServerTemplate.all().toList())
    }

    internal val `lambda$_1893261432`: @Composable () -> Unit = {
        ViewScrollableArea(content = `lambda$901641520`)
    }
}
