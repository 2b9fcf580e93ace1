/*
 * Keeps callbacks in a ChangeNotifier's listener map, keyed by ids taken from its counter, and
 * makes every change under the notifier's write lock. Each method first gives up the current
 * thread's read holds, because a ReentrantReadWriteLock cannot upgrade a read hold to a write
 * hold. It then takes the write lock, changes the map, and retakes the same read holds before
 * releasing the write lock. register returns a ScopedHandle carrying the new id; registerSilently
 * wraps its callback in a RemoveAndNotifyAction that is given the id register will assign.
 */
package com.jetbrains.toolbox

import java.util.concurrent.locks.ReentrantReadWriteLock

class RequestRegistryImpl(val changeNotifier: ChangeNotifier<Any?>) : Flow {
   override fun register(callback: (Any?) -> Unit): ScopedHandle {
      val lock: ReentrantReadWriteLock = this.changeNotifier.lock;
      val readLock = lock.readLock();
      // Read holds of this thread are given up while the write lock is held and restored afterwards.
      val unlockReadLock = if (lock.writeHoldCount == 0) lock.readHoldCount else 0;

      for (readHoldCount in 0 until unlockReadLock) {
         readLock.unlock();
      }

      val writeLock = lock.writeLock();
      writeLock.lock();

      val id = try {
         // The id is the counter value before the increment, so ids go up by one with each
         // registration.
         val current = this.changeNotifier.counter;
         this.changeNotifier.listeners.put(this.changeNotifier.counter, callback);
         this.changeNotifier.counter = current + 1;
         current
      } finally {
         val size = unlockReadLock;

         for (i in 0 until size) {
            // Read holds are retaken while the write lock is still held, which is allowed as a
            // downgrade, so no other writer can get in between.
            readLock.lock();
         }

         writeLock.unlock();
      }

      return ScopedHandle(this, id);
   }

   override fun unregister(id: Int) {
      val lock: ReentrantReadWriteLock = this.changeNotifier.lock;
      val readLock = lock.readLock();
      val unlockReadLock = if (lock.writeHoldCount == 0) lock.readHoldCount else 0;

      for (readHoldCount in 0 until unlockReadLock) {
         readLock.unlock();
      }

      val writeLock = lock.writeLock();
      writeLock.lock();

      try {
         this.changeNotifier.listeners.remove(id);
      } finally {
         for (i in 0 until unlockReadLock) {
            readLock.lock();
         }

         writeLock.unlock();
      }
   }

   override fun registerSilently(callback: (Any?) -> Unit) {
      val lock: ReentrantReadWriteLock = this.changeNotifier.lock;
      val readLock = lock.readLock();
      val unlockReadLock = if (lock.writeHoldCount == 0) lock.readHoldCount else 0;

      for (readHoldCount in 0 until unlockReadLock) {
         readLock.unlock();
      }

      val writeLock = lock.writeLock();
      writeLock.lock();

      try {
         // Reading the counter and registering under the same write lock makes this id match the
         // one register assigns. The nested register sees a nonzero writeHoldCount, so it releases
         // no read holds.
         val id = this.changeNotifier.counter;
         this.register(RemoveAndNotifyAction(id, this, callback));
      } finally {
         for (i in 0 until unlockReadLock) {
            readLock.lock();
         }

         writeLock.unlock();
      }

   }
}
