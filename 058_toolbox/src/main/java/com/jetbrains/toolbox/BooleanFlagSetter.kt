/*
 * Works as a function over a node: invoke calls the node's two-argument a with the first table
 * string and the stored flag, then hands back that same node. The table comes from the companion
 * and is built on its first use.
 */
package com.jetbrains.toolbox

import com.a.a.c.j.fR

internal class BooleanFlagSetter(private val enabled: Boolean) : (fR) -> fR {
  override fun invoke(node: fR): fR {
    node.a(strings[0], this.enabled)
    return node
  }

  private companion object {
    // Obfuscated string table, decoded when the class is loaded.
    @Suppress("UNCHECKED_CAST")
    val strings: Array<String> = arrayOfNulls<String>(2).also { table ->
      unpack("", 27, 105, table, 0)
    } as Array<String>

    // Decodes the length-prefixed chunks of the packed text into the table, starting at the given slot.
    fun unpack(packed: String, firstLength: Int, key: Int, table: Array<String?>, start: Int): Int {
      var slot = start
      var chunkLength = firstLength
      var offset = -1
      while (true) {
        offset++
        table[slot++] = decode(key, mask(packed.substring(offset, offset + chunkLength)))
        offset += chunkLength
        if (offset >= packed.length) {
          return slot
        }
        // Every chunk after the first is preceded by one char whose code gives its length, and the
        // offset++ at the top of the loop skips that char.
        chunkLength = packed[offset].code
      }
    }

    fun mask(text: String): CharArray {
      val chars = text.toCharArray()
      if (chars.size < 2) {
        chars[0] = (chars[0].code xor 0x15).toChar()
      }
      return chars
    }

    fun decode(key: Int, chars: CharArray): String {
      for (index in chars.indices) {
        val salt = when (index % 7) {
          0 -> 85
          1 -> 88
          2 -> 72
          3 -> 29
          4 -> 21
          5 -> 20
          else -> 21
        }
        // The mask is key xor salt, with the salt cycling every 7 positions: key 105 at index 8
        // takes salt 88, giving 49.
        chars[index] = (chars[index].code xor (key xor salt)).toChar()
      }
      return String(chars).intern()
    }
  }
}
