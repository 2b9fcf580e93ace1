/*
 * Holds proxy settings as a serializable value; every field has a default, so absent keys decode
 * to those defaults.
 */
package com.jetbrains.toolbox.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The url property uses the serialized key config_url; other properties keep their own names.
 */
@Serializable
data class ProxyConfig(
    val mode: AutoUpdateMode = AutoUpdateMode.DISABLED,
    @SerialName("config_url") val url: String = "",
    val host: String = "",
    val exclusions: String = "",
    val auth: NamedValue = NamedValue(),
) {
    companion object
}
