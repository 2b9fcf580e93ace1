/*
 * A serializable wrapper around one text string, whose equality and hash depend only on that text.
 * Its toString puts an entry from a companion string table in front of the text. The companion
 * fills that table once, when the class is first initialized, by passing two blocks through
 * decodeBlock. decodeBlock cuts each block into length-prefixed chunks and XORs every chunk with a
 * key that cycles every seven characters.
 */
package com.jetbrains.toolbox.serialization

import kotlinx.serialization.Serializable

@Serializable
public class Description(public var text: String = "") {
  /**
   * strings[3] is read here, and the companion init fills the table before any instance is used.
   */
  override fun toString(): String = strings[3] + this.text + ""

  override fun hashCode(): Int = text.hashCode()

  /**
   * Only text is compared, which matches hashCode, so two instances with equal text count as the
   * same in hash-based collections.
   */
  override fun equals(other: Any?): Boolean = when {
    this === other -> true
    other !is Description -> false
    this.text != other.text -> false
    else -> true
  }

  public companion object {
    private val strings: Array<String> = Array(6) { "" }

    init {
      // The string table is kept as two encrypted blocks of length-prefixed chunks.
      val next = decodeBlock(strings, 0, "", 69, 6)
      // The second block starts at the index the first one returned, so the two blocks never
      // overwrite each other's entries.
      decodeBlock(strings, next, "", 56, 4)
    }

    // Decodes the chunks of one block into [table] from [start] on and returns the next free index.
    private fun decodeBlock(table: Array<String>, start: Int, block: String, key: Int, firstLength: Int): Int {
      var index = start
      var position = 0
      var length = firstLength
      while (true) {
        table[index++] = xorDecode(key, toXorCharArray(block.substring(position, position + length)))
        position += length
        if (position >= block.length) {
          return index
        }
        // After each chunk, the next character's code is the length of the following chunk; the
        // loop ends once position reaches the end of the block.
        length = block[position].code
        position++
      }
    }

    private fun toXorCharArray(s: String): CharArray {
      val charArray = s.toCharArray()
      if (charArray.size < 2) {
        // A chunk of one character gets an extra XOR before the cyclic step.
        charArray[0] = (charArray[0].code xor 127).toChar()
      }
      return charArray
    }

    private fun xorDecode(k: Int, charArray: CharArray): String {
      var i = 0
      val len = charArray.size
      while (i < len) {
        // The mask for each character is k XORed with a constant picked by i % 7, so positions 0,
        // 7 and 14 share the same mask.
        charArray[i] = (charArray[i].code xor (k xor when (i % 7) {
          0 -> 22
          1 -> 93
          2 -> 86
          3 -> 43
          4 -> 38
          5 -> 39
          else -> 127
        })).toChar()
        i++
      }
      return String(charArray).intern()
    }
  }
}
