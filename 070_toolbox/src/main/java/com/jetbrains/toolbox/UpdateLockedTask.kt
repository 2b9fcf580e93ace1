/*
 * Clears the pending task and runs a model check under the lock, blocking until it ends.
 */
package com.jetbrains.toolbox

import kotlin.concurrent.withLock
import kotlinx.coroutines.runBlocking

internal suspend fun ModelCheckScheduler.lockedTask(progress: TaskProgress) {
  var model = updateStorage.getModel()
  lock.withLock {
    pendingTask = null
    runBlocking {
      checkModels(model, progress)
    }
  }
}
