/*
 * Creates numbered progress objects and broadcasts each one to collectors of progresses before
 * handing it to the caller. withProgress builds on createProgress and closes the progress through
 * use once the action returns or throws.
 */
package com.jetbrains.toolbox

import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow

class ProgressManager {

  /**
   * Ids start at 1 and stay unique across threads for this manager.
   */
  private val myIdGenerator = AtomicInteger()
  /**
   * With no replay or buffer, emit suspends until current collectors take the value, and later
   * collectors never see it.
   */
  private val _progresses = MutableSharedFlow<ActionProgress>()
  val progresses: SharedFlow<ActionProgress> = _progresses.asSharedFlow()

  suspend fun createProgress(
    taskName: String,
    type: ActionProgress.ProgressType = ActionProgress.ProgressType.NORMAL,
    cancelable: Boolean = true
  ): ActionProgress {
    val progress = ActionProgress(
      myIdGenerator.incrementAndGet(),
      taskName, type, cancelable
    )
    _progresses.emit(progress)
    return progress
  }

  suspend inline fun <R> withProgress(
    taskName: String,
    type: ActionProgress.ProgressType = ActionProgress.ProgressType.NORMAL,
    cancelable: Boolean = true,
    action: (ActionProgress) -> R
  ): R {
    return createProgress(taskName, type, cancelable).use { action(it) }
  }
}
