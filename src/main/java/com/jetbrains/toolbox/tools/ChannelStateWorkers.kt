package com.jetbrains.toolbox.tools

import com.jetbrains.toolbox.tools.model.ChannelEvent
import com.jetbrains.toolbox.tools.model.State
import kotlin.reflect.KClass

/**
 * All the state workers, found by the class of the state they handle: the worker of the state's
 * own class, or else the first one that handles a supertype of it.
 */
class ChannelStateWorkers(workers: List<ChannelStateWorker<*>>) {
  private val all: List<ChannelStateWorker<*>> = workers
  private val workers: Map<KClass<*>, ChannelStateWorker<*>> = workers.associateBy { it.state }

  /**
   * Runs the worker of [state]'s class and gives its event, or null when no worker handles that
   * state (the state then waits for an event from elsewhere).
   */
  suspend fun work(state: State): ChannelEvent? {
    @Suppress("UNCHECKED_CAST")
    val worker = (workers[state::class] ?: all.firstOrNull { it.state.isInstance(state) }) as ChannelStateWorker<State>?
      ?: return null
    return worker.handle(state)
  }
}
