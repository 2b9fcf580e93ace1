/*
 * Runs a lock-free state machine whose transition table is keyed by the current state's class and
 * then the event's class. Each applied transition is announced as a TransitionEvent. process
 * applies an event at once or throws, while queue parks events until some later state accepts
 * them.
 */
package com.jetbrains.toolbox.common

import kotlin.reflect.KClass
import kotlinx.atomicfu.atomic
import kotlinx.atomicfu.getAndUpdate
import kotlinx.atomicfu.update
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow

class StateMachineImpl<State : Any, Event : Any, QueueableEvent : Event, MultiQueueableEvent : QueueableEvent>(
    private val transitions: Map<KClass<out State>, Map<KClass<out Event>, Transition<State, Event, State>>>,
    initialState: State,
    private val multiQueueableEventClass: KClass<out MultiQueueableEvent>,
) : StateMachine<State, Event, QueueableEvent, MultiQueueableEvent> {

    private val _state = MutableStateFlow(initialState)
    override val state: StateFlow<State> = _state.asStateFlow()

    /**
     * tryEmit never suspends, so once eight events sit unread by a subscriber, further
     * notifications are not delivered.
     */
    private val _events = MutableSharedFlow<TransitionEvent<State, Event>>(extraBufferCapacity = 8)
    override val events: SharedFlow<TransitionEvent<State, Event>> = _events.asSharedFlow()

    private val pendingEvents = atomic<List<QueueableEvent>>(emptyList())

    override fun process(event: Event) {
        // Unlike queue, an event with no transition from the current state throws
        // StateMachineException.
        if (!processSingle(event)) {
            throw StateMachineException("${event::class.simpleName} is not supported in state ${_state.value::class.simpleName}")
        }
        processPending()
    }

    override fun queue(event: QueueableEvent) {
        pendingEvents.update { evts ->
            if (multiQueueableEventClass.isInstance(event) || event !in evts) {
                evts + event
            } else {
                evts
            }
        }
        processPending()
    }

    private fun processSingle(event: Event): Boolean {
        while (true) {
            val oldState = _state.value
            // The lookup matches the exact class, so subclasses need their own entries.
            val stateTransitions = transitions[oldState::class] ?: return false
            val transition = stateTransitions[event::class] ?: return false
            // transit may run more than once for one event if another thread changes the state
            // before the compare-and-set.
            val newState = transition.transit(oldState, event)
            if (_state.compareAndSet(oldState, newState)) {
                _events.tryEmit(TransitionEvent(oldState, newState, event))
                return true
            }
        }
    }

    // Repeats while some queued events could be applied, keeping the rest in front of newly queued ones
    private fun processPending() {
        var unprocessedPending: List<QueueableEvent>
        do {
            // Example: pending [A, B] where only B fits now and A fits after B. The first pass
            // applies B and keeps [A]. The second applies A. The third finds nothing and stops.
            val oldPending = pendingEvents.getAndUpdate { emptyList() }
            unprocessedPending = oldPending.filterNot(::processSingle)
            pendingEvents.update { recentlyQueued -> unprocessedPending + recentlyQueued }
        } while (unprocessedPending.size != oldPending.size)
    }
}
