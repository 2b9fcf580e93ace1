/*
 * Declares how the UI obtains plugin view models: a plugin list tied to a caller's UI scope, and
 * details for a single plugin id.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.platform.plugins.PluginId
import com.jetbrains.toolbox.viewmodel.PluginsListViewModel
import com.jetbrains.toolbox.viewmodel.gateway.AboutPluginViewModel
import kotlinx.coroutines.CoroutineScope

interface PluginViewManager {
    fun pluginsList(uiScope: CoroutineScope): PluginsListViewModel
    fun aboutPlugin(pluginId: PluginId): AboutPluginViewModel?
}
