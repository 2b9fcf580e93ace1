package com.jetbrains.toolbox.tools

import com.jetbrains.toolbox.tools.model.ToolProcessEvent
import com.jetbrains.toolbox.tools.model.ToolProcessState
import kotlin.reflect.KClass

/**
 * Does the work of one state of a tool process (launching, discovering, exiting, ...) and answers
 * with the event that moves the process's state machine on, or null when there is none.
 */
interface ToolProcessStateWorker<S : ToolProcessState> {
  /** The state class this worker handles. */
  val state: KClass<S>

  suspend fun handle(state: S): ToolProcessEvent?
}
