/*
 * Serializable launcher settings; absent keys take their defaults (jrePath null), and default_xmx
 * and data_location are the serial names used.
 */
package com.jetbrains.toolbox.serialization

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class LauncherSettings(
        var jrePath: String? = null,
        @SerialName("default_xmx") private val defaultXmx: String = "",
        @SerialName("data_location") var dataLocation: String = ""
)
