package com.jetbrains.toolbox.common.io

import com.jetbrains.toolbox.common.formatting.humanFileSize
import kotlinx.serialization.Serializable
import kotlin.jvm.JvmInline

/**
 * We can represent exact size of folder structure by long only (maximum file size
 * of about 9 exabytes).
 */
@Serializable
@JvmInline
value class FileSize(private val bytes: Long) {
  /**
   * Integer division truncates: 1023 bytes gives 0 and 2047 gives 1.
   */
  val kibibytes get() = bytes / 1024
  val isZero get() = bytes == 0.toLong()

  override fun toString(): String {
    return toString(0)
  }

  fun toString(precision: Int): String {
    return bytes.humanFileSize(precision)
  }

  companion object {
    val ZERO = 0.bytes
  }

  operator fun plus(other: FileSize): FileSize {
    // Long addition wraps silently on overflow.
    return FileSize(bytes + other.bytes)
  }
}
