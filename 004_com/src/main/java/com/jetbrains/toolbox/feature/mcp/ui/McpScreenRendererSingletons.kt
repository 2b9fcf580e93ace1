/*
 * Holds one composable block, run inside a column, that shows the user's added MCP servers, then a
 * one-unit spacer, then the available server templates.
 */
package com.jetbrains.toolbox.feature.mcp.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.jetbrains.toolbox.feature.mcp.config.McpServerTemplate
import com.jetbrains.toolbox.feature.mcp.config.UserMcpServer
import com.jetbrains.toolbox.feature.mcp.ui.components.AddedMcpServersSection
import com.jetbrains.toolbox.feature.mcp.ui.components.AvailableMcpServersSection
import org.jetbrains.crystal.geometry.unit

object `ComposableSingletons$McpScreenRendererKt` {
    /**
     * Both sections get a fresh List built by toList() from all() each time this block composes.
     */
    internal val `lambda$1357155393`: @Composable ColumnScope.() -> Unit = {
        AddedMcpServersSection(UserMcpServer.all().toList())
        Spacer(Modifier.height(1.unit))
        AvailableMcpServersSection(McpServerTemplate.all().toList())
    }
}
