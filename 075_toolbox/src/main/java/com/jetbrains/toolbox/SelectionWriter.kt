/*
 * Walks three levels into owner.root with JsonUtils.asObject and reads an int selection from the
 * object it reaches. It then maps each item whose name is in ToolboxUpdater.instance from tags to
 * revisionCount, and may add the walked object itself under the key selection. Finally it passes
 * strings[1] and an object built by CollectionWriter to r.a; the writer gets the map's values in
 * key order.
 */
package com.jetbrains.toolbox

import com.a.a.c.j.fR

internal class SelectionWriter(private val owner: SettingsStore,
                               private val items: List<ItemId>) : (fR) -> Unit {
  override fun invoke(r: fR) {
    writeSelection(r)
  }

  private fun writeSelection(r: fR) {
    val item = JsonUtils.asObject(JsonUtils.asObject(JsonUtils.asObject(owner.root.a(strings[2])).a(strings[4])).a(strings[6]))

    val selection = JsonUtils.getInt(item.a(strings[3]))

    // associate keeps the last item when two items share a tags value.
    val map = items.filter { i -> i.name in ToolboxUpdater.instance }.associate { i -> i.tags to i.revisionCount }

    // The walked object joins only when selection is not 0, its strings[7] string is non-empty and
    // no item already uses that key. For example, selection 5 with keys {2, 7} yields keys {2, 5,
    // 7}.
    val selected: Map<Int, fR> = if (selection != 0 && JsonUtils.readString(item.a(strings[7])).isNotEmpty() && !map.containsKey(selection)) map + (selection to item) else map

    r.a(strings[1], JsonUtils.buildObject(CollectionWriter(selected.toSortedMap().values)))
  }

  companion object {
    private val strings: Array<String>

    // The constants are packed in two strings of length-prefixed chunks, each XOR-masked with its own key.
    init {
      val result = Array(8) { "" }
      var index = 0
      var packed = ""
      var length = packed.length
      var chunk = '\t'.code
      var key = 14
      var offset = -1
      var second = false
      while (true) {
        offset++
        result[index++] = decodeString(key, xorChars(packed.substring(offset, offset + chunk)))
        offset += chunk
        if (offset < length) {
          chunk = packed[offset].code
          continue
        }
        if (second) break
        second = true
        packed = ""
        length = packed.length
        chunk = '\u000e'.code
        key = 63
        offset = -1
      }
      strings = result
    }

    private fun xorChars(s: String): CharArray {
      val chars = s.toCharArray()
      if (chars.size < 2) {
        chars[0] = (chars[0].code xor 0x19).toChar()
      }
      return chars
    }

    private fun decodeString(key: Int, chars: CharArray): String {
      for (i in chars.indices) {
        val mask = when (i % 7) {
          0 -> 11
          1 -> 122
          2 -> 74
          3 -> 116
          4 -> 100
          5 -> 85
          else -> 25
        }
        chars[i] = (chars[i].code xor (key xor mask)).toChar()
      }
      return String(chars).intern()
    }
  }
}
