/*
 * Matches running tool processes that have no channel id to channels in the tools model by
 * installation directory, and sends each match its channel id through its state machine.
 */
package com.jetbrains.toolbox.tools

import com.jetbrains.toolbox.tools.model.channelIdOrNull
import com.jetbrains.toolbox.tools.model.connectionOrNull
import kotlinx.coroutines.flow.collectLatest
import okio.Path.Companion.toPath

private suspend fun ToolProcessManagerImpl.collectInjectChannelIds(processes: Map<ToolProcessManagerImpl.ToolProcessId, ToolProcessManagerImpl.ToolProcessImpl>) {
  // The process states are read only once here. Processes without an installation directory are
  // dropped, and when two processes share a path, toMap keeps the last one.
  val procsWithoutChannel = processes.values.filter { it.stateMachine.state.value.channelIdOrNull == null }.mapNotNull {
    val installationDirectory = it.stateMachine.state.value.connectionOrNull?.intelliJToolInformation?.installationDirectory
    if (installationDirectory != null) {
      installationDirectory.toPath() to it
    } else {
      null
    }
  }.toMap()

  toolManager.model.collectLatest { toolsModel ->
    injectChannelIds(toolsModel, procsWithoutChannel)
  }

  throw IllegalStateException("SharedFlow never completes, this call should never return.")
}
