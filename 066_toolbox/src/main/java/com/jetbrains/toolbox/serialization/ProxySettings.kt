/*
 * Holds serializable proxy settings; missing fields decode as disabled with no host.
 */
package com.jetbrains.toolbox.serialization

import kotlinx.serialization.Serializable

@Serializable
public data class ProxySettings(
  val enabled: Boolean = false,
  val host: String? = null,
)
