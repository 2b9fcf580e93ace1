package com.jetbrains.toolbox.feature.mcp.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.jetbrains.toolbox.feature.mcp.config.McpServerTemplate
import com.jetbrains.toolbox.feature.mcp.config.UserMcpServer
import com.jetbrains.toolbox.ui.components.form.CollapsibleSection
import com.jetbrains.toolbox.ui.LocalI18n
import com.jetbrains.toolbox.ui.navigation.LocalNavigator
import org.jetbrains.crystal.geometry.unit
import org.jetbrains.crystal.Island
import org.jetbrains.crystal.theme.CrystalPalette

@Composable
fun AddedMcpServersSection(servers: List<UserMcpServer>) {
    // Padding order is start, top, end, bottom, so the start inset is 1.5 units and the other
    // three are 1 unit.
    Island(
        padding = PaddingValues(1.5.unit, 1.unit, 1.unit, 1.unit)
    ) {
        // Read once so the section's label and title always show the same translated text.
        val myServersTitle = LocalI18n.current.tr("My Servers")
        val navigator = LocalNavigator.current
        // Zero content padding leaves the Island padding as the only inset around rows.
        CollapsibleSection(
            label = { Text(text = myServersTitle) },
            title = myServersTitle,
            expanded = true,
            contentPadding = PaddingValues(all = 0.dp)
        ) {
            // Read here, in composable scope: the LazyColumn builder below is not composable, so
            // each row gets i18n and navigator passed in as arguments.
            val i18n = LocalI18n.current
            // An empty list shows a centred placeholder instead of an empty LazyColumn, so the
            // expanded section is never blank.
            if (servers.isNotEmpty()) {
                LazyColumn(
                    modifier = Modifier.fillMaxWidth(),
                    verticalArrangement = Arrangement.spacedBy(2.unit)
                ) {
                    items(servers) { server ->
                        AddedMcpServerItem(server, i18n, navigator)
                    }
                }
            } else {
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(all = 2.unit),
                    contentAlignment = Alignment.Center
                ) {
                    EmptyListPlaceholder(
                        text = i18n.tr("No MCP Servers Added")
                    )
                }
            }
        }
    }
}

@Composable
fun AvailableMcpServersSection(templates: List<McpServerTemplate>) {
    Island(
        padding = PaddingValues(1.5.unit, 1.unit, 1.unit, 1.unit)
    ) {
        val i18n = LocalI18n.current
        val availableTitle = i18n.tr("Available")
        CollapsibleSection(
            label = { Text(text = availableTitle) },
            title = availableTitle,
            expanded = true,
            contentPadding = PaddingValues(all = 0.dp)
        ) {
            if (templates.isNotEmpty()) {
                // Read outside the LazyColumn builder for the same reason; only this branch needs
                // the navigator.
                val navigator = LocalNavigator.current
                LazyColumn(
                    modifier = Modifier.fillMaxWidth(),
                    verticalArrangement = Arrangement.spacedBy(2.unit)
                ) {
                    items(templates) { template ->
                        AvailableMcpServerItem(template, navigator)
                    }
                }
            } else {
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(all = 2.unit),
                    contentAlignment = Alignment.Center
                ) {
                    EmptyListPlaceholder(
                        text = i18n.tr("No MCP Servers Templates Available")
                    )
                }
            }
        }
    }
}

/**
 * Shared empty-state text for both sections, drawn in the palette's secondary text colour.
 */
@Composable
private fun EmptyListPlaceholder(text: String) {
    Text(
        text = text,
        color = CrystalPalette.General.secondaryText.current
    )
}
