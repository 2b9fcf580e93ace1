/*
 * Marks the assistant's in-progress response as done in storage, under NonCancellable so the
 * change still runs when the caller has been cancelled.
 */
package com.jetbrains.toolbox.ai.chat.kernel

import com.jetbrains.toolbox.ai.chat.entities.ChatStorageEntity
import fleet.kernel.change
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext
import org.tinylog.kotlin.Logger

internal suspend fun assistantResponseFinished(
  storage: ChatStorageEntity,
) {
  Logger.debug { "assistant response finished" }
  withContext(NonCancellable) {
    change {
      storage.assistantProgressDone()
    }
  }
}
