/*
 * Deserializes the default system, config, log and plugin directories from keys named after the
 * idea.*.path properties. Any missing key becomes an empty PathWithVariables.
 */
package com.jetbrains.toolbox.feed

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class DefaultConfigDirectories(
    @SerialName("idea.system.path")
    val system: PathWithVariables = PathWithVariables(""),
    @SerialName("idea.config.path")
    val config: PathWithVariables = PathWithVariables(""),
    @SerialName("idea.log.path")
    val logs: PathWithVariables = PathWithVariables(""),
    @SerialName("idea.plugins.path")
    val plugins: PathWithVariables = PathWithVariables("")
) {
    /**
     * Returns the four paths in a fixed order: system, config, logs, plugins.
     */
    fun getAllPaths(): List<PathWithVariables> = listOf(system, config, logs, plugins)
}
