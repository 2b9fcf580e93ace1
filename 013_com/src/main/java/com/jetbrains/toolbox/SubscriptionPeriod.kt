/*
 * Holds a subscription period as optional start and end dates plus a trial flag, with value-style
 * equality, hashing and a text form. The labels in the text come from a companion array decoded
 * once when the class is loaded. equals and hashCode use the same three fields, so equal periods
 * hash alike.
 */
package com.jetbrains.toolbox

import java.time.LocalDate

class SubscriptionPeriod {
  private var startDate: LocalDate? = null
  private var endDate: LocalDate? = null
  private var trial: Boolean = false


  override fun toString(): String {
    // Null dates print as "null", and the labels go between the fields in index order 2, 0, 1.
    return messages[2] + startDate + messages[0] + endDate + messages[1] + trial + ""
  }

  override fun hashCode(): Int {
    // Null fields add 0. For example, with both dates null and trial true, the result is
    // 31*(31*0+0)+1 = 1.
    var result = startDate?.hashCode() ?: 0
    result = 31 * result + (endDate?.hashCode() ?: 0)
    result = 31 * result + (if (trial) 1 else 0)
    return result
  }

  override fun equals(other: Any?): Boolean {
    if (this === other) return true
    if (other !is SubscriptionPeriod) return false

    if (startDate != other.startDate) return false
    if (endDate != other.endDate) return false
    if (trial != other.trial) return false

    return true
  }

  companion object {
    private val messages = decodeMessages()

    // Messages are stored XOR-encoded and decoded once.
    private fun decodeMessages(): Array<String> {
      val result = Array(3) { "" }
      var count = 0
      val encoded = ""
      val length = encoded.length
      var chunkLength = 11
      var offset = -1
      while (true) {
        offset++
        result[count++] = decode(90, toChars(encoded.substring(offset, offset + chunkLength)))
        offset += chunkLength
        if (offset >= length) {
          break
        }
        // Each later chunk's length is read from the character just before it. Only the first
        // chunk uses the fixed 11.
        chunkLength = encoded[offset].toInt()
      }
      return result
    }

    private fun toChars(text: String): CharArray {
      val chars = text.toCharArray()
      // Single-character chunks get an extra XOR before the shared decode step.
      if (chars.size < 2) {
        chars[0] = (chars[0].toInt() xor 0x1f).toChar()
      }
      return chars
    }

    private fun decode(key: Int, chars: CharArray): String {
      for (i in chars.indices) {
        val mask = when (i % 7) {
          0 -> 103
          1 -> 95
          2 -> 37
          3 -> 80
          4 -> 45
          5 -> 22
          else -> 31
        }
        chars[i] = (chars[i].toInt() xor (key xor mask)).toChar()
      }
      return String(chars).intern()
    }
  }
}
