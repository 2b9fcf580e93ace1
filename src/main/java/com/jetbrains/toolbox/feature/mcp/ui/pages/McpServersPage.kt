package com.jetbrains.toolbox.feature.mcp.ui.pages

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.jetbrains.toolbox.feature.mcp.config.McpServerTemplate
import com.jetbrains.toolbox.feature.mcp.config.UserMcpServer
import com.jetbrains.toolbox.feature.mcp.ui.components.AddedMcpServersSection
import com.jetbrains.toolbox.feature.mcp.ui.components.AvailableMcpServersSection
import org.jetbrains.crystal.geometry.unit

/**
 * The "Servers" tab of the MCP screen: the user's servers, then the templates not added yet.
 */
@Composable
fun McpServersPage() {
    Column(
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        AddedMcpServersSection(UserMcpServer.all().toList())

        Spacer(modifier = Modifier.height(1.unit))

        // A template whose templateId already has a user server is not offered again.
        AvailableMcpServersSection(
            McpServerTemplate.all().filter { template -> UserMcpServer.userMcpServer(template.templateId) == null }
        )
    }
}
