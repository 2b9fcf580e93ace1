/*
 * Serializable proxy settings with defaults for every field, so any missing key decodes to a
 * disabled proxy.
 */
package com.jetbrains.toolbox.settings

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * When no enabled value is given, it becomes true for any type other than DISABLED; the URL field
 * is stored under the key config_url.
 */
@Serializable
data class ProxySettings(
    val type: ProxyType = ProxyType.DISABLED,
    val enabled: Boolean = type != ProxyType.DISABLED,
    @SerialName("config_url")
    val configurationUrl: String = "",
    val host: String = "",
    val port: Int = 0,
    val auth: ProxyAuthSettings = ProxyAuthSettings()
)
