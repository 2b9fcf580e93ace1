/*
 * Serializable form of one marketplace update record. The xmlId field goes through
 * PluginIdSerializer, and compatibility defaults to null when it is absent.
 */
package com.jetbrains.toolbox.platform.plugins.marketplace

import com.jetbrains.toolbox.platform.plugins.MarketplacePluginUpdate
import com.jetbrains.toolbox.platform.plugins.PluginId
import com.jetbrains.toolbox.platform.plugins.PluginIdSerializer
import kotlinx.serialization.Serializable

@Serializable
data class MarketplacePluginUpdateDto(
    val id: String,
    @Serializable(with = PluginIdSerializer::class)
    val xmlId: PluginId,
    val pluginId: String,
    private val cdate: Long,
    val version: String,
    val compatibility: MarketplaceCompatibilityRange? = null
) {
    /**
     * Copies five fields into the domain update. The compatibility range is not carried over.
     */
    fun toUpdate(): MarketplacePluginUpdate = MarketplacePluginUpdate(id, xmlId, pluginId, cdate, version)
}
