/*
 * Holds the four IDE directory paths, mapped from serialized keys named after the idea.*.path
 * properties.
 */
package com.jetbrains.toolbox.feed

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Any key missing from the input deserializes to an empty string.
 */
@Serializable
data class DefaultConfigDirectories(
  @SerialName("idea.system.path") val system: String =  "",
  @SerialName("idea.config.path") val config: String = "",
  @SerialName("idea.log.path") val logs: String = "",
  @SerialName("idea.plugins.path") val plugins: String = ""
)
