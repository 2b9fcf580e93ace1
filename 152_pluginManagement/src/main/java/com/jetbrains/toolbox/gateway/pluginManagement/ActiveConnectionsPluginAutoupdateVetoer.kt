/*
 * Decides whether a marketplace plugin update may proceed by asking the connection tracker for
 * connections tied to that plugin. Any connection found denies the update, and an empty result
 * allows it.
 */
package com.jetbrains.toolbox.gateway.pluginManagement

import com.jetbrains.toolbox.gateway.impl.ClientConnectionTracker
import com.jetbrains.toolbox.platform.plugins.MarketplacePluginUpdate

/**
 * Vetoes plugin updates for plugin that have active connections
 */
class ActiveConnectionsPluginAutoupdateVetoer(private val connTracker: ClientConnectionTracker) : PluginAutoupdateVetoer {
    override fun isUpdateAllowed(update: MarketplacePluginUpdate): PluginAutoupdateVetoerVerdict {
        // The lookup is keyed by the update's XML id string.
        val connections = connTracker.tryFindConnectionsByPluginId(update.xmlId.id)
        return if (connections.isNotEmpty()) {
            return PluginAutoupdateVetoerVerdict.Deny("Plugin ${update.pluginId} is in use by active connections")
        } else PluginAutoupdateVetoerVerdict.Allow
    }

}
