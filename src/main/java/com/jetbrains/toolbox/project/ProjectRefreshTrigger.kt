package com.jetbrains.toolbox.project

import kotlinx.coroutines.flow.SharedFlow

/**
 * Asks the project sources to look for projects again (at start, on request, when tools change).
 */
interface ProjectRefreshTrigger {
  val events: SharedFlow<Event>

  suspend fun emit(event: Event)

  enum class Event {
    SCAN,
  }
}
