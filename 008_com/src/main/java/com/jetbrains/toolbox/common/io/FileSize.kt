/*
 * Wraps a byte count in a serializable inline value with addition, zero checks, a kibibyte view,
 * and human-readable text through humanFileSize.
 */
package com.jetbrains.toolbox.common.io

import com.jetbrains.toolbox.common.formatting.humanFileSize
import kotlinx.serialization.Serializable

@Serializable
@JvmInline
value class FileSize(private val bytes: Long) {

  companion object {
    val ZERO: FileSize = 0.bytes
  }

  /**
   * Integer division truncates, so 2047 bytes gives 1.
   */
  val kibibytes: Long
    get() = bytes / 1024

  override fun toString(): String {
    return toString(0)
  }

  fun toString(precision: Int): String {
    return humanFileSize(bytes, precision)
  }

  operator fun plus(other: FileSize): FileSize {
    return FileSize(this.bytes + other.bytes)
  }

  fun isZero(): Boolean {
    return bytes == 0L
  }

  /**
   * A negative count is neither zero nor not-zero.
   */
  fun isNotZero(): Boolean {
    return bytes > 0L
  }
}
