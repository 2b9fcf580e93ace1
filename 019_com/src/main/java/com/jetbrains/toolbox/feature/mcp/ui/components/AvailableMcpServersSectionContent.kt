/*
 * Builds the body of a collapsible section of MCP server templates. It returns a lambda run in a
 * CollapsibleColumnScope that lays the templates out through NonlazyGrid and
 * AvailableMcpServersGridItems, or shows a centered placeholder when the list is empty.
 */
package com.jetbrains.toolbox.feature.mcp.ui.components

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

import com.jetbrains.toolbox.feature.mcp.config.McpServerTemplate
import com.jetbrains.toolbox.i18n.gettext.I18n

import org.jetbrains.crystal.geometry.unit
import org.jetbrains.crystal.layout.CollapsibleColumnScope

@Composable
internal fun AvailableMcpServersSectionContent(
    templates: List<McpServerTemplate>,
    i18n: I18n,
): @Composable CollapsibleColumnScope.() -> Unit = {
    val modifier = Modifier.fillMaxWidth().padding(2.unit)

    if (templates.isNotEmpty()) {
        // The grid gets the template count as its size, so one list sets both the grid's extent
        // and its items.
        NonlazyGrid(number = 2, size = templates.size, modifier = Modifier.fillMaxSize()) {
            AvailableMcpServersGridItems(templates = templates)
        }
    } else {
        // Only this empty branch uses the padded full-width modifier built above. The message goes
        // through i18n.tr so it is shown translated.
        Box(modifier = modifier, contentAlignment = Alignment.Center) {
            EmptyListPlaceholder(i18n.tr("No MCP Servers Templates Available"))
        }
    }
}
