/*
 * Edits a CacheStore's listener map and id counter under the store's write lock, so ids stay
 * unique and publish never runs while the map is changing.
 */
package com.jetbrains.toolbox

import kotlin.concurrent.write

class CacheHolder<T> internal constructor(private val owner: CacheStore<T>) : EntryIndex<T> {
  override fun register(listener: (T) -> Unit): PooledResource<T> {
    return owner.lock.write {
      // Ids only increase, and unregister frees none of them, so an id is never reused.
      val id = owner.nextId
      owner.listeners[id] = listener
      owner.nextId = id + 1
      PooledResource(this, id)
    }
  }

  override fun unregister(id: Int) {
    owner.lock.write {
      owner.listeners.remove(id)
    }
  }

  override fun addListener(listener: (T) -> Unit) {
    owner.lock.write {
      val id = owner.nextId
      // Because the write lock is reentrant, register can take it again here, and it assigns the
      // same id that was just read.
      register(CacheEvictor(id, this, listener))
    }
  }
}
