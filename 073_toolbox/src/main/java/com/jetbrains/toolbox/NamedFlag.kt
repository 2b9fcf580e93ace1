/*
 * Holds a name and an enabled flag as a value type with serialization support. Equality and
 * hashing use both fields, and the companion writes them as elements 0 and 1. Decoding goes
 * through the constructor that takes a presence bitmask, whose bit order must match those element
 * indices. The text used in toString and in missing-field errors comes from a strings table
 * decoded in the companion.
 */
package com.jetbrains.toolbox

import kotlinx.serialization.MissingFieldException
import kotlinx.serialization.Serializable
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.CompositeEncoder
import kotlinx.serialization.internal.SerializationConstructorMarker

@Serializable
class NamedFlag {
  val name: String
  val enabled: Boolean

  constructor(name: String, enabled: Boolean) {
    this.name = name
    this.enabled = enabled
  }

  // Used when decoding; each bit of seen1 marks a property that was present.
  constructor(seen1: Int, name: String?, enabled: Boolean, serializationConstructorMarker: SerializationConstructorMarker?) {
    // Bit 0 means the name was present. If it is missing, the error names the field using a
    // decoded string instead of reading the null name.
    if ((seen1 and 1) == 0) throw MissingFieldException(strings[2])
    this.name = name!!
    // Bit 1 covers enabled; a primitive default would otherwise pass silently.
    if ((seen1 and 2) == 0) throw MissingFieldException(strings[5])
    this.enabled = enabled
  }

  override fun toString(): String = "${strings[3]}$name${strings[6]}$enabled"

  /**
   * Consistent with equals. For example, a name hash of 10 with enabled true gives 10 * 31 + 1 =
   * 311.
   */
  override fun hashCode(): Int = name.hashCode() * 31 + (if (enabled) 1 else 0)

  override fun equals(o: Any?): Boolean =
    this === o || o is NamedFlag && name == o.name && enabled == o.enabled

  companion object ProxyClass {
    // Strings are stored encrypted in two segments, each with its own seed.
    private val strings: Array<String> = run {
      val result = Array(8) { "" }
      var count = 0
      // The first segment starts with a 4-character chunk under seed 22, and the second with a
      // 14-character chunk under seed 75.
      for ((data, firstLength, seed) in arrayOf(Triple("", 4, 22), Triple("", 14, 75))) {
        var chunkLength = firstLength
        var pos = -1
        while (true) {
          pos++
          result[count++] = decrypt(seed, unmask(data.substring(pos, pos + chunkLength)))
          pos += chunkLength
          if (pos >= data.length) break
          chunkLength = data[pos].code
        }
      }
      result
    }

    @JvmStatic
    fun write(self: NamedFlag, output: CompositeEncoder, serialDesc: SerialDescriptor) {
      // The indices 0 and 1 must stay aligned with bits 0 and 1 of seen1 in the decoding
      // constructor.
      output.encodeStringElement(serialDesc, 0, self.name)
      output.encodeBooleanElement(serialDesc, 1, self.enabled)
    }

    private fun unmask(s: String): CharArray {
      val chars = s.toCharArray()
      // Only single-character chunks get the extra XOR with 0xa.
      if (chars.size < 2) chars[0] = (chars[0].code xor 0xa).toChar()
      return chars
    }

    private fun decrypt(seed: Int, chars: CharArray): String {
      for (i in chars.indices) {
        val mask = when (i % 7) {
          0 -> 121
          1 -> 87
          2 -> 53
          3 -> 65
          4 -> 17
          5 -> 30
          else -> 10
        }
        chars[i] = (chars[i].code xor (seed xor mask)).toChar()
      }
      return String(chars).intern()
    }
  }
}
