package com.jetbrains.toolbox.tools

import com.jetbrains.toolbox.common.StateMachine
import com.jetbrains.toolbox.common.StateMachineException
import com.jetbrains.toolbox.manager.tool.ToolManager
import com.jetbrains.toolbox.tools.model.ChannelEvent
import com.jetbrains.toolbox.tools.model.ChannelId
import com.jetbrains.toolbox.tools.model.State
import kotlin.reflect.KClass
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.collectLatest
import org.tinylog.kotlin.Logger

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

  /**
   * Drives the state machine of one channel while [scope] lives: each state it enters is handed
   * to [work], and the event the worker answers with is processed. A newer state cancels a worker
   * still running for the previous one, and an answer that comes once the channel has left the
   * state it was worked out for is dropped; a state without a worker waits for an event from
   * elsewhere (a request made through the tool manager).
   */
  suspend fun realTransitionWorker(
    stateMachine: StateMachine<State, ChannelEvent, ChannelEvent.Queueable, ChannelEvent.MultiQueueable>,
    channelId: ChannelId,
    toolManager: ToolManager,
    scope: CoroutineScope,
  ) {
    stateMachine.state.collectLatest { state ->
      val event = work(state) ?: return@collectLatest
      try {
        stateMachine.process(event)
      } catch (e: StateMachineException) {
        Logger.warn("Dropped the answer for a state $channelId has left: ${e.message}")
      }
    }
  }
}
