package com.jetbrains.toolbox.platform.plugins

/**
 * An update the marketplace offers for a plugin (written from its callers: the marketplace update DTO builds it; the
 * plugin manager and the plugins pages read the plugin's xmlId and the update's id and version).
 */
data class MarketplacePluginUpdate(
    val id: String,
    val xmlId: PluginId,
    val pluginId: String,
    val cdate: Long,
    val version: String,
) {
    /** For logs: the plugin xmlId and the offered version. */
    val readable: String
        get() = "$xmlId: $version"
}
