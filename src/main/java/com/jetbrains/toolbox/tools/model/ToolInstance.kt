/*
 * Pairs an installed tool with its channel as one serializable value.
 */
package com.jetbrains.toolbox.tools.model

import kotlinx.serialization.Serializable

@Serializable
data class ToolInstance(
    val channel: Channel,
    val tool: InstalledTool,
) {
    object Factory
}
