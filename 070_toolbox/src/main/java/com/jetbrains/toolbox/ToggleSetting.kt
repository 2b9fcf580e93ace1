/*
 * A serializable protocol message that pairs an on/off flag with a text label. Equality and
 * hashing use both fields. toString interleaves them with entries 2 and 5 of a private table,
 * which the companion init fills by XOR-decoding two chunked blocks. The companion's write encodes
 * the inherited ProtocolMessage fields, then enabled at element index 0, then label at index 1.
 */
package com.jetbrains.toolbox

import kotlinx.serialization.Serializable
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.CompositeEncoder
import kotlin.jvm.JvmStatic

@Serializable
public class ToggleSetting(public val enabled: Boolean, public val label: String) : ProtocolMessage() {
  /**
   * Both table entries are read after the companion's init has run, so the table is fully
   * populated by the time this line executes.
   */
  public override fun toString(): String = "${strings[2]}$enabled${strings[5]}$label"
  /**
   * enabled maps to 1 or 0 before multiplying; for example, true with a label hash of h gives 31 +
   * h, while false gives just h.
   */
  public override fun hashCode(): Int = (if (enabled) 1 else 0) * 31 + label.hashCode()
  public override fun equals(other: Any?): Boolean = this === other || other is ToggleSetting
      && enabled == other.enabled && label == other.label
  public companion object ToggleSettingCompanion {
    private val strings: Array<String?>
    
    /**
     * The mask depends on index mod 7: index 13 gives 13 % 7 = 6, which uses the default branch,
     * so that char is XORed with key XOR 64. The array is changed in place, and the string is
     * interned.
     */
    private fun decodeChars(i: Int, toCharArray: CharArray): String {
      for(index in 0..toCharArray.size - 1)
        toCharArray[index] = (toCharArray[index].code xor (i xor when(index % 7) {
                0 -> 41
                1 -> 41
                2 -> 84
                3 -> 91
                4 -> 59
                5 -> 113
                else -> 64
              })).toChar()
      return String(toCharArray).intern()
    }
    
    /**
     * Only single-char chunks receive an extra XOR with 64, matching the index-6 mask; all other
     * chunks are returned as is.
     */
    private fun toXorChars6(s: String): CharArray {
      val toCharArray = s.toCharArray()
      if (toCharArray.size < 2)
        toCharArray[0] = (toCharArray[0].code xor 64).toChar()
      return toCharArray
    }
    
    @JvmStatic
    public fun write(
      input: ToggleSetting,
      output: CompositeEncoder,
      serialDesc: SerialDescriptor,
    ) {
      // The element indices 0 for enabled and 1 for label must match the descriptor, and the base
      // fields are written ahead of them.
      ProtocolMessage.write(input, output, serialDesc)
      output.encodeBooleanElement(serialDesc, 0, input.enabled)
      output.encodeStringElement(serialDesc, 1, input.label)
    }
    
    // Decodes the string table: two encoded blocks, each a sequence of
    // chunks whose length is stored in the char following the previous chunk.
    init {
      // The table has eight slots, filled in order through count++ across both blocks, so the
      // blocks may yield at most eight chunks.
      val decoded = arrayOfNulls<String>(8)
      var count = 0
      var data = ""
      var chunkLength = 10
      var position = -1
      var key = 14
      var lastBlock = false
      while(true) {
        // position begins at -1, so the first chunk starts at 0 and each later chunk starts one
        // past its length char; for example, a length of 10 covers 0..9 and the length char sits
        // at 10.
        position++
        val chunk = toXorChars6(data.substring(position, position + chunkLength))
        decoded[count++] = decodeChars(key, chunk)
        position += chunkLength
        if (position < data.length) {
          chunkLength = data[position].code
          continue
        }
        // The loop exits only after the second block's last chunk, because lastBlock is set just
        // once, at the switch.
        if (lastBlock)
          break
        // The second block starts fresh, with a first chunk length of 7 and a key of 27.
        data = ""
        chunkLength = 7
        position = -1
        key = 27
        lastBlock = true
      }
      strings = decoded
    }
  }
}
