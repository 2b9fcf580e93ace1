/*
 * Sealed, serializable argument kinds: either a project path given by a suffix, or a literal
 * string value.
 */
package com.jetbrains.toolbox.feature.mcp.config

import kotlinx.serialization.Serializable

@Serializable
sealed interface UserMcpConfigArgument {

    @Serializable
    class ProjectPath(val suffix: String): UserMcpConfigArgument

    @Serializable
    class Value(val value: String): UserMcpConfigArgument
}
