/*
 * Stores a boolean flag in a SettingsStore. The node path comes from getPath, applied to the value
 * that the ConfigDocument holds under entry 2 of the strings table. The flag goes under entry 1.
 * The companion builds that table once, through decodeInto and decode, when the class is first
 * used.
 */
package com.jetbrains.toolbox

import com.thirdparty.document.model.tree.ConfigDocument

private class BooleanPropertyWriter(private val source: ConfigDocument, private val enabled: Boolean) : (SettingsStore) -> Unit {
  companion object {
    @Suppress("UNCHECKED_CAST")
    private val strings = arrayOfNulls<String>(3).also { decodeInto(it, 0, "", 2, 90) } as Array<String>

    // Entries are length-prefixed; the length of the first entry is given by the caller.
    private fun decodeInto(result: Array<String?>, start: Int, data: String, firstLength: Int, key: Int): Int {
      var index = start
      var length = firstLength
      var pos = 0
      while (true) {
        // Decodes one entry. The char right after it gives the next entry's length, so entries are
        // packed with no separator.
        result[index++] = decode(key, data.substring(pos, pos + length))
        pos += length
        if (pos >= data.length) break
        length = data[pos].toInt()
        pos++
      }
      return index
    }

    private fun decode(key: Int, text: String): String {
      val chars = text.toCharArray()
      if (chars.size < 2) chars[0] = (chars[0].toInt() xor 0x15).toChar()
      for (i in chars.indices) {
        val mask = when (i % 7) {
          0 -> 8
          1 -> 87
          2 -> 111
          3 -> 97
          4 -> 52
          5 -> 32
          else -> 21
        }
        // Each char is XORed with key XOR a mask chosen by its position modulo 7, so the masks
        // repeat every seven chars.
        chars[i] = (chars[i].toInt() xor (key xor mask)).toChar()
      }
      return String(chars).intern()
    }
  }

  override fun invoke(p1: SettingsStore) {
    this.write(p1)
  }

  private fun write(store: SettingsStore) {
    store.putNode(getPath(source.get(strings[2])), strings[1], enabled)
  }
}
