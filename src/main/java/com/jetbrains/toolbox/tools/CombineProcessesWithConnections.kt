/*
 * Pairs the process map with the list of IDE connections unchanged, giving discoverConnections one
 * value to take the connection list from.
 */
package com.jetbrains.toolbox.tools

import com.intellij.station.comms.services.IdeConnection

private suspend fun combineProcessesWithConnections(
  processes: Map<ToolProcessManagerImpl.ToolProcessId, ToolProcessManagerImpl.ToolProcessImpl>,
  connections: List<IdeConnection>
): Pair<Map<ToolProcessManagerImpl.ToolProcessId, ToolProcessManagerImpl.ToolProcessImpl>, List<IdeConnection>> =
  processes to connections
