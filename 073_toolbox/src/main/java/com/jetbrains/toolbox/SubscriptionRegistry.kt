package com.jetbrains.toolbox

import kotlinx.coroutines.runBlocking

/**
 * Exposes a MutableFlow as a ReadOnlyFlow. subscribe stores a handler under the flow's next id.
 * unsubscribe removes a handler by that id. post replays the signals already collected.
 */
class SubscriptionRegistry<T> internal constructor(private val flow: MutableFlow<T>):ReadOnlyFlow<T> {
    override fun subscribe(handler: suspend (T) -> Unit): ResourceLease<T> {
        // The id is read before the increment, so the lease carries the key the handler was stored
        // under.
        val id = flow.nextId.also {

            flow.handlers[flow.nextId] = handler
            flow.nextId++
        }
        return ResourceLease(this, id)    }

    override fun unsubscribe(subscription: Int) {
        flow.handlers.remove(subscription)
    }

    override fun post(handler: suspend (T) -> Unit) {
        // Blocks the calling thread until the handler has run on every collected signal, in order.
        runBlocking {
            for (signal in flow.collectedSignals) {
                handler(signal)
            }
        }
    }
}
