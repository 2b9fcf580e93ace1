package com.jetbrains.toolbox.ex.io

import kotlinx.io.Buffer
import kotlinx.io.readByteArray

/**
 * An immutable byte buffer that keeps the last [maxSize] bytes written to it: appending gives a new
 * buffer and leaves this one as it was, so a reader can hold on to a value while the writer goes on.
 */
class PersistentBuffer private constructor(val maxSize: Int, private val bytes: ByteArray) {
  constructor(maxSize: Int) : this(maxSize, ByteArray(0))

  init {
    require(maxSize > 0) { "maxSize must be positive: $maxSize" }
  }

  val size: Int get() = bytes.size

  /**
   * A new buffer with all the bytes of [source] appended (they are taken out of [source]); the oldest
   * bytes are dropped beyond [maxSize].
   */
  fun transferFrom(source: Buffer): PersistentBuffer {
    val added = source.readByteArray()
    if (added.isEmpty()) return this
    val all = bytes + added
    val kept = if (all.size > maxSize) all.copyOfRange(all.size - maxSize, all.size) else all
    return PersistentBuffer(maxSize, kept)
  }

  /** The bytes as UTF-8 text. */
  fun asString(): String = bytes.decodeToString()

  override fun toString(): String = asString()
}
