/*
 * Writes a name and a value into a ConfigDocument. The name is put under entry 2 of the strings
 * table and the value under entry 1, in that order on each invoke. The companion fills the
 * three-slot table once, on first use of the class, through decodeInto and decode. Entry 0 is
 * decoded but not read here.
 */
package com.jetbrains.toolbox

import com.thirdparty.document.model.tree.ConfigDocument

private class NameValueWriter(private val name: String, private val value: String) : (ConfigDocument) -> Unit {
  override fun invoke(p1: ConfigDocument) {
    this.write(p1)
  }

  private fun write(document: ConfigDocument) {
    document.put(strings[2], name)
    document.put(strings[1], value)
  }

  companion object {
    @Suppress("UNCHECKED_CAST")
    private val strings: Array<String> = arrayOfNulls<String>(3).also { decodeInto(it, 0, "", 9, 31) } as Array<String>

    // Entries are length-prefixed; the length of the first entry is given by the caller.
    private fun decodeInto(result: Array<String?>, start: Int, data: String, firstLength: Int, key: Int): Int {
      var index = start
      var length = firstLength
      var pos = 0
      while (true) {
        result[index++] = decode(key, data.substring(pos, pos + length))
        pos += length
        if (pos >= data.length) break
        // Reads the next entry's length from the char just past the current entry, then steps over
        // that length char.
        length = data[pos].toInt()
        pos++
      }
      return index
    }

    private fun decode(key: Int, text: String): String {
      val chars = text.toCharArray()
      // A one-char input gets one extra XOR before the loop's position masks are applied.
      if (chars.size < 2) chars[0] = (chars[0].toInt() xor 0x28).toChar()
      for (i in chars.indices) {
        val mask = when (i % 7) {
          0 -> 71
          1 -> 1
          2 -> 84
          3 -> 97
          4 -> 127
          5 -> 57
          else -> 40
        }
        chars[i] = (chars[i].toInt() xor (key xor mask)).toChar()
      }
      return String(chars).intern()
    }
  }
}
