/*
 * Marks a chat load as done by attaching the storage entity found for the session to the load
 * marker. It then suspends until the marker reports that an unload is scheduled.
 */
package com.jetbrains.toolbox.ai.chat

import com.jetbrains.toolbox.ai.chat.entities.ChatLoadMarkerEntity
import com.jetbrains.toolbox.ai.chat.entities.ChatStorageEntity
import fleet.kernel.change
import fleet.kernel.waitFor
import kotlinx.coroutines.CoroutineScope
import org.tinylog.kotlin.Logger

private class MarkChatLoadDone(
  private val marker: ChatLoadMarkerEntity,
  private val sessionId: String,
) {
  suspend operator fun invoke(scope: CoroutineScope) {
    change {
      Logger.info { "Load done for $sessionId" }
      marker.setDone(ChatStorageEntity.findFor(sessionId))
    }
    // The done state is committed before this wait begins, so the caller stays suspended until
    // another change sets unloadScheduled.
    waitFor { marker.unloadScheduled }
  }
}
