package com.jetbrains.toolbox.tools.model

import kotlinx.coroutines.flow.StateFlow

/**
 * A running (or starting, or ended) process of a tool, as its own state machine follows it.
 */
interface ToolProcess {
  val state: StateFlow<ToolProcessState>

  /** Asks the process to exit; [forced] kills it instead of asking. */
  suspend fun shutdown(forced: Boolean)
}
