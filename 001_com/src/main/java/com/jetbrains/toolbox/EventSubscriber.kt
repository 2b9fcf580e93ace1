/*
 * Registers and removes suspending handlers in a shared HandlerRegistry, keying each by the
 * registry's running count and returning a ReleaseHandle carrying that key.
 */
package com.jetbrains.toolbox

import kotlinx.coroutines.runBlocking

internal class EventSubscriber<T>(private val holder: HandlerRegistry<T>) : Subscribable<T> {

    override fun subscribe(handler: SuspendingEventHandler<T>): ReleaseHandle {
        // count only increases here, so this class never reissues a removed key.
        val nativeHandle = holder.count
        holder.handlers[holder.count] = handler
        holder.count++
        return ReleaseHandle(this, nativeHandle)
    }

    override fun unsubscribe(subscription: Int) {
        holder.handlers.remove(subscription)
    }

    override fun observe(handler: SuspendingEventHandler<T>) {
        runBlocking {
            subscribe(handler)
        }
    }
}
