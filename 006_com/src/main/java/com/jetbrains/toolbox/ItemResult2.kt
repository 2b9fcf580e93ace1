/*
 * Carries one result: whether it is active, an optional feed item and a notification status.
 * Equals and hashCode are both built from all three fields, so equal results also hash alike.
 * toString joins the fields with labels from a four-entry table, which is decoded once per class
 * load from two packed strings in turn.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.model.FeedItem2

class ItemResult2(
  private val active: Boolean,
  val item: FeedItem2?,
  val status: Notification
) {
  companion object {
    // Decodes the string table: the first part with key 125, the second part with key 87
    private val strings: Array<String> = run {
      val table = arrayOfNulls<String>(4)
      var index = 0
      var data = ""
      var length = data.length
      var chunkLength = '*'.code
      var offset = -1
      var key = 125
      var secondPart = false
      while (true) {
        offset++
        table[index++] = decrypt(key, prepareChars(data.substring(offset, offset + chunkLength)))
        offset += chunkLength
        // The character after each chunk gives the next chunk's length. When the current string
        // runs out, the first pass switches to the second string and the second pass ends the
        // loop.
        if (offset < length) {
          chunkLength = data[offset].code
          continue
        }
        if (secondPart) break
        data = ""
        length = data.length
        chunkLength = '\u0005'.code
        offset = -1
        key = 87
        secondPart = true
      }
      @Suppress("UNCHECKED_CAST")
      (table as Array<String>)
    }

    private fun prepareChars(s: String): CharArray {
      val chars = s.toCharArray()
      if (chars.size < 2) {
        chars[0] = (chars[0].code xor 0x79).toChar()
      }
      return chars
    }

    private fun decrypt(key: Int, chars: CharArray): String {
      for (i in chars.indices) {
        val mask = when (i % 7) {
          0 -> 18
          1 -> 62
          2 -> 90
          3 -> 101
          4 -> 37
          5 -> 121
          else -> 121
        }
        chars[i] = (chars[i].code xor (key xor mask)).toChar()
      }
      return String(chars).intern()
    }
  }

  override fun toString(): String {
    // A null item still prints, because string concatenation turns it into the text null.
    return strings[0] + active + strings[3] + item + strings[1] + status + ""
  }

  override fun hashCode(): Int {
    // For example, active true, item null and status hash h give 31 * (31 * 1 + 0) + h = 961 + h.
    return (31 * (31 * (if (active) 1 else 0) + (item?.hashCode() ?: 0))) + status.hashCode()
  }

  override fun equals(other: Any?): Boolean {
    if (this === other) return true
    if (other !is ItemResult2) return false
    if (active != other.active) return false
    if (item != other.item) return false
    return status == other.status
  }
}
