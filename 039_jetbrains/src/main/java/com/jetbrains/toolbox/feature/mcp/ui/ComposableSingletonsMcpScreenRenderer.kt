/*
 * Composes the MCP screen body. It shows the servers the user has added, then a one-unit spacer,
 * then the available server templates. Each list is copied with toList() from all() when the block
 * composes, and that copy is passed to its section.
 */
package com.jetbrains.toolbox.feature.mcp.ui

import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.Spacer
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.jetbrains.toolbox.feature.mcp.config.McpServerTemplate
import com.jetbrains.toolbox.feature.mcp.config.UserMcpServer
import com.jetbrains.toolbox.feature.mcp.ui.components.AddedMcpServersSection
import com.jetbrains.toolbox.feature.mcp.ui.components.AvailableMcpServersSection
import org.jetbrains.crystal.geometry.unit

object `ComposableSingletons$McpScreenRendererKt` {
  internal var `lambda$_1893261432`: @Composable () -> Unit =
    {
      AddedMcpServersSection(UserMcpServer.Companion.all().toList())
      Spacer(Modifier.Companion.height(1.unit))
      AvailableMcpServersSection(McpServerTemplate.Companion.all().toList())
    }
}
