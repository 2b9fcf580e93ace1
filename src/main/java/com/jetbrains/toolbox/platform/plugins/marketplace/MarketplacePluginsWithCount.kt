/*
 * Pairs a list of marketplace plugins with a total count that is kept private.
 */
package com.jetbrains.toolbox.platform.plugins.marketplace

data class MarketplacePluginsWithCount(
    private val total: Int,
    val plugins: List<MarketplacePlugin>
)
