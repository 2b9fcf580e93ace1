/*
 * Wraps a handle and treats its stored revision number as the instance's identity: equality, hash
 * code and ordering all come from getRevision, which reads an entry from the handle and falls back
 * to zero. Two instances with the same revision are therefore equal even when their handles
 * differ.
 */
package com.jetbrains.toolbox

import com.a.a.c.j.fR

/**
 * Wraps [handle] and compares instances by the revision stored in it.
 */
class Revision(val handle: fR) : Comparable<Revision> {
  companion object {
    private val strings: Array<String?> = arrayOfNulls<String>(3).also { array ->
      unpack(array, 0, "", 4, 104)
    }

    // Splits a packed segment into length-prefixed chunks and decodes each chunk with [key].
    private fun unpack(target: Array<String?>, start: Int, segment: String, firstLength: Int, key: Int): Int {
      var index = start
      var length = firstLength
      var position = -1
      while (true) {
        position++
        target[index++] = decode(key, prepare(segment.substring(position, position + length)))
        position += length
        if (position >= segment.length) return index
        length = segment[position].code
      }
    }

    private fun prepare(chunk: String): CharArray {
      val chars = chunk.toCharArray()
      if (chars.size < 2) {
        chars[0] = (chars[0].code xor 0x52).toChar()
      }
      return chars
    }

    private fun decode(key: Int, chars: CharArray): String {
      for (index in chars.indices) {
        val mask = when (index % 7) {
          0 -> 57
          1 -> 27
          2 -> 92
          3 -> 31
          4 -> 71
          5 -> 27
          else -> 82
        }
        chars[index] = (chars[index].code xor (key xor mask)).toChar()
      }
      return String(chars).intern()
    }
  }

  /**
   * Checks whenever the revision is set.
   */
  fun hasRevision(): Boolean {
    // Zero, the fallback for a missing value, and negative numbers both count as unset.
    return getRevision() > 0
  }

  /**
   * @return extracted and cast revision or zero.
   */
  fun getRevision(): Int {
    return getIntOr(handle.a(strings[1]), 0)
  }

  override fun equals(other: Any?): Boolean {
    if (other !is Revision) return false
    return getRevision() == other.getRevision()
  }

  override fun hashCode(): Int {
    // Returns the revision itself so that it agrees with equals.
    return getRevision()
  }

  /**
   * The sign of the difference gives the order; for example, revisions 7 and 3 yield 4, so 7 sorts
   * after 3.
   */
  override fun compareTo(other: Revision): Int {
    return getRevision() - other.getRevision()
  }
}
