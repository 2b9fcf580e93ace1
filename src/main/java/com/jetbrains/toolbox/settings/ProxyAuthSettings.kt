/*
 * Serializable proxy authentication record holding just a username, which defaults to empty when
 * absent from decoded input.
 */
package com.jetbrains.toolbox.settings

import kotlinx.serialization.Serializable

@Serializable
data class ProxyAuthSettings(
  val username: String = ""
)
