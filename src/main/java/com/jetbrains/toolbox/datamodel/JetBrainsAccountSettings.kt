/*
 * Serializable holder for one mutable string setting, with a default value.
 */
package com.jetbrains.toolbox.datamodel

import kotlinx.serialization.Serializable

@Serializable
data class JetBrainsAccountSettings(
    var active: String = "",
)
