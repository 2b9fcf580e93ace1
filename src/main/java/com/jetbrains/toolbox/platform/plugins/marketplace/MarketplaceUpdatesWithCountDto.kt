/*
 * Pairs a total count with a list of marketplace plugin update DTOs, made serializable through
 * kotlinx.serialization.
 */
package com.jetbrains.toolbox.platform.plugins.marketplace

import kotlinx.serialization.Serializable

@Serializable
internal data class MarketplaceUpdatesWithCountDto(
    val total: Int,
    val updates: List<MarketplacePluginUpdateDto>,
)
