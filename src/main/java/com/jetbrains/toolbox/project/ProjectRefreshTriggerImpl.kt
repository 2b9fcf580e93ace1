package com.jetbrains.toolbox.project

import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow

/**
 * Passes refresh requests on to every collector. A request that arrives while one is still
 * pending joins it, since one scan answers both.
 */
class ProjectRefreshTriggerImpl : ProjectRefreshTrigger {
  private val _events = MutableSharedFlow<ProjectRefreshTrigger.Event>(
    extraBufferCapacity = 1,
    onBufferOverflow = BufferOverflow.DROP_OLDEST,
  )

  override val events: SharedFlow<ProjectRefreshTrigger.Event> = _events.asSharedFlow()

  override suspend fun emit(event: ProjectRefreshTrigger.Event) {
    _events.emit(event)
  }
}
