/*
 * Holds a string key and an optional string value as a serializable pair. A static write routine
 * emits both elements to a composite encoder, skipping any element left at its default unless the
 * encoder asks for defaults. A private string table is filled once when the companion initializes
 * and supplies the text that toString places around the two fields.
 */
package com.jetbrains.toolbox.serialization

import c.b.Serializable
import c.b.b.SerialDescriptor
import c.b.c.CompositeEncoder
import c.b.d.StringSerializer

@Serializable
class KeyValueEntry(
  val key: String = "",
  var value: String? = null
) {
  companion object {
    // String table: two blocks of length-prefixed pieces, each piece XOR-masked with its block key
    @Suppress("UNCHECKED_CAST")
    private val strings: Array<String> = run {
      val table = arrayOfNulls<String>(6)
      // The first block fills slots from 0 and returns the next free slot, where the second block
      // starts writing, so the two calls must run in this order.
      val count = decodeBlock("", 10, 110, table, 0)
      decodeBlock("", 6, 22, table, count)
      table as Array<String>
    }

    @JvmField
    val Companion = KeyValueEntryCompanion()


    @JvmStatic
    fun write(self: KeyValueEntry, output: CompositeEncoder, serialDesc: SerialDescriptor) {
      var shouldEncodeElementDefault = false

      // Element 0 is written when the key is not its default empty string; an empty key is written
      // only if the encoder reports that defaults should be encoded for index 0.
      if (self.key != "") {
        output.encodeStringElement(serialDesc, 0, self.key)
      } else {
        shouldEncodeElementDefault = output.shouldEncodeElementDefault(serialDesc, 0)
        if (shouldEncodeElementDefault) {
          output.encodeStringElement(serialDesc, 0, self.key)
        }
      }

      // A null value counts as the default, so element 1 follows the same rule; the nullable
      // encode path lets a null go out when defaults are requested.
      if (self.value != null) {
        output.encodeNullableSerializableElement(serialDesc, 1, StringSerializer, self.value)
      } else {
        shouldEncodeElementDefault = output.shouldEncodeElementDefault(serialDesc, 1)
        if (shouldEncodeElementDefault) {
          output.encodeNullableSerializableElement(serialDesc, 1, StringSerializer, self.value)
        }
      }
    }

    /**
     * The first piece has the given length, and each later piece is preceded by one char whose
     * code is its length; the return is the next free slot. Example: firstLength 3 on a 7-char
     * block decodes chars 0-2, reads char 3 as length 3, decodes chars 4-6, and returns start + 2.
     */
    private fun decodeBlock(block: String, firstLength: Int, key: Int, out: Array<String?>, start: Int): Int {
      var index = start
      var offset = 0
      var length = firstLength
      while (true) {
        out[index++] = decode(key, block.substring(offset, offset + length))
        offset += length
        if (offset >= block.length) {
          return index
        }
        length = block[offset].code
        offset++
      }
    }

    /**
     * Each char is XORed with the key combined with a mask chosen by position modulo 7, so char 7
     * reuses char 0's mask; a one-char piece gets an extra XOR first, and the result is interned.
     */
    private fun decode(key: Int, piece: String): String {
      val chars: CharArray = piece.toCharArray()
      if (chars.size < 2) {
        chars[0] = (chars[0].code xor 0x2a).toChar()
      }
      for (idx in chars.indices) {
        val mask = when (idx % 7) {
          0 -> 99
          1 -> 49
          2 -> 9
          3 -> 77
          4 -> 70
          5 -> 43
          else -> 42
        }
        chars[idx] = (chars[idx].code xor (key xor mask)).toChar()
      }
      return chars.concatToString().intern()
    }

  }

  override fun toString(): String = buildString {
    append(strings[5])
    append(key)
    append(strings[1])
    append(value)
    append("")
  }

  /**
   * Uses the same two fields that equals compares; a null value adds 0 through the nullable
   * hashCode.
   */
  override fun hashCode(): Int = (key.hashCode() * 31 + value.hashCode())

  override fun equals(other: Any?): Boolean {
    if (this === other) return true
    if (other !is KeyValueEntry) return false
    // Both fields are compared by value, so a null value matches only another null value.
    return key == other.key && value == other.value
  }

}
