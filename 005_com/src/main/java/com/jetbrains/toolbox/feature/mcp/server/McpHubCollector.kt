/*
 * Narrows a flow of settings to the internal mcpHub flag for a downstream collector.
 */
package com.jetbrains.toolbox.feature.mcp.server

import com.jetbrains.toolbox.settings.SelfSettings

import kotlinx.coroutines.flow.FlowCollector

internal class McpHubCollector(
    private val downstream: FlowCollector<Boolean>,
) : FlowCollector<SelfSettings> {
    override suspend fun emit(value: SelfSettings) {
        // Emits on every settings value, so equal flags can repeat downstream.
        downstream.emit(value.internal.mcpHub)
    }
}
