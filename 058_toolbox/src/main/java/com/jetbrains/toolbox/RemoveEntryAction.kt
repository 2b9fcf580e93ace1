/*
 * Removes a key from both the registry's entries and its key queue while holding the registry
 * lock, so other lock holders see both changes together.
 */
package com.jetbrains.toolbox

import java.util.concurrent.locks.Lock

internal class RemoveEntryAction(
    private val registry: TaskRegistry,
    private val key: String,
    private val listener: Connection
) : (Unit) -> Unit {

    override fun invoke(u: Unit) = removeEntry(u)

    fun removeEntry(u: Unit) {
        val lock: Lock = registry.lock
        lock.lock()
        try {
            registry.entries.remove(key)
            registry.keyQueue.discard(key)
        } finally {
            lock.unlock()
        }
    }
}
