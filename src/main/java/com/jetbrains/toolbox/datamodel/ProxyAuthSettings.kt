/*
 * Proxy authentication settings; username decodes to an empty string when absent.
 */
package com.jetbrains.toolbox.datamodel

import kotlinx.serialization.Serializable

@Serializable
data class ProxyAuthSettings(
        var username: String = ""
)
