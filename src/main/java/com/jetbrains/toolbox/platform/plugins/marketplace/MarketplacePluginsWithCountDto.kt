/*
 * Pairs a total count with a list of marketplace plugin DTOs, made serializable through
 * kotlinx.serialization.
 */
package com.jetbrains.toolbox.platform.plugins.marketplace

import kotlinx.serialization.Serializable

@Serializable
internal data class MarketplacePluginsWithCountDto(
    val total: Int,
    val plugins: List<MarketplacePluginDto>,
)
