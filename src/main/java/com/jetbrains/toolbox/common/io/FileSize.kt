/*
 * Wraps a byte count in an inline serializable value with kibibyte conversion, addition and
 * human-readable formatting through humanFileSize.
 */
package com.jetbrains.toolbox.common.io

import com.jetbrains.toolbox.common.formatting.humanFileSize
import kotlinx.serialization.Serializable

/**
 * [bytes] - size of a given file in bytes
 */
@JvmInline
@Serializable
value class FileSize(val bytes: Long) {
  /**
   * Integer division truncates, so 1536 bytes gives 1 kibibyte.
   */
  val kibibytes: Long get() = bytes / 1024L

  companion object {
    val ZERO: FileSize = 0.bytes
  }

  override fun toString(): String = toString(0)
  fun toString(precision: Int): String = humanFileSize(bytes, precision)

  operator fun plus(other: FileSize) = FileSize(bytes + other.bytes)

  fun isZero(): Boolean = bytes == 0L
}
