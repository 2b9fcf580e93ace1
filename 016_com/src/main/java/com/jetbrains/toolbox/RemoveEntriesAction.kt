/*
 * Wraps a ToolboxItemState as a function over State. Each call removes the entries for the item's
 * owner id and owner name. The third argument comes from a decoded table: strings[0] when the item
 * reports ready, strings[2] otherwise. The three-entry table is filled once at class load, in one
 * pass keyed by 17.
 */
package com.jetbrains.toolbox

class RemoveEntriesAction(private val item: ToolboxItemState) : (State) -> Unit {
  override fun invoke(qs1: State) = qs1.removeEntries(item.getOwnerId(), item.getOwnerName(), if (item.isReady()) strings[0] else strings[2])

  companion object {
    private val strings: Array<String>

    init {
      val result = Array(3) { "" }
      var count = 0
      val data = ""
      val length = data.length
      var chunk = 6
      var pos = -1
      // The first chunk is 6 chars. Each later length is the code of the char that follows the
      // previous chunk.
      while (true) {
        pos++
        result[count++] = decode(17, prepare(data.substring(pos, pos + chunk)))
        pos += chunk
        if (pos >= length) {
          break
        }
        chunk = data[pos].code
      }
      strings = result
    }

    private fun prepare(text: String): CharArray {
      val chars = text.toCharArray()
      if (chars.size < 2) {
        chars[0] = (chars[0].code xor 0x3e).toChar()
      }
      return chars
    }

    // Decodes one entry of the string table
    private fun decode(key: Int, chars: CharArray): String {
      for (index in chars.indices) {
        val salt = when (index % 7) {
          0 -> 59
          1 -> 101
          2 -> 88
          3 -> 97
          4 -> 60
          5 -> 33
          else -> 62
        }
        chars[index] = (chars[index].code xor (key xor salt)).toChar()
      }
      return String(chars).intern()
    }
  }
}
