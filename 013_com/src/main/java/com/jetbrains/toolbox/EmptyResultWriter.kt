/*
 * Turns a Unit callback into a call on the ActionHandler given at construction. Each invoke
 * enqueues entry 1 of the strings table together with the result of buildObject. The Unit argument
 * is passed through but plays no part in what is sent. The companion decodes the table once, on
 * first use, and it needs at least two entries.
 */
package com.jetbrains.toolbox

private class EmptyResultWriter(private val outer: ActionHandler) : (Unit) -> Unit {
  override fun invoke(p1: Unit) {
    this.writeEmptyResult(p1)
  }

  private fun writeEmptyResult(unit: Unit) {
    outer.enqueueWith(strings[1], buildObject())
  }

  companion object {
    @Suppress("UNCHECKED_CAST")
    private val strings = arrayOfNulls<String>(2).also { decodeInto(it, 0, "", 2, 42) } as Array<String>

    // Entries are length-prefixed; the length of the first entry is given by the caller.
    private fun decodeInto(result: Array<String?>, start: Int, data: String, firstLength: Int, key: Int): Int {
      var index = start
      var length = firstLength
      var pos = 0
      while (true) {
        result[index++] = decode(key, data.substring(pos, pos + length))
        pos += length
        // The loop ends once the cursor reaches or passes the end of the data, and the returned
        // index is where a further call could continue filling.
        if (pos >= data.length) break
        length = data[pos].toInt()
        pos++
      }
      return index
    }

    private fun decode(key: Int, text: String): String {
      val chars = text.toCharArray()
      if (chars.size < 2) chars[0] = (chars[0].toInt() xor 0x29).toChar()
      for (i in chars.indices) {
        val mask = when (i % 7) {
          0 -> 83
          1 -> 114
          2 -> 24
          3 -> 81
          4 -> 73
          5 -> 113
          else -> 41
        }
        chars[i] = (chars[i].toInt() xor (key xor mask)).toChar()
      }
      return String(chars).intern()
    }
  }
}
