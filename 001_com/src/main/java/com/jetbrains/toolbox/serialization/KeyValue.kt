/*
 * Pairs a required key string with a required value string, with value equality, a text form and
 * field writing. writeSelf always writes both fields, key at index 0 and value at index 1. The
 * four-argument constructor rebuilds an instance from a seen bit mask. It throws bn with the
 * missing field's table entry when a field's bit is clear. That table is filled once by unpack,
 * prepare and decrypt.
 */
package com.jetbrains.toolbox.serialization

import c.b.Gq
import c.b.b.GB
import c.b.bn
import c.b.c.Hb
import c.b.d.Ij

@Gq
public class KeyValue(
  public val key: String,
  public val value: String,
) {
  /**
   * Table entries 1 and 3 go before key and before value.
   */
  public override fun toString(): String = "${STRINGS[1]}$key${STRINGS[3]}$value${""}"

  public override fun hashCode(): Int {
    var result = key.hashCode()
    // Example: a key hash of 2 and a value hash of 5 give 31 * 2 + 5 = 67.
    result = 31 * result + value.hashCode()
    return result
  }

  public override fun equals(other: Any?): Boolean {
    if (this === other) return true
    if (other !is KeyValue) return false
    if (key != other.key) return false
    if (value != other.value) return false
    return true
  }

  /**
   * The checks run left to right, so when both bits are clear, bn gets key's entry 8. Example:
   * seen = 1 passes key, then throws bn with entry 0 for value.
   */
  public constructor(
    seen: Int,
    key: String?,
    value: String?,
    serializationConstructorMarker: Ij?,
  ) : this(requireField(seen, 1, key, STRINGS[8]),
    requireField(seen, 2, value, STRINGS[0]))

  public companion object {
    @JvmStatic
    public fun writeSelf(self: KeyValue, output: Hb, desc: GB) {
      // Neither field has a default, so both are written every time, in index order.
      output.a(desc, 0, self.key)
      output.a(desc, 1, self.value)
    }

    // Encrypted string table, decoded once when the class is loaded
    @Suppress("UNCHECKED_CAST")
    private val STRINGS: Array<String> = run {
      val strings = arrayOfNulls<String>(9)
      // Nine slots in all, and the second call starts where the first one stops.
      val count = unpack(strings, 0, "", 8, 4)
      unpack(strings, count, "", 4, 41)
      strings as Array<String>
    }

    private fun requireField(
      seen: Int,
      mask: Int,
      value: String?,
      name: String,
    ): String {
      // The mask picks one field's bit, and a clear bit throws bn with that field's name entry.
      if ((seen and mask) == 0) throw bn(name)
      // A set bit with a null value throws NullPointerException here.
      return value!!
    }

    // Splits a blob into length-prefixed chunks and decrypts each one into the table
    private fun unpack(strings: Array<String?>, start: Int, blob: String, firstLength: Int, key: Int): Int {
      // The first chunk is 8 chars here, and each later length is the code of the char just before
      // that chunk.
      var count = start
      var length = firstLength
      var offset = 0
      while (true) {
        strings[count++] = decrypt(key, prepare(blob.substring(offset, offset + length)))
        offset += length
        if (offset >= blob.length) return count
        length = blob[offset].code
        offset++
      }
    }

    private fun prepare(chunk: String): CharArray {
      val chars = chunk.toCharArray()
      if (chars.size < 2) {
        // The extra XOR with 0x49 applies only to chunks of one char.
        chars[0] = (chars[0].code xor 0x49).toChar()
      }
      return chars
    }

    private fun decrypt(key: Int, chars: CharArray): String {
      for (index in chars.indices) {
        // Example: index 6 falls to else, so that char is XORed with key xor 73.
        val mask = when (index % 7) {
          0 -> 57
          1 -> 117
          2 -> 120
          3 -> 115
          4 -> 71
          5 -> 115
          else -> 73
        }
        chars[index] = (chars[index].code xor (key xor mask)).toChar()
      }
      return String(chars).intern()
    }
  }
}
