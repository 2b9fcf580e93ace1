/*
 * Implements Subscribable by adding to and removing from a ScopeHelper's handler map, returning
 * the ids wrapped in ChannelCloser.
 */
package com.jetbrains.toolbox

import kotlinx.coroutines.runBlocking

class SignalHost<T> internal constructor(private val helper: ScopeHelper<T>) : Subscribable<T> {
    override fun subscribe(handler: suspend (T) -> Unit): ChannelCloser<T> {
        val id = helper.nextId
        // The handler is stored under the id read just before, then the counter moves on.
        helper.handlers[helper.nextId] = handler
        helper.nextId = helper.nextId + 1
        return ChannelCloser(this, id)
    }

    override fun unsubscribe(subscription: Int) {
        // Removing an id that is absent does nothing.
        helper.handlers.remove(subscription)
    }

    override fun observe(handler: suspend (T) -> Unit) {
        // Blocks the calling thread until subscribe returns, and drops the ChannelCloser.
        runBlocking {
            subscribe(handler)
        }
    }
}
