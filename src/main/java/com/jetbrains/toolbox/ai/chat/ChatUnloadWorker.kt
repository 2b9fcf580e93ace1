/*
 * After waiting the given delay, marks a chat's load marker for unload inside a kernel change,
 * unless it still counts active requests.
 */
package com.jetbrains.toolbox.ai.chat

import com.jetbrains.toolbox.ai.chat.entities.ChatLoadMarkerEntity

import fleet.kernel.change

import kotlin.Pair
import kotlin.time.Duration

import kotlinx.coroutines.delay

import org.tinylog.kotlin.Logger

private suspend fun chatUnloadWorker(delayBeforeUnloadingUnusedChat: Duration, marker: Pair<ChatLoadMarkerEntity, Int>) {
  val (markerEntity) = marker
  delay(delayBeforeUnloadingUnusedChat)
  change {
    // The count is read after the delay, so requests added in the meantime prevent the unload.
    if (markerEntity.requestCount <= 0) {
      Logger.info { "Load marker for ${markerEntity.session.id} marked for unload on timeout" }
      markerEntity.setUnloadScheduled()
    }
  }
}
