/*
 * Serializable, mutable holder for proxy login credentials; the password is nullable.
 */
package com.jetbrains.toolbox.datamodel

import kotlinx.serialization.Serializable

@Serializable
data class ProxyAuthSettings(
    var username: String = "",
    var password: String? = null
)
