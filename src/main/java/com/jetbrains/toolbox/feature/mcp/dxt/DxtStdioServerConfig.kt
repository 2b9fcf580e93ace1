/*
 * Serializable stdio launch settings; args and env default to empty when absent.
 */
package com.jetbrains.toolbox.feature.mcp.dxt

import kotlinx.serialization.Serializable

@Serializable
class DxtStdioServerConfig(
    val command: String,
    val args: List<String> = emptyList(),
    val env: Map<String, String> = emptyMap(),
)
