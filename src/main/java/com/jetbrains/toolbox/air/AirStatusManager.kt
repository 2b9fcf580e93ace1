package com.jetbrains.toolbox.air

import com.jetbrains.toolbox.tools.model.ChannelId
import kotlinx.coroutines.flow.StateFlow

/**
 * Tracks the running Air instances of the installed Air channels.
 */
interface AirStatusManager {
  /** The status of each channel whose Air instance runs. */
  val status: StateFlow<Map<ChannelId, AirStatus>>

  /** Asks the Air instance of [channelId] to shut down; false when it could not be asked. */
  suspend fun shutdown(channelId: ChannelId): Boolean
}
