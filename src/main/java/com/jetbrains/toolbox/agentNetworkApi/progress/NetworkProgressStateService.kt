/*
 * Declares an RPC service that streams one network progress's states and float values by its id,
 * and lets callers cancel or hide that progress.
 */
package com.jetbrains.toolbox.agentNetworkApi.progress

import com.jetbrains.toolbox.agentNetworkApi.progress.dto.NetworkProgressId
import com.jetbrains.toolbox.agentNetworkApi.progress.dto.NetworkProgressState
import com.jetbrains.toolbox.i18n.dto.LocalizableStringDto
import kotlinx.coroutines.flow.Flow
import kotlinx.rpc.annotations.Rpc

@Rpc
interface NetworkProgressStateService {
  fun getState(id: NetworkProgressId): Flow<NetworkProgressState>

  fun getValue(id: NetworkProgressId): Flow<Float>

  /**
   * Cancelling takes a title of type LocalizableStringDto.KeepAsIs along with the id.
   */
  suspend fun cancel(id: NetworkProgressId, title: LocalizableStringDto.KeepAsIs)

  suspend fun hide(id: NetworkProgressId)
}
