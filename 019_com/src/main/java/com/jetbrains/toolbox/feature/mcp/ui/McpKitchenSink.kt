package com.jetbrains.toolbox.feature.mcp.ui

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.jetbrains.toolbox.feature.mcp.applications.McpClientApplications
import org.jetbrains.crystal.Island
import org.jetbrains.crystal.geometry.unit
import org.jetbrains.crystal.layout.VerticalZebra

// Lays out the MCP kitchen sink screen: a zebra list inside a padded island.
@Composable
fun McpKitchenSink(
    mcpClientApplications: McpClientApplications
) {
    Island(
        modifier = Modifier.padding(PaddingValues(1.unit))
    ) {
        // Row gap matches the island's padding, both 1.unit, so spacing between rows equals
        // spacing at the edges; change both together.
        VerticalZebra(
            elementsGap = 1.unit
        ) {
            McpKitchenSinkZebraContent(mcpClientApplications)
        }
    }
}
