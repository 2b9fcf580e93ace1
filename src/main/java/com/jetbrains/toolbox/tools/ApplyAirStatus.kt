/*
 * For each channel with an air status, finds the process whose current state carries that channel
 * id and sends its state machine an Error status if the air status has an error, otherwise Ok.
 */
package com.jetbrains.toolbox.tools

import com.jetbrains.toolbox.air.AirStatus
import com.jetbrains.toolbox.tools.model.ChannelId
import com.jetbrains.toolbox.tools.model.ToolProcessEvent
import com.jetbrains.toolbox.tools.model.channelIdOrNull

private suspend fun applyAirStatus(value: Pair<Map<ToolProcessManagerImpl.ToolProcessId, ToolProcessManagerImpl.ToolProcessImpl>, Map<ChannelId, AirStatus>>) {
  val (processes, airStatuses) = value
  airStatuses.forEach { (channelId, airStatus) ->
    val proc = processes.values.find { it.state.value.channelIdOrNull == channelId }
    if (proc != null) {
      if (airStatus.error != null) {
        proc.stateMachine.process(ToolProcessEvent.Status(ToolProcessEvent.Status.ProcState.Error, emptySet(), null))
      } else {
        proc.stateMachine.process(ToolProcessEvent.Status(ToolProcessEvent.Status.ProcState.Ok, emptySet(), null))
      }
    }
  }
}
