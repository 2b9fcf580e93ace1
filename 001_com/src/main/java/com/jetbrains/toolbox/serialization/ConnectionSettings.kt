package com.jetbrains.toolbox.serialization

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Serializable settings for one connection; fields missing from the input take the defaults below.
 */
@Serializable
data class ConnectionSettings(
    @Deprecated("use type")
    val enabled: Boolean = false,
    val mode: ProxyMode = ProxyMode.DISABLED,
    @SerialName("config_url")
    val configUrl: String = "",
    val name: String = "",
    val timeout: Int = 0,
    val extras: NamedEntry = NamedEntry()
)
