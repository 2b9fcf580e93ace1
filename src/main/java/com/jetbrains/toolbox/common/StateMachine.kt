package com.jetbrains.toolbox.common

import kotlin.reflect.KClass
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * A state machine whose transitions are looked up by the classes of the current state and of the
 * event. [process] applies an event now or throws [StateMachineException]; [queue] keeps an event
 * that does not apply yet until a later state accepts it (a [MultiQueueableEvent] may be queued
 * several times, other queueable events once).
 */
interface StateMachine<State : Any, Event : Any, QueueableEvent : Event, MultiQueueableEvent : QueueableEvent> {
  val state: StateFlow<State>
  val events: SharedFlow<TransitionEvent<State, Event>>

  fun process(event: Event)

  fun queue(event: QueueableEvent)

  class Builder<State : Any, Event : Any, QueueableEvent : Event, MultiQueueableEvent : QueueableEvent>(
    private val initialState: State,
    private val multiQueueableEventClass: KClass<out MultiQueueableEvent>,
  ) {
    @PublishedApi
    internal val transitions: MutableMap<KClass<out State>, MutableMap<KClass<out Event>, Transition<State, Event, State>>> =
      mutableMapOf()

    inline fun <reified S : State> state(block: StateBuilder<S>.() -> Unit) {
      StateBuilder<S>(transitions.getOrPut(S::class) { mutableMapOf() }).block()
    }

    fun build(): StateMachine<State, Event, QueueableEvent, MultiQueueableEvent> =
      StateMachineImpl(transitions.mapValues { it.value.toMap() }, initialState, multiQueueableEventClass)

    inner class StateBuilder<S : State>(
      @PublishedApi internal val stateTransitions: MutableMap<KClass<out Event>, Transition<State, Event, State>>,
    ) {
      /** The handler runs with the current state as receiver and the event as argument. */
      inline fun <reified E : Event> on(noinline handler: S.(E) -> State) {
        @Suppress("UNCHECKED_CAST")
        stateTransitions[E::class] = Transition { state, event -> handler(state as S, event as E) }
      }
    }
  }

  companion object {
    fun <State : Any, Event : Any, QueueableEvent : Event, MultiQueueableEvent : QueueableEvent> build(
      initialState: State,
      multiQueueableEventClass: KClass<out MultiQueueableEvent>,
      block: Builder<State, Event, QueueableEvent, MultiQueueableEvent>.() -> Unit,
    ): StateMachine<State, Event, QueueableEvent, MultiQueueableEvent> =
      Builder<State, Event, QueueableEvent, MultiQueueableEvent>(initialState, multiQueueableEventClass).apply(block).build()
  }
}

inline fun <State : Any, Event : Any, QueueableEvent : Event, reified MultiQueueableEvent : QueueableEvent> stateMachine(
  initialState: State,
  noinline block: StateMachine.Builder<State, Event, QueueableEvent, MultiQueueableEvent>.() -> Unit,
): StateMachine<State, Event, QueueableEvent, MultiQueueableEvent> =
  StateMachine.build(initialState, MultiQueueableEvent::class, block)

/** Computes the state that follows [state] on [event]. */
fun interface Transition<in S, in E, out R> {
  fun transit(state: S, event: E): R
}

/** Thrown by [StateMachine.process] when the current state has no transition for the event. */
class StateMachineException(message: String) : IllegalStateException(message)
