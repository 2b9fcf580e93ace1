/*
 * Holds four directory paths (system, config, logs, plugins), each mapped to a serialized key such
 * as idea.config.path.
 */
package com.jetbrains.toolbox.datamodel

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every field defaults to an empty string, so input that lacks any of these keys still
 * deserializes.
 */
@Serializable
data class DefaultConfigDirectories(
    @SerialName("idea.system.path")
    val system: String = "",
    @SerialName("idea.config.path")
    val config: String = "",
    @SerialName("idea.log.path")
    val logs: String = "",
    @SerialName("idea.plugins.path")
    val plugins: String = "",
)
