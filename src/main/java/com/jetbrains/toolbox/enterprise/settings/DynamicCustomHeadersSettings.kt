package com.jetbrains.toolbox.enterprise.settings

import kotlinx.serialization.Serializable

/**
 * Custom request headers made by a program: [generatorPath] is run to get them, and a response
 * with the header [unauthorizedResponseHeaderName] set to [unauthorizedResponseHeaderValue] asks for
 * new ones.
 */
@Serializable
data class DynamicCustomHeadersSettings(
  val generatorPath: String? = null,
  val unauthorizedResponseHeaderName: String? = null,
  val unauthorizedResponseHeaderValue: String? = null,
)
