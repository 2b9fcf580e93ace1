/*
 * Writes one key and one value into a ConfigDocument. The constructor's key is put under entry 1
 * of the strings table, and its value under entry 0, in that order on every invoke. The companion
 * decodes the table once, and it must hold at least two entries for write to succeed.
 */
package com.jetbrains.toolbox

import com.thirdparty.document.model.tree.ConfigDocument

private class KeyValueWriter(private val key: String, private val value: String) : (ConfigDocument) -> Unit {
  companion object {
    @Suppress("UNCHECKED_CAST")
    private val strings = arrayOfNulls<String>(3).also { decodeInto(it, 0, "", 10, 46) } as Array<String>

    // Entries are length-prefixed; the length of the first entry is given by the caller.
    private fun decodeInto(result: Array<String?>, start: Int, data: String, firstLength: Int, key: Int): Int {
      var index = start
      var length = firstLength
      var pos = 0
      while (true) {
        result[index++] = decode(key, data.substring(pos, pos + length))
        pos += length
        if (pos >= data.length) break
        // The length is the char's code itself, so one entry can be at most 65535 chars long.
        length = data[pos].toInt()
        pos++
      }
      return index
    }

    private fun decode(key: Int, text: String): String {
      val chars = text.toCharArray()
      if (chars.size < 2) chars[0] = (chars[0].toInt() xor 1).toChar()
      for (i in chars.indices) {
        val mask = when (i % 7) {
          0 -> 20
          1 -> 86
          2 -> 63
          3 -> 71
          4 -> 85
          5 -> 12
          else -> 1
        }
        // Each XOR uses the caller's key combined with a position mask that cycles every seven
        // chars.
        chars[i] = (chars[i].toInt() xor (key xor mask)).toChar()
      }
      return String(chars).intern()
    }
  }

  override fun invoke(p1: ConfigDocument) {
    this.write(p1)
  }

  private fun write(document: ConfigDocument) {
    // Writing the key first means the value's put always comes second, whatever put does with
    // repeated fields.
    document.put(strings[1], key)
    document.put(strings[0], value)
  }
}
