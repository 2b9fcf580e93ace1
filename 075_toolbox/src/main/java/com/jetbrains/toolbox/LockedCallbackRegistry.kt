/*
 * Adds and removes callbacks in the owner's listener map under the owner's read-write lock. Each
 * method first drops the calling thread's read holds and takes the write lock. It then changes the
 * map, and retakes the read holds before releasing the write lock. Keys come from owner.version,
 * which register raises by one each time, so each registration gets a new id.
 */
package com.jetbrains.toolbox

import kotlin.jvm.a.vq

class LockedCallbackRegistry internal constructor(
    private val owner: ListenerRegistry<*>
) : CallbackRegistry {

    override fun register(callback: vq): ResourceCloser {
        // Read holds must be released before the write lock can be taken; they are restored afterwards.
        val readLock = owner.lock
        // Read holds are dropped only when the write lock is not already held. With 2 read holds
        // and no write hold, 2 unlocks run here and 2 relocks run in finally.
        val lockRepeats = if (readLock.writeHoldCount == 0) readLock.readHoldCount else 0
        val lockerReadX = readLock.readLock()
        repeat(lockRepeats) { lockerReadX.unlock() }

        val writeLock = owner.lock.writeLock()
        writeLock.lock()

        try {
            // With version 5, the callback is stored under 5, version becomes 6, and the returned
            // closer carries 5.
            val newKey = owner.version
            owner.listeners[newKey] = callback
            owner.version = newKey + 1
            return ResourceCloser(this, newKey)
        } finally {
            // Read holds are retaken while the write lock is still held, so no other writer runs
            // in between.
            repeat(lockRepeats) { lockerReadX.lock() }
            writeLock.unlock()
        }
    }

    override fun unregister(id: Int) {
        val readLock = owner.lock
        val lockRepeats = if (readLock.writeHoldCount == 0) readLock.readHoldCount else 0
        val lockerReadX = readLock.readLock()
        repeat(lockRepeats) { lockerReadX.unlock() }

        val writeLock = owner.lock.writeLock()
        writeLock.lock()

        try {
            // A missing id leaves the map unchanged.
            owner.listeners.remove(id)
        } finally {
            repeat(lockRepeats) { lockerReadX.lock() }
            writeLock.unlock()
        }
    }

    override fun add(callback: vq) {
        val readLock = owner.lock
        val lockRepeats = if (readLock.writeHoldCount == 0) readLock.readHoldCount else 0
        val lockerReadX = readLock.readLock()
        repeat(lockRepeats) { lockerReadX.unlock() }

        val writeLock = owner.lock.writeLock()
        writeLock.lock()

        try {
            // The key equals what register will assign next, because version cannot change while
            // this write lock is held; register then reenters the lock.
            val key = owner.version
            val action = CacheEvictionAction(key, this, callback)
            register(action)
        } finally {
            repeat(lockRepeats) { lockerReadX.lock() }
            writeLock.unlock()
        }
    }

}
