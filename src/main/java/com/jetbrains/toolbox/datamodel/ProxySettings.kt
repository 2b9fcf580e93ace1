/*
 * Holds proxy connection settings, including the type, host, port, auto-configuration URL and
 * nested authentication, as a serializable record.
 */
package com.jetbrains.toolbox.datamodel

import com.jetbrains.toolbox.settings.ProxyType
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * enabled starts true for any type except DISABLED; it is computed once, so reassigning type
 * afterwards leaves it unchanged.
 */
@Serializable
data class ProxySettings(
    var type: ProxyType = ProxyType.DISABLED,
    var enabled: Boolean = type != ProxyType.DISABLED,
    @SerialName("config_url") var configurationUrl: String = "",
    var host: String = "",
    var port: Int = 0,
    var auth: ProxyAuthSettings = ProxyAuthSettings(),
)
