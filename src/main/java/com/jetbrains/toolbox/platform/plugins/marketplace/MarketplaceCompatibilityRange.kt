/*
 * Serializable pair of optional Long bounds, gte and lte, each null when absent from the data.
 */
package com.jetbrains.toolbox.platform.plugins.marketplace

import kotlinx.serialization.Serializable

@Serializable
data class MarketplaceCompatibilityRange(
  val gte: Long? = null,
  val lte: Long? = null,
)
