/*
 * Pairs two string lists, each defaulting to empty when absent from the serialized form; only
 * second can be read from outside the class. equals and hashCode compare both lists element by
 * element in order. toString prints the lists with labels from a companion string table. The table
 * is built once when the companion initializes, using the same chunked XOR scheme as the other
 * model classes here.
 */
package com.jetbrains.toolbox.model

import kotlinx.serialization.Serializable

@Serializable
class StringListPair(
  private val first: List<String> = emptyList(),
  val second: List<String> = emptyList()
) {
  override fun toString(): String {
    // Uses table entries 3 and 0 as the labels before first and second.
    return "${strings[3]}$first${strings[0]}$second"
  }

  /**
   * Combines the two list hashes with the 31 multiplier, matching equals, so a change in list
   * order changes both results.
   */
  override fun hashCode(): Int {
    var result = first.hashCode()
    result = 31 * result + second.hashCode()
    return result
  }

  override fun equals(other: Any?): Boolean {
    if (this === other) return true
    if (other is StringListPair) {
      return first == other.first && second == other.second;
    }
    return false
  }

  companion object {
    private val strings: Array<String> = decodeStrings()

    // Builds the encrypted string table: two data blocks, each split into length-prefixed chunks.
    @Suppress("UNCHECKED_CAST")
    private fun decodeStrings(): Array<String> {
      // Seven slots. The first block begins with a 12-character chunk under key 60, and the second
      // with 4 characters under key 116.
      val table = arrayOfNulls<String>(7)
      var i = 0
      var data = ""
      var length = "".length
      var chunk = 12
      var index = -1
      var key = 60
      var second = false
      while (true) {
        index++
        table[i++] = decodeString(key, toXorChars(data.substring(index, index + chunk)))
        index += chunk
        if (index < length) {
          chunk = data[index].code
          continue
        }
        if (second) break
        data = ""
        length = "".length
        chunk = 4
        index = -1
        key = 116
        second = true
      }
      return table as Array<String>
    }

    private fun toXorChars(ref: String): CharArray {
      val chars = ref.toCharArray()
      // The XOR with 0x53 applies only when a chunk is a single character.
      if (chars.size < 2) {
        chars[0] = (chars[0].code xor 0x53).toChar()
      }
      return chars
    }

    /**
     * Position i uses base xor the value for i mod 7. For example, position 2 in the first block
     * uses 60 xor 84 = 104.
     */
    private fun decodeString(base: Int, ref: CharArray): String {
      for (i in ref.indices) {
        val bM = when (i % 7) {
          0 -> 88
          1 -> 119
          2 -> 84
          3 -> 64
          4 -> 109
          5 -> 31
          else -> 83
        }
        ref[i] = (ref[i].code xor (base xor bM)).toChar()
      }
      return String(ref).intern()
    }
  }

}
