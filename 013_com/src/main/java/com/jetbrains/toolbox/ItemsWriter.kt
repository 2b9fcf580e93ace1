/*
 * When invoked with a Zga target, converts the held items with toNode and stores the result under
 * the first decoded key. The companion object decodes its string table once, when the class loads,
 * so every instance shares the same key.
 */
package com.jetbrains.toolbox

import com.Zc.Za.Zc.Zl.Zga
import kotlin.jvm.internal.Lambda

/**
 * items is a public val, so callers can read the collection back. Collection<*> accepts elements
 * of any type.
 */
class ItemsWriter(val items: Collection<*>) : (Zga) -> Unit, Lambda<Unit>(1) {

  override fun invoke(target: Zga) {
    target.Za(strings[0], items.toNode())
  }

  companion object {

    private val strings: Array<String> = decodeTable()

    // Splits the packed table into length-prefixed chunks and decodes each one.
    @Suppress("UNCHECKED_CAST")
    private fun decodeTable(): Array<String> {
      val table = arrayOfNulls<String>(2)
      var index = 0
      val packed = ""
      val length = packed.length
      var chunkLength = '\u0006'
      var offset = -1
      while (true) {
        offset++
        table[index++] = decode(47, toChars(packed.substring(offset, offset + chunkLength.code)))
        offset += chunkLength.code
        if (offset >= length) {
          break
        }
        chunkLength = packed[offset]
      }
      return table as Array<String>
    }

    private fun toChars(s: String): CharArray {
      val chars = s.toCharArray()
      if (chars.size < 2) {
        chars[0] = (chars[0].code xor 6).toChar()
      }
      return chars
    }

    private fun decode(key: Int, chars: CharArray): String {
      for (i in chars.indices) {
        val mask = when (i % 7) {
          0 -> 15
          1 -> 24
          2 -> 65
          3 -> 18
          4 -> 119
          5 -> 63
          else -> 6
        }
        // For example, at index 2 the mask is 65, so the character is XORed with 47 xor 65 = 110.
        chars[i] = (chars[i].code xor (key xor mask)).toChar()
      }
      return String(chars).intern()
    }
  }
}
