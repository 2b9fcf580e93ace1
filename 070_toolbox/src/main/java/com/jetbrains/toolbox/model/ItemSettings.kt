/*
 * Serializable per-item settings; defaults let absent keys decode as disabled, unnamed, with no
 * default open item.
 */
package com.jetbrains.toolbox.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ItemSettings(
        val enabled: Boolean = false,
        val name: String = "",
        @SerialName("default_open_item")
        var defaultOpenItem: ApplicationChannel? = null
)
