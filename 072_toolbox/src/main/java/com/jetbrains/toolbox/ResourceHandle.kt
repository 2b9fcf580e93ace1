/*
 * Wraps one slot of an Observable so that closing the handle, for example in a use block, releases
 * that slot.
 */
package com.jetbrains.toolbox

import java.io.Closeable

class ResourceHandle<T>(private val source: Observable<T>, private val slot: Int) : Closeable {

  fun release() {
    source.release(slot)
  }

  override fun close() {
    release()
  }
}
