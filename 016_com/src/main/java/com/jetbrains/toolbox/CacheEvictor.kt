/*
 * Removes one entry by key from the holder's shared listener map under its write lock, then passes
 * the eviction reason to the callback only if an entry was actually removed.
 */
package com.jetbrains.toolbox

import java.util.concurrent.locks.ReentrantReadWriteLock

internal class CacheEvictor(private val key: Int,
                            private val holder: CacheHolder,
                            private val onEvicted: (Any) -> Unit) : (Any) -> Unit {

    override fun invoke(reason: Any) {
        val lock: ReentrantReadWriteLock = CacheStore.getLock(holder.outer)
        val rl: ReentrantReadWriteLock.ReadLock = lock.readLock()
        // Read holds are released so the write lock can be taken, and restored afterwards.
        val holds: Int = if (lock.writeHoldCount == 0) lock.readHoldCount else 0
        for (i in 0 until holds) {
            rl.unlock()
        }
        val wl: ReentrantReadWriteLock.WriteLock = lock.writeLock()
        wl.lock()
        val removed: Boolean = try {
            CacheStore.getListeners(holder.outer).remove(key) != null
        } finally {
            for (i in 0 until holds) {
                rl.lock()
            }
            // Read holds are taken back before the write lock is released, a downgrade this lock
            // allows, so no other writer can get in between.
            wl.unlock()
        }
        if (removed) {
            onEvicted(reason)
        }
    }
}
