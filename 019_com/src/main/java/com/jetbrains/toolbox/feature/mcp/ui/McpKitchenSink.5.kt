/*
 * Renders a card for one MCP server template that starts collapsed and shows only the template's
 * name. A click flips a remembered flag, which reveals the optional description and homepage link
 * plus a form chosen by the template's config type. Stdio templates get a callback, wrapped in
 * changeDatabase, that builds a new user server from the template id and the submitted config.
 * Remote templates receive the template id and their config directly.
 */
package com.jetbrains.toolbox.feature.mcp.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.PointerIcon
import com.jetbrains.toolbox.feature.mcp.config.McpServerTemplate
import com.jetbrains.toolbox.feature.mcp.config.McpServerTemplateConfig
import com.jetbrains.toolbox.feature.mcp.config.UserMcpServer
import com.jetbrains.toolbox.feature.mcp.config.UserMcpServerConfig
import com.jetbrains.toolbox.rhizome.ui.changeDatabase
import org.jetbrains.crystal.Link
import org.jetbrains.crystal.decorations.cursor
import org.jetbrains.crystal.geometry.unit
import org.jetbrains.crystal.layout.HorizontalZebra
import org.jetbrains.crystal.layout.VerticalZebra

// Card for an available MCP server template; clicking it toggles the details
// (description, homepage and the form to add the server).
@Composable
private fun AvailableMcpServerCard(template: McpServerTemplate) {
    // remember keeps the flag across recompositions of this card, so each card keeps its own
    // expanded state.
    var expanded by remember { mutableStateOf(false) }
    VerticalZebra(
        1.unit,
        Modifier
            .cursor(PointerIcon.Hand)
            .clickable { expanded = !expanded }
            .fillMaxWidth()
            .padding(1.unit, 1.unit)
    ) {
        HorizontalZebra(1.unit) {
            Text(template.info.name)
        }
        // Returning early from the VerticalZebra content means a collapsed card emits only the
        // name row.
        if (!expanded) return@VerticalZebra

        // A null description or homepage is skipped, with no placeholder shown.
        template.info.description?.let { Text(it) }
        template.info.homepage?.let { Link("Homepage", uri = it) }

        // The config's subtype decides which add-server form is shown.
        when (val templateConfig = template.config) {
            is McpServerTemplateConfig.Stdio -> AvailableStdioMcpServerCard(
                templateConfig,
                changeDatabase { config: UserMcpServerConfig.StdioTemplateConfig ->
                    UserMcpServer.newStdio(template.templateId, null, config)
                }
            )

            is McpServerTemplateConfig.Remote -> AvailableRemoteMcpServerCard(template.templateId, templateConfig)
        }
    }
}
