package com.jetbrains.toolbox

import java.io.Closeable

class ScopedResource<T>(
  private val source: ReadableSignal<T>,
  private val handleId: Int
) : Closeable {

  // Releases this handle in the source
  fun release() {
    source.releaseHandle(handleId)
  }

  override fun close() {
    release()
  }
}
