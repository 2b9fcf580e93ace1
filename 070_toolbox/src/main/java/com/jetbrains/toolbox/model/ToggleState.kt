/*
 * Wraps one mutable boolean that is serialized under the element name "allow" and defaults to
 * false. The companion write leaves the element out when it holds the default, unless the encoder
 * asks for defaults. toString reads its prefix from a private string table that the companion
 * fills the first time it is used.
 */
package com.jetbrains.toolbox.model

import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.CompositeEncoder
import kotlin.jvm.JvmStatic

@kotlinx.serialization.Serializable
data class ToggleState(
  @kotlinx.serialization.SerialName("allow")
  var enabled: Boolean = false) {

  /**
   * The text is a table entry followed by the flag's value.
   */
  override fun toString(): String = (stringTable[3] + enabled + "")

  override fun hashCode(): Int {
    // Maps true to 1 and false to 0, which matches equals comparing only enabled.
    var result = if (enabled) 1 else 0
    return result
  }

  override fun equals(other: Any?): Boolean {
    if (this === other) return true
    if (other !is ToggleState) return false
    val other2 = other as ToggleState?
    return enabled == other2!!.enabled
  }

  companion object {
      @JvmStatic fun write(self: ToggleState, output: CompositeEncoder, serialDesc: SerialDescriptor) {
        // A false value is written only if shouldEncodeElementDefault returns true for element 0;
        // otherwise the output holds no element at all.
        if (self.enabled || output.shouldEncodeElementDefault(serialDesc, 0)) {
            output.encodeBooleanElement(serialDesc, 0, self.enabled)
        }
    }

    private val stringTable: Array<String>

    private fun toXorChars(_str: String): CharArray {
        val chars = _str.toCharArray()
        if (chars.size < 2) {
          // The extra XOR with 47 touches only one-character chunks.
          chars[0] = (chars[0].toInt() xor 47).toChar()
        }
        return chars
    }

    private fun decodeString(cryptKey: Int, encryptedChars: CharArray): String {
        var i = 0
        val max = encryptedChars.size
        while (i < max) {
          // Each char is XORed in place with cryptKey xor a constant chosen by i % 7, so index 3
          // uses 52 xor cryptKey.
          encryptedChars[i] = (encryptedChars[i].toInt() xor (cryptKey xor when(i%7) { 0 -> 31; 1 -> 14; 2 -> 11; 3 -> 52; 4 -> 95; 5 -> 120; else -> 47 })).toChar()
          i++
        }
        return String(encryptedChars).intern()
    }

    init {
        // Unpacks the string table: two encoded blocks of length-prefixed chunks, each block with its own key.
        val table = arrayOfNulls<String>(4)
        var count = 0
        var encoded = ""
        var chunkLength = 10
        var cryptKey = 49
        var secondBlock = false
        while (true) {
            var position = -1
            while (true) {
                position++
                val input = encoded.substring(position, position + chunkLength)
                table[count++] = decodeString(cryptKey, toXorChars(input))
                position += chunkLength
                if (position >= encoded.length) break
                // The char after each chunk is the next chunk's length, and the position++ on the
                // next pass skips it; the second block restarts with length 4 and key 83.
                chunkLength = encoded[position].code
            }
            if (secondBlock) break
            secondBlock = true
            encoded = ""
            chunkLength = 4
            cryptKey = 83
        }
        stringTable = table as Array<String>
      }
  }
}
