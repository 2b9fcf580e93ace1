/*
 * Exposes the ids of plugins that have connections as observable state.
 */
package com.jetbrains.toolbox.platform.plugins

import kotlinx.coroutines.flow.StateFlow

interface ActivePluginConnections {
  val pluginIdsWithConnections: StateFlow<Set<String>>
}
