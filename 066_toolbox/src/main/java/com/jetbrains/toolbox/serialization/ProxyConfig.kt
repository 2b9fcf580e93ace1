/*
 * Serializable proxy settings; fields left out of decoded input take their defaults, so the proxy
 * starts disabled.
 */
package com.jetbrains.toolbox.serialization

import kotlinx.serialization.Serializable

@Serializable
data class ProxyConfig(
    val enabled: Boolean = false,
    val label: String = ""
)
