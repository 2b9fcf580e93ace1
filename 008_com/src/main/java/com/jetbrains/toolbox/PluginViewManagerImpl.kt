/*
 * Implementation of PluginViewManager with an empty body that only holds a plugin manager and a
 * scope.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.gateway.PluginManager
import kotlinx.coroutines.CoroutineScope

class PluginViewManagerImpl(
    private val pluginManager: PluginManager,
    private val coroutineScope: CoroutineScope
) : PluginViewManager {

}
