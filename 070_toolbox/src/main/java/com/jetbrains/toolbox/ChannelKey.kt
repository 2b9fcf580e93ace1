/*
 * Holds the identity of a channel as five immutable fields and gives it value semantics: equals
 * and hashCode both use all five fields, so two keys match only when every field matches. The
 * companion decodes its string table once, when the class is first used, and toString reads from
 * that table.
 */
package com.jetbrains.toolbox

import java.io.File

public class ChannelKey(
  public val isDetected: kotlin.Boolean,

  public val installDir: File,

  public val label: kotlin.String,

  public val path: kotlin.String,

  public val isInstalling: kotlin.Boolean

) {


  override fun toString(): kotlin.String {
    return "${strings[1]}$installDir"
  }

  /**
   * Uses the usual 31-multiplier fold in field order, with each Boolean counted as 1 or 0.
   */
  override fun hashCode(): kotlin.Int {
    var result: kotlin.Int = if (isDetected) 1 else 0
    result = 31 * result + installDir.hashCode()
    result = 31 * result + label.hashCode()
    result = 31 * result + path.hashCode()
    result = 31 * result + (if (isInstalling) 1 else 0)
    return result
  }

  override fun equals(other: Any?): kotlin.Boolean {
    if (this === other) return true
    return if (other is ChannelKey) {
      this.isDetected == other.isDetected &&
      this.installDir == other.installDir &&
      this.label == other.label &&
      this.path == other.path &&
      this.isInstalling == other.isInstalling
    } else {
      false
    }
  }

  private companion object {
    private val strings: kotlin.Array<kotlin.String?> = decodeStrings()

    /**
     * Unpacks the masked string table: two packed segments, each a run of chunks
     * where every chunk after the first is preceded by a char holding its length
     */
    private fun decodeStrings(): kotlin.Array<kotlin.String?> {
      val out = arrayOfNulls<kotlin.String>(4)
      val count = decodeSegment("", 9, 99, out, 0)
      decodeSegment("", 16, 4, out, count)
      return out
    }

    /**
     * pos starts at -1 and steps forward once per chunk, so each later chunk skips its length
     * char. With firstLength 9, chars 0 to 8 are read and pos becomes 9; the char there gives the
     * next length, and that chunk starts at 10. Returns the next free slot, so the second segment
     * appends after the first.
     */
    private fun decodeSegment(
      packed: kotlin.String,
      firstLength: kotlin.Int,
      key: kotlin.Int,
      out: kotlin.Array<kotlin.String?>,
      start: kotlin.Int
    ): kotlin.Int {
      var count = start
      var length = firstLength
      var pos = -1
      while (true) {
        pos++
        out[count++] = unmask(key, flipSingle(packed.substring(pos, pos + length)))
        pos += length
        if (pos >= packed.length) return count
        length = packed[pos].code
      }
    }

    /**
     * Only one-char chunks get this extra XOR.
     */
    private fun flipSingle(s: kotlin.String): kotlin.CharArray {
      val cs = s.toCharArray()
      if (cs.size < 2) {
        cs[0] = (cs[0].code xor 0x3b).toChar()
      }
      return cs
    }

    /**
     * Each char is XORed with key XOR a mask that cycles through seven values by index mod 7.
     */
    private fun unmask(key: kotlin.Int, cs: kotlin.CharArray): kotlin.String {
      for (i in cs.indices) {
        val mask = when (i % 7) {
          0 -> 9
          1 -> 123
          2 -> 54
          3 -> 94
          4 -> 49
          5 -> 14
          else -> 59
        }
        cs[i] = (cs[i].code xor (key xor mask)).toChar()
      }
      return String(cs).intern()
    }
  }
}
