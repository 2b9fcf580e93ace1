/*
 * When invoked with a settings store, looks up an entry in the client under a key from its decoded
 * string table, reads that entry as a string and passes it to the store's storeHash. The companion
 * object builds the table while the class loads, so strings[0] is ready before the first call.
 * Only the first of the two decoded strings is read here.
 */
package com.jetbrains.toolbox

import com.Zc.Za.Zc.Zl.Zga
import kotlin.jvm.internal.Lambda

class ClientResponder(private val client: Zga) : (SettingsStore) -> Unit, Lambda<Unit>(1) {

  override fun invoke(store: SettingsStore) {
    store.storeHash(client.Zc(strings[0]).stringOrDefault())
  }

  internal companion object {

    private val strings: Array<String> = decodeTable()

    // Splits the packed table into length-prefixed chunks and decodes each one.
    @Suppress("UNCHECKED_CAST")
    private fun decodeTable(): Array<String> {
      val table = arrayOfNulls<String>(2)
      var index = 0
      val packed = ""
      val length = packed.length
      var chunkLength = '\u000b'
      var offset = -1
      while (true) {
        offset++
        table[index++] = decode(74, toChars(packed.substring(offset, offset + chunkLength.code)))
        offset += chunkLength.code
        if (offset >= length) {
          break
        }
        // After each chunk, the next character gives the following chunk's length; the loop ends
        // once the offset reaches the end of the packed text.
        chunkLength = packed[offset]
      }
      return table as Array<String>
    }

    private fun toChars(s: String): CharArray {
      val chars = s.toCharArray()
      if (chars.size < 2) {
        chars[0] = (chars[0].code xor 0x1d).toChar()
      }
      return chars
    }

    private fun decode(key: Int, chars: CharArray): String {
      for (i in chars.indices) {
        val mask = when (i % 7) {
          0 -> 2
          1 -> 97
          2 -> 5
          3 -> 53
          4 -> 14
          5 -> 81
          else -> 29
        }
        // For example, at index 3 the mask is 53, so the character is XORed with 74 xor 53 = 127;
        // doing the same again restores it.
        chars[i] = (chars[i].code xor (key xor mask)).toChar()
      }
      return String(chars).intern()
    }
  }
}
