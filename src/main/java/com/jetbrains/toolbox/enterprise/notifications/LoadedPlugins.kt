/*
 * Records whether the loaded plugins are known. For Known, mapOrDefault applies the operation to
 * the map from plugin to build number; for Unknown, it returns the default.
 */
package com.jetbrains.toolbox.enterprise.notifications

import com.jetbrains.toolbox.BuildNumber
import com.jetbrains.toolbox.feed.PluginId

sealed class LoadedPlugins {
    data object Unknown : LoadedPlugins()
    data class Known(val loadedPlugins: Map<PluginId, BuildNumber?>) : LoadedPlugins()

    fun <T> mapOrDefault(default: T?, operation: (Map<PluginId, BuildNumber?>) -> T?): T? {
        return when (this) {
            Unknown -> default
            is Known -> operation(loadedPlugins)
        }
    }
}
