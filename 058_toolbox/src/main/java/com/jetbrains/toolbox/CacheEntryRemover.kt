package com.jetbrains.toolbox

import java.util.concurrent.locks.ReentrantReadWriteLock

/**
 * Removes the entry for [key] from the registry's listeners under the write lock and forwards
 * the value to [callback] only if that entry was still present.
 */
internal class CacheEntryRemover internal constructor(
    private val key: Int,
    private val registry: CallbackRegistry,
    private val callback: (Any?) -> Unit
) : (Any) -> Unit {
    override fun invoke(newValue: Any) = removeEntry(newValue = newValue)
    fun removeEntry(newValue: Any) {
        val lock: ReentrantReadWriteLock = registry.listenerRegistry.lock
        val readLock: ReentrantReadWriteLock.ReadLock = lock.readLock()
        // Read holds of this thread must be released before the write lock can be acquired.
        val readHoldCount: Int = if (lock.writeHoldCount == 0) lock.readHoldCount else 0
        for (index in 0 until readHoldCount) {
            readLock.unlock()
        }
        val writeLock: ReentrantReadWriteLock.WriteLock = lock.writeLock()
        writeLock.lock()
        val containsKey: Boolean = try {
            registry.listenerRegistry.listeners.remove(key) != null
        } finally {
            for (index in 0 until readHoldCount) {
                readLock.lock()
            }
            writeLock.unlock()
        }
        if (containsKey) callback.invoke(newValue)
    }
}
