/*
 * Removes the listener stored under pageId from the store's bus while holding the bus's write
 * lock. The callback gets the payload only if an entry was actually removed, so repeated calls for
 * the same page fire it at most once.
 */
package com.jetbrains.toolbox

internal class CacheEntryRemover(
  val pageId: Int,
  val cacheStore: LockedCacheStore,
  val callback: (Any) -> Unit,
) : (Any) -> Unit {
  override fun invoke(payload: Any) {
    removeEntry(payload)
  }

  fun removeEntry(payload: Any): Unit {
    val lock = cacheStore.bus.lock
    val readLock = lock.readLock()

    // Read locks held by this thread are released while the write lock is taken.
    val readHoldCount = if (lock.writeHoldCount != 0) {
      // A thread that already holds the write lock can take it again, so it has no read locks to
      // drop.
      0
    } else {
      lock.readHoldCount
    }

    repeat(readHoldCount) {
      readLock.unlock()
    }

    val writeLock = lock.writeLock()
    writeLock.lock()

    val wasRemoved: Boolean
    try {
      wasRemoved = cacheStore.bus.listeners.remove(pageId) != null
    } finally {
      repeat(readHoldCount) {
        readLock.lock()
      }

      // The read locks are taken back before the write lock is released, which
      // ReentrantReadWriteLock allows as a downgrade.
      writeLock.unlock()
    }

    if (wasRemoved) {
      callback(payload)
    }
  }
}
