package com.jetbrains.toolbox.feature.mcp.ui

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.foundation.layout.Row
import androidx.compose.ui.Modifier
import org.jetbrains.crystal.Button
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
            gap = 1.unit
        ) {
            McpKitchenSinkZebraContent(mcpClientApplications)
        }
    }
}

// The zebra's rows are in no part: they are the MCP kitchen sink rows the tree's kitchen sink singletons hold (the applications
// heading with a re-scan, the dynamic OAuth clients and the OAuth authorizations, each with its dump and clean buttons).
@Composable
private fun McpKitchenSinkZebraContent(mcpClientApplications: McpClientApplications) {
    val rows = `ComposableSingletons$McpKitchenSinkScreenRendererKt`
    Row(content = rows.`lambda$-1302511523`)
    Button(onClick = { mcpClientApplications.scheduleDetection() }, content = rows.`lambda$-2134039821`)
    Row(content = rows.`lambda$-429503594`)
    Row(content = rows.`lambda$-1484791307`)
}
