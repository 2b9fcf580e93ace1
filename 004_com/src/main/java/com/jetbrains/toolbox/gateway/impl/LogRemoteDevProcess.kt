/*
 * Finds and logs the first running process on a channel once one appears. It watches the channel's
 * process list, turns each list into a list of the processes' current states, and suspends until a
 * non-empty list arrives.
 */
package com.jetbrains.toolbox.gateway.impl

import com.jetbrains.toolbox.tools.model.ChannelId
import com.jetbrains.toolbox.tools.model.pidOrNull
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flatMapLatest
import org.tinylog.kotlin.Logger

// Waits until the channel has at least one running process and logs the first one.
@OptIn(ExperimentalCoroutinesApi::class)
private suspend fun RemoteToolLaunchManager.logRemoteDevProcess(channelId: ChannelId) {
  // flatMapLatest drops the old combined flow whenever the process list changes, so only states of
  // the newest list are awaited.
  val remoteDevProcess = toolProcessManager.getProcessesForChannel(channelId).flatMapLatest { processes ->
    combine(processes.map { it.state }) { states -> states.toList() }
  }
      .first { it.isNotEmpty() }

  // The element taken is a state rather than a process, and the pid is read from it.
  val remoteDevProcess1 = remoteDevProcess.first()
  Logger.info("Found process running in remote dev mode (pid: ${remoteDevProcess1.pidOrNull}, channelId: $channelId)")
}
