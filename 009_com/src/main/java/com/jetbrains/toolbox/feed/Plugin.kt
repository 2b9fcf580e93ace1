/*
 * Holds one plugin record for kotlinx.serialization, where id, version and compatibleRange are
 * required and name, description, icon and url fall back to defaults when absent.
 */
package com.jetbrains.toolbox.feed

import com.jetbrains.toolbox.platform.build.number.BuildNumber
import com.jetbrains.toolbox.DataUrl
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The serial names icon_url and compatible_range map to icon and compatibleRange, and every other
 * property keeps its own name.
 */
@Serializable
data class Plugin(
    val id: PluginId,
    val name: String = "",
    val description: String = "",
    @SerialName("icon_url") val icon: DataUrl? = null,
    val url: DataUrl? = null,
    val version: BuildNumber,
    @SerialName("compatible_range") val compatibleRange: BuildRange,
)
