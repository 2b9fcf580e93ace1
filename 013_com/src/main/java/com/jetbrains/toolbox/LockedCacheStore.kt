/*
 * Stores subscribers in the shared EventBus map under consecutive integer keys, changing the map
 * only under the bus write lock, and returns a ResourceCloser holding the new key.
 */
package com.jetbrains.toolbox

import kotlin.concurrent.write
import kotlin.jvm.Za.ZR3

internal class LockedCacheStore(private val bus: EventBus) : ObservableSource {
    override fun subscribe(subscriber: ZR3<*, *>): ResourceCloser {
        var key: Int
        bus.lock.write {
            // The key comes from count, which is then incremented, so count 3 stores at 3 and
            // leaves 4.
            key = bus.count
            bus.listeners[key] = subscriber
            bus.count = bus.count + 1
        }
        return ResourceCloser(this, key)
    }

    override fun setPriority(cost: Int) {
        bus.lock.write {
            // Removes whatever listener is stored under the given number as key.
            bus.listeners.remove(cost)
        }
    }

    override fun unsubscribe(subscriber: ZR3<*, *>) {
        bus.lock.write {
            // Registers the subscriber wrapped together with the key it will be stored under
            subscribe(CacheEntryRemover(bus.count, this, subscriber))
        }
    }
}
