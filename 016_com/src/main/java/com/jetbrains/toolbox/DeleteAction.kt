/*
 * Removes one entry, named by the second decoded string, from a ConfigFile. invoke forwards to
 * delete, so the object can be passed wherever a (ConfigFile) -> Unit callback is expected. The
 * object holds no state except its string table, which is decoded once when the object is
 * initialized.
 */
package com.jetbrains.toolbox

internal object DeleteAction : (ConfigFile) -> Unit {
  fun delete(q: ConfigFile) {
    q.remove(strings[1])
  }

  override fun invoke(q: ConfigFile) {
    this.delete(q)
  }

  private val strings: Array<String> = init()

  private fun xorChars(s: String): CharArray {
    val chars = s.toCharArray()
    return if (chars.size < 2) {
      val first = 0
      chars[first] = (chars[first].toInt() xor 58).toChar()
      chars
    } else {
      chars
    }
  }

  private fun decodeString(i: Int, cs: CharArray): String {
    val size = cs.size
    var index = 0
    while (index < size) {
      val ch = cs[index]
      val slot = index % 7
      val mask = when (slot) {
        0 -> 52
        1 -> 91
        2 -> 107
        3 -> 116
        4 -> 69
        5 -> 96
        else -> 58
      }
      cs[index] = (ch.toInt() xor i xor mask).toChar()
      index++
    }

    return String(cs).intern()
  }

  // Builds the string table from its encoded form.
  @Suppress("UNCHECKED_CAST")
  private fun init(): Array<String> {
    // The table has two slots and init writes one per chunk, so the packed data must hold at most
    // two chunks.
    val table = arrayOfNulls<String>(2)
    var index = 0
    val data = ""
    val length = "".length
    var chunk = '\u0002'.toInt()
    var pos = -1
    while (true) {
      pos++
      val part = decodeString(102, xorChars(data.substring(pos, pos + chunk)))
      table[index++] = part
      pos += chunk
      if (pos >= length) {
        break
      }
      chunk = data[pos].toInt()
    }
    return table as Array<String>
  }
}
