/*
 * Gives write-locked access to a Signal's listener table. put3 stores a listener under the next
 * counter value and returns a ScopedResource holding that handle. remove2 drops a handle, and
 * store registers a listener wrapped in a CacheEntryRemover. Each operation first releases the
 * read holds of the current thread, since a read hold cannot be upgraded to the write lock, and
 * restores them afterwards.
 */
package com.jetbrains.toolbox

class LockedCache<T> internal constructor(private val signal: Signal<T>) : ReadableSignal<T> {
   override fun put3(listener: (T) -> Unit) : ScopedResource<T>
   {
       val l = Signal.getLock(this.signal)
       val readLock = l.readLock()
       // Read holds are released only when this thread holds no write lock. For example, two
       // nested reads give depth 2, so there are two unlocks and then two relocks.
       val depth = if (l.writeHoldCount == 0) l.readHoldCount else 0

       // Read locks held by this thread are released so the write lock can be taken, then restored.
       (0 until depth).forEach { _ -> readLock.unlock() }
       val writeLock = l.writeLock()
       writeLock.lock()
       val handle: Int
       try {
           // The handle is the counter value before the increment, so handles run 0, 1, 2 and so
           // on, and remove2 never lowers the counter.
           handle = Signal.getListenerCount(this.signal)
           Signal.getListeners(this.signal).put(Signal.getListenerCount(this.signal), listener)
           Signal.setListenerCount(this.signal, Signal.getListenerCount(this.signal) + 1)
       } finally {
           (0 until depth).forEach { _ -> readLock.lock() }
           writeLock.unlock()
       }

       return ScopedResource(this, handle)
   }

    override fun remove2(index: Int) {
        val l = Signal.getLock(this.signal)
        val readLock = l.readLock()
        val depth = if (l.writeHoldCount == 0) l.readHoldCount else 0

        (0 until depth).forEach { _ -> readLock.unlock() }
        val writeLock = l.writeLock()
        writeLock.lock()
        try {
            Signal.getListeners(this.signal).remove(index)
        } finally {
            (0 until depth).forEach { _ -> readLock.lock() }
            writeLock.unlock()
        }

    }

    override fun store(listener: (T) -> Unit)
    {
        val l = Signal.getLock(this.signal)
        val readLock = l.readLock()
         val depth = if (l.writeHoldCount == 0) l.readHoldCount else 0

         (0 until depth).forEach { _ -> readLock.unlock() }
         val writeLock = l.writeLock()
         writeLock.lock()
         try {
             // The wrapper is told the handle it will be registered under.
             val handle = Signal.getListenerCount(this.signal)
             // put3 re-enters the write lock this thread already holds, so the handle read here is
             // the one put3 assigns.
             put3(CacheEntryRemover(handle, this, listener))
         } finally {
             (0 until depth).forEach { _ -> readLock.lock() }
             writeLock.unlock()
         }

     }
}
