/*
 * Logs the connection list at trace level, then passes each connection in list order to discovery.
 */
package com.jetbrains.toolbox.tools

import com.intellij.station.comms.services.IdeConnection
import org.tinylog.kotlin.Logger

private suspend fun ToolProcessManagerImpl.discoverConnections(value: Pair<Map<ToolProcessManagerImpl.ToolProcessId, ToolProcessManagerImpl.ToolProcessImpl>, List<IdeConnection>>) {
  Logger.trace("Discover ${value.second}")
  value.second.forEach {
    discovery(it)
  }
}
