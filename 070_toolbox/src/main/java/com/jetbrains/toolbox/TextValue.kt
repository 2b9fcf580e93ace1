/*
 * A serializable protocol message that wraps a single text value. Equality and hashing compare
 * that text. toString prefixes it with entry 1 of a private table, which the companion init fills
 * by XOR-decoding chunked data. The companion's write encodes the inherited ProtocolMessage fields
 * and then the text at element index 0.
 */
package com.jetbrains.toolbox

import kotlinx.serialization.Serializable
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.CompositeEncoder
import kotlin.jvm.JvmStatic

@Serializable
public class TextValue(public val text: String) : ProtocolMessage() {
  public override fun toString(): String = "${strings[1]}$text"
  public override fun hashCode(): Int = text.hashCode()
  /**
   * Two instances are equal exactly when their text strings are equal, matching hashCode on the
   * line above.
   */
  public override fun equals(other: Any?): Boolean = this === other || other is TextValue && text ==
      other.text
  public companion object TextValueCompanion {
    private val strings: Array<String?>
    
    /**
     * The mask cycles every seven chars: index 9 gives 9 % 7 = 2, so that char is XORed with 2 XOR
     * key XOR... more precisely with key XOR 40. The decoded chars are written back into the same
     * array, and the string is interned.
     */
    private fun decodeChars(i: Int, toCharArray: CharArray): String {
      for(index in 0..toCharArray.size - 1)
        toCharArray[index] = (toCharArray[index].code xor (i xor when(index % 7) {
                0 -> 18
                1 -> 17
                2 -> 40
                3 -> 86
                4 -> 1
                5 -> 33
                else -> 82
              })).toChar()
      return String(toCharArray).intern()
    }
    
    /**
     * A chunk shorter than two chars has its only char XORed with 82, the same value as the mask
     * used at index 6.
     */
    private fun toXorChars8(s: String): CharArray {
      val toCharArray = s.toCharArray()
      if (toCharArray.size < 2)
        toCharArray[0] = (toCharArray[0].code xor 82).toChar()
      return toCharArray
    }
    
    @JvmStatic
    public fun write(
      input: TextValue,
      output: CompositeEncoder,
      serialDesc: SerialDescriptor,
    ) {
      // The inherited fields come before the text, so a decoder must read elements in this same
      // order.
      ProtocolMessage.write(input, output, serialDesc)
      output.encodeStringElement(serialDesc, 0, input.text)
    }
    
    // Decodes the string table: two encoded blocks, each a sequence of
    // chunks whose length is stored in the char following the previous chunk.
    init {
      // The six slots are filled sequentially across both blocks; a seventh chunk would index past
      // the end.
      val decoded = arrayOfNulls<String>(6)
      var count = 0
      var data = ""
      var chunkLength = 11
      var position = -1
      var key = 56
      var lastBlock = false
      while(true) {
        // Starting at -1 makes the first chunk begin at 0. Later increments skip the length char
        // that sits after each chunk.
        position++
        val chunk = toXorChars8(data.substring(position, position + chunkLength))
        decoded[count++] = decodeChars(key, chunk)
        position += chunkLength
        // A char that remains after a chunk is the length of the next chunk; this block ends only
        // when position reaches data.length.
        if (position < data.length) {
          chunkLength = data[position].code
          continue
        }
        if (lastBlock)
          break
        // The switch to the second block happens once: it resets position and sets a chunk length
        // of 11 and a key of 2.
        data = ""
        chunkLength = 11
        position = -1
        key = 2
        lastBlock = true
      }
      strings = decoded
    }
  }
}
