/*
 * While holding the registry's lock, removes one key from the registry's entries and discards it
 * from its queue, so other code that takes the same lock never sees one change without the other.
 */
package com.jetbrains.toolbox

import java.util.concurrent.locks.Lock

internal class RemoveWithLockAction(
    private val registry: InstallRegistry,
    private val key: String,
    private val cache: ProgressTask
) : (Unit) -> Unit {
    override fun invoke(u: Unit) {
        removeEntry(u)
    }

    fun removeEntry(unit: Unit) {
        val lock: Lock = InstallRegistry.getLock(registry)
        lock.lock()
        try {
            InstallRegistry.getEntries(registry).remove(key)
            InstallRegistry.getQueue(registry).discard(key)
        } finally {
            lock.unlock()
        }
    }
}
