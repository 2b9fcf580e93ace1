/*
 * Contract for a check that allows or denies one marketplace plugin update.
 */
package com.jetbrains.toolbox.gateway.pluginManagement

import com.jetbrains.toolbox.platform.plugins.MarketplacePluginUpdate

interface PluginAutoupdateVetoer {
    fun isUpdateAllowed(update: MarketplacePluginUpdate): PluginAutoupdateVetoerVerdict
}
