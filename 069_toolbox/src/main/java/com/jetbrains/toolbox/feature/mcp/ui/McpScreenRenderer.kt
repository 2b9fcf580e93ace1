/*
 * Builds the MCP servers screen as a titled view holding one padded column. It shows the user's
 * added servers first, then, after a gap, the server templates whose templateId has no user server
 * yet. Both lists are read again on every render, so a template that is added as a user server
 * moves from the lower section to the upper one.
 */
package com.jetbrains.toolbox.feature.mcp.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

import com.jetbrains.toolbox.feature.mcp.config.McpServerTemplate
import com.jetbrains.toolbox.feature.mcp.config.UserMcpServer
import com.jetbrains.toolbox.feature.mcp.ui.components.AddedMcpServersSection
import com.jetbrains.toolbox.feature.mcp.ui.components.AvailableMcpServersSection
import com.jetbrains.toolbox.i18n.trl
import com.jetbrains.toolbox.ui.components.layout.views.View
import com.jetbrains.toolbox.ui.components.layout.ViewTitle
import com.jetbrains.toolbox.ui.components.layout.views.ViewTopSpacer
import com.jetbrains.toolbox.ui.rhizome.UiRenderModule

import org.jetbrains.crystal.geometry.unit

internal class McpScreenRenderer : UiRenderModule {
    @Composable
    override fun render(vararg data: Any) {
        View(
            title = ViewTitle(trl("MCP servers"))
        ) {
            // Children stack from the top left, with one unit of padding on every side.
            Column(
                modifier = Modifier.padding(1.unit),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                ViewTopSpacer()

                // Collects all user servers into a list before handing them to the section.
                val userMcpServers = UserMcpServer.all().toList()
                AddedMcpServersSection(userMcpServers)

                Spacer(modifier = Modifier.height(1.unit))

                // For example, with templates A and B and a user server for A, only B is offered
                // here.
                val availableServers = availableServers()
                AvailableMcpServersSection(availableServers)
            }
        }
    }

    // Templates that have not been added as a user server yet.
    private fun availableServers() = McpServerTemplate.all().filter { template ->
        UserMcpServer.userMcpServer(template.templateId) == null
    }
}
