/*
 * Immutable snapshot for the about view: the plugin's display data, whether it is installed, and a
 * matching marketplace update or null.
 */
package com.jetbrains.toolbox.viewmodel.gateway

import com.jetbrains.toolbox.platform.plugins.MarketplacePluginUpdate
import com.jetbrains.toolbox.viewmodel.AvailablePluginViewState

data class AboutPluginViewState(
    val availablePlugin: AvailablePluginViewState,
    val alreadyInstalled: Boolean,
    val update: MarketplacePluginUpdate?,
)
