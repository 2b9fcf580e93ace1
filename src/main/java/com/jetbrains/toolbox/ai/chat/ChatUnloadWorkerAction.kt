/*
 * Waits a delay in milliseconds, then in one change block marks the load marker for unload if its
 * request count is zero or less; the pair's Int is ignored.
 */
package com.jetbrains.toolbox.ai.chat

import com.jetbrains.toolbox.ai.chat.entities.ChatLoadMarkerEntity
import fleet.kernel.change
import kotlinx.coroutines.delay
import org.tinylog.kotlin.Logger

internal class ChatUnloadWorkerAction(
  private val delayBeforeUnloadingUnusedChat: Long
) {
  suspend operator fun invoke(data: Pair<ChatLoadMarkerEntity, Int>) {
    val (marker, _) = data
    delay(delayBeforeUnloadingUnusedChat)
    change {
      // The count is read only after the delay, so a count raised during the wait prevents the
      // unload flag.
      if (marker.requestCount <= 0) {
        Logger.info {
          "Load marker for ${marker.session.id} marked for unload on timeout"
        }
        marker.setUnloadScheduled()
      }
    }
  }
}
