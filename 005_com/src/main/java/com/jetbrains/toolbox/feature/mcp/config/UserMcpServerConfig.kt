/*
 * Models user-configured MCP servers as a serializable sealed hierarchy: Stdio keeps named
 * argument lists and derives its per-project flag from them at construction.
 */
package com.jetbrains.toolbox.feature.mcp.config

import kotlin.uuid.Uuid
import kotlinx.serialization.Serializable

@Serializable
sealed interface UserMcpServerConfig {
    @Serializable
    class Stdio(
        val arguments: Map<String, List<UserMcpConfigArgument>>
    ) : UserMcpServerConfig {
        // Set when any argument refers to the project path
        private val perProject: Boolean = arguments.any { it.value.any { it is UserMcpConfigArgument.ProjectPath } }
    }

    /**
     * A null authTokenId means no stored token is linked.
     */
    @Serializable
    class Remote(
        val authTokenId: Uuid?
    ) : UserMcpServerConfig
}
