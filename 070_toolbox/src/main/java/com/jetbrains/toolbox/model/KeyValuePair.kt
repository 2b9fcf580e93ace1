/*
 * Holds an immutable pair of strings that kotlinx.serialization reads and writes through
 * KeyValuePairSerializer. Decoding ends in the bitmask constructor, which rejects input lacking
 * either field. Encoding goes through the companion write, which emits key at element 0 and value
 * at element 1. The companion fills a private string table on first use, and both toString and the
 * missing-field errors read from it.
 */
package com.jetbrains.toolbox.model

import kotlinx.serialization.MissingFieldException
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.CompositeEncoder
import kotlinx.serialization.internal.SerializationConstructorMarker
import kotlin.jvm.JvmStatic

@kotlinx.serialization.Serializable(com.jetbrains.toolbox.model.KeyValuePairSerializer::class)
data class KeyValuePair(val key: String, val value: String) {

  /**
   * Bit 1 of seen1 marks the key as read and bit 2 the value. With seen1 = 1 the key check passes
   * and the value check throws MissingFieldException. The serializer's sequential path passes
   * Integer.MAX_VALUE, so both checks pass.
   */
  constructor(
    seen1: Int,
    key: String?,
    value: String?,
    serializationConstructorMarker: SerializationConstructorMarker?
  ) : this(
    if ((seen1 and 1) == 0) throw MissingFieldException(stringTable[1]) else key!!,
    if ((seen1 and 2) == 0) throw MissingFieldException(stringTable[5]) else value!!
  )

  override fun toString(): String = (stringTable[2] + key + stringTable[3] + value + "")

  override fun hashCode(): Int {
    var result = key.hashCode()
    // Multiplying by 31 before adding the value hash makes (a, b) and (b, a) usually hash apart,
    // and it agrees with equals, which compares both fields.
    result = result * 31 + value.hashCode()
    return result
  }

  override fun equals(other: Any?): Boolean {
    if (this === other) return true
    if (other !is KeyValuePair) return false
    val other2 = other as KeyValuePair?
    return key == other2!!.key && value == other2.value
  }

  companion object {
      /**
       * Both fields are always written, and the indices must line up with the element order in
       * KeyValuePairSerializer.descriptor.
       */
      @JvmStatic fun write(self: KeyValuePair, output: CompositeEncoder, serialDesc: SerialDescriptor) {
        output.encodeStringElement(serialDesc, 0, self.key)
        output.encodeStringElement(serialDesc, 1, self.value)
    }

    private val stringTable: Array<String>

    private fun toXorChars(_str: String): CharArray {
        val chars = _str.toCharArray()
        if (chars.size < 2) {
          // Only a one-character chunk gets this extra XOR with 81; longer chunks pass through
          // unchanged.
          chars[0] = (chars[0].toInt() xor 81).toChar()
        }
        return chars
    }

    private fun decodeString(cryptKey: Int, encryptedChars: CharArray): String {
        var i = 0
        val max = encryptedChars.size
        while (i < max) {
          // Each char is XORed in place with cryptKey combined with a constant chosen by i % 7, so
          // index 8 uses 57 xor cryptKey.
          encryptedChars[i] = (encryptedChars[i].toInt() xor (cryptKey xor when(i%7) { 0 -> 15; 1 -> 57; 2 -> 98; 3 -> 60; 4 -> 34; 5 -> 47; else -> 81 })).toChar()
          i++
        }
        return String(encryptedChars).intern()
    }

    init {
        // Unpacks the string table: two encoded blocks of length-prefixed chunks, each block with its own key.
        val table = arrayOfNulls<String>(9)
        var count = 0
        var encoded = ""
        var chunkLength = 5
        var cryptKey = 125
        var secondBlock = false
        while (true) {
            var position = -1
            while (true) {
                position++
                val input = encoded.substring(position, position + chunkLength)
                table[count++] = decodeString(cryptKey, toXorChars(input))
                position += chunkLength
                if (position >= encoded.length) break
                // The char just after a chunk gives the next chunk's length, and the position++ at
                // the top of the loop steps over that char.
                chunkLength = encoded[position].code
            }
            if (secondBlock) break
            secondBlock = true
            encoded = ""
            chunkLength = 7
            cryptKey = 33
        }
        stringTable = table as Array<String>
      }
  }
}
