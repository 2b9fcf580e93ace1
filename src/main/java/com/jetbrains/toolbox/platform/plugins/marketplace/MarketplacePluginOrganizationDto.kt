/*
 * Serializable plugin organization record; id and verified take defaults when absent from input.
 */
package com.jetbrains.toolbox.platform.plugins.marketplace

import kotlinx.serialization.Serializable

@Serializable
public data class MarketplacePluginOrganizationDto(
  val name: String,
  val url: String,
  val id: String? = null,
  val verified: Boolean = false,
)
