package com.jetbrains.toolbox.gateway.pluginImpl

import com.jetbrains.toolbox.gateway.DevEnvironmentId
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * Holds, per environment, the progress of the client tools being installed for it: the plugin's
 * client helper reports it, the environment's wrapper shows it.
 */
class ClientProgressAggregator {
  sealed interface ClientProgressStatus {
    /** No client is being installed. */
    data object Absent : ClientProgressStatus

    /** A client is being installed, with no known progress. */
    data object Indefinite : ClientProgressStatus

    /** A client is being installed; [value] is between 0 and 1. */
    data class Value(val value: Double) : ClientProgressStatus
  }

  private val progresses = ConcurrentHashMap<DevEnvironmentId, MutableStateFlow<ClientProgressStatus>>()

  private fun state(id: DevEnvironmentId) = progresses.computeIfAbsent(id) { MutableStateFlow(ClientProgressStatus.Absent) }

  fun getProgress(id: DevEnvironmentId): StateFlow<ClientProgressStatus> = state(id)

  fun setProgress(id: DevEnvironmentId, status: ClientProgressStatus) {
    state(id).value = status
  }
}
