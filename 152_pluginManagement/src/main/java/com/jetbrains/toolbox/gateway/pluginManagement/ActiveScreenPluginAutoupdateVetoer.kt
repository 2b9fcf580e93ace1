/*
 * Denies a plugin update while any navigator's current screen belongs to that plugin, and allows
 * it otherwise. Every navigator the factory holds is checked, but only the screen each one shows
 * at the moment.
 */
package com.jetbrains.toolbox.gateway.pluginManagement

import com.jetbrains.toolbox.platform.plugins.MarketplacePluginUpdate
import com.jetbrains.toolbox.ui.navigation.NavigatorFactory
import com.jetbrains.toolbox.ui.navigation.Screen

/**
 * Vetoes plugin updates for plugins with currently visible screens
 */
class ActiveScreenPluginAutoupdateVetoer(private val navigatorFactory: NavigatorFactory) : PluginAutoupdateVetoer {
    override fun isUpdateAllowed(update: MarketplacePluginUpdate): PluginAutoupdateVetoerVerdict {
        // The first matching screen returns Deny at once. With no navigators the loop does nothing
        // and the update is allowed.
        navigatorFactory.allNavigators.forEach {
            val currentScreen = it.value.current.value
            // Each screen kind exposes its plugin differently: remote and error screens use
            // providerId.value, and the about screen uses pluginId.id. Other screen kinds never
            // block an update.
            if (currentScreen is Screen.RemoteScreen) {
                if (currentScreen.providerId.value == update.pluginId) {
                    return PluginAutoupdateVetoerVerdict.Deny("Plugin ${update.pluginId} screen is currently open")
                }
            } else if (currentScreen is Screen.GatewayAboutPlugin) {
                if (currentScreen.pluginId.id == update.pluginId) {
                    return PluginAutoupdateVetoerVerdict.Deny("Plugin ${update.pluginId} screen is currently open")
                }
            } else if (currentScreen is Screen.GatewayErrorMoreInfo) {
                if(currentScreen.providerId.value == update.pluginId){
                    return PluginAutoupdateVetoerVerdict.Deny("Plugin ${update.pluginId} screen is currently open")
                }
            }
        }

        // Reached only when no current screen matched the update's plugin.
        return PluginAutoupdateVetoerVerdict.Allow
    }

}
