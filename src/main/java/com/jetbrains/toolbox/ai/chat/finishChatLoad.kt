/*
 * Records on its marker that a chat load finished, then suspends until unloading is scheduled.
 */
package com.jetbrains.toolbox.ai.chat

import com.jetbrains.toolbox.ai.chat.entities.ChatLoadMarkerEntity
import com.jetbrains.toolbox.ai.chat.entities.ChatStorageEntity

import fleet.kernel.change
import fleet.kernel.waitFor

import org.tinylog.kotlin.Logger

internal suspend fun finishChatLoad(marker: ChatLoadMarkerEntity, sessionId: String) {
  change {
    Logger.info { "Load done for $sessionId" }
    marker.setDone(ChatStorageEntity.findFor(sessionId))
  }
  // Returns only once unloadScheduled reads true, holding the caller until then.
  waitFor { marker.unloadScheduled }
}
