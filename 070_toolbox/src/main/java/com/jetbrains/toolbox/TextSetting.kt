/*
 * A serializable protocol message that carries one text value. Equality and hashing depend only on
 * that text. toString puts an entry from a private string table in front of the text. The
 * companion builds that table once in its init and also provides write, which encodes the
 * inherited ProtocolMessage fields before the text. Because the companion is initialized on first
 * access, the table is ready before toString reads it.
 */
package com.jetbrains.toolbox

import kotlinx.serialization.Serializable
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.CompositeEncoder
import kotlin.jvm.JvmStatic

@Serializable
public class TextSetting(public val text: String) : ProtocolMessage() {
  public override fun toString(): String = "${strings[3]}$text"
  public override fun hashCode(): Int = text.hashCode()
  /**
   * Equality compares only text, which keeps it consistent with hashCode; the identity check
   * returns early when both sides are the same object.
   */
  public override fun equals(other: Any?): Boolean = this === other || other is TextSetting && text ==
      other.text
  public companion object TextSettingCompanion {
    private val strings: Array<String?>
    
    /**
     * Each char is XORed in place with i XOR a mask chosen by index mod 7; for example index 8
     * gives 8 % 7 = 1, so the mask is 88. The result is interned, so equal table entries share one
     * String instance.
     */
    private fun decodeChars(i: Int, toCharArray: CharArray): String {
      for(index in 0..toCharArray.size - 1)
        toCharArray[index] = (toCharArray[index].code xor (i xor when(index % 7) {
                0 -> 14
                1 -> 88
                2 -> 89
                3 -> 125
                4 -> 30
                5 -> 70
                else -> 90
              })).toChar()
      return String(toCharArray).intern()
    }
    
    /**
     * Only a one-char chunk gets an extra XOR with 90, the same value as the index-6 mask; longer
     * chunks pass through unchanged.
     */
    private fun toXorChars7(s: String): CharArray {
      val toCharArray = s.toCharArray()
      if (toCharArray.size < 2)
        toCharArray[0] = (toCharArray[0].code xor 90).toChar()
      return toCharArray
    }
    
    @JvmStatic
    public fun write(
      input: TextSetting,
      output: CompositeEncoder,
      serialDesc: SerialDescriptor,
    ) {
      // The base fields are written first and the text goes to element index 0, so this order must
      // match the descriptor's element numbering.
      ProtocolMessage.write(input, output, serialDesc)
      output.encodeStringElement(serialDesc, 0, input.text)
    }
    
    // Decodes the string table: two encoded blocks, each a sequence of
    // chunks whose length is stored in the char following the previous chunk.
    init {
      // Each chunk fills the next slot through count++, so the two blocks together must produce at
      // most six chunks.
      val decoded = arrayOfNulls<String>(6)
      var count = 0
      var data = ""
      var chunkLength = 8
      var position = -1
      var key = 32
      var lastBlock = false
      while(true) {
        // position starts at -1, so the first chunk begins at 0; after that, each increment steps
        // past the length char. For example, a length of 8 covers chars 0..7, char 8 holds the
        // next length, and the next chunk starts at 9.
        position++
        val chunk = toXorChars7(data.substring(position, position + chunkLength))
        decoded[count++] = decodeChars(key, chunk)
        position += chunkLength
        if (position < data.length) {
          chunkLength = data[position].code
          continue
        }
        // lastBlock is set only when switching to the second block, so the loop ends after that
        // block's final chunk.
        if (lastBlock)
          break
        // The second block restarts at its own beginning with its own first chunk length and key.
        data = ""
        chunkLength = 6
        position = -1
        key = 93
        lastBlock = true
      }
      strings = decoded
    }
  }
}
