/*
 * Removes its id from the shared slot on cancel or close, so use blocks unsubscribe.
 */
package com.jetbrains.toolbox

import java.io.Closeable

class Subscription<T>(private val slot: Slot<T>, private val id: Int) : Closeable {
  fun cancel() {
    slot.remove(id)
  }

  override fun close() {
    cancel()
  }
}
