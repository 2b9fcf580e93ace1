package com.jetbrains.toolbox.gateway.pluginManagement

import com.jetbrains.toolbox.platform.plugins.MarketplacePluginUpdate
import com.jetbrains.toolbox.gateway.PluginId
import kotlinx.serialization.Serializable

/**
 * Data transfer object for marketplace plugin update information.
 * Converts to the domain [MarketplacePluginUpdate].
 */
@Serializable
data class MarketplacePluginUpdateDto(
    val id: String,
    val xmlId: PluginId,
    val pluginId: String,
    val cdate: Long,
    val version: String,
    val compatibility: MarketplaceCompatibilityRange? = null,
) {
    /**
     * Converts this DTO to a domain [MarketplacePluginUpdate] object.
     * Note: The compatibility field is not carried over to the domain object.
     */
    fun toUpdate(): MarketplacePluginUpdate {
        // Fields are passed by name, so reordering the constructor's parameters cannot silently
        // swap the id, pluginId or version strings, which share the same type.
        return MarketplacePluginUpdate(
            id = id,
            xmlId = xmlId,
            pluginId = pluginId,
            cdate = cdate,
            version = version
        )
    }
}
