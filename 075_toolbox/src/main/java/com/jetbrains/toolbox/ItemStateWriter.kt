/*
 * Passes the state of one optional item, plus the checker's item list, to r.a under keys from its
 * decoded string table. With an item it passes true, the title, the owner settings and a JSON
 * array of the checker settings' valuesFor(item), each converted by JsonUtils.toNode. With a null
 * item it passes false and an empty array under other keys. Both branches then pass a fixed key
 * and value pair and the result of itemsToJson over a registry snapshot and items.
 */
package com.jetbrains.toolbox

import com.a.a.c.j.fR

internal class ItemStateWriter(private val checker: UpdateChecker2,
                               private val item: ItemId?,
                               private val items: List<String>) : (fR) -> Unit {
  override fun invoke(r: fR) {
    writeTo(r)
  }

  private fun writeTo(r: fR) {
    if (item != null) {
      r.a(strings[2], true)
      r.a(strings[9], item.title)
      r.a(strings[0], item.ownerSettings)
      r.a(strings[1], JsonUtils.arrayOfElements(UpdateChecker2.getSettings(checker).valuesFor(item).map { t -> JsonUtils.toNode(t) }))
    } else {
      r.a(strings[8], false)
      r.a(strings[4], JsonUtils.arrayOfElements())
    }

    r.a(strings[6], strings[7])
    r.a(strings[5], UpdateChecker2.itemsToJson(checker, UpdateChecker2.getRegistry(checker).snapshot(), items))
  }

  companion object {
    private val strings: Array<String>

    // The constants are packed in two strings of length-prefixed chunks, each XOR-masked with its own key.
    init {
      val result = Array(10) { "" }
      var index = 0
      var packed = ""
      var length = packed.length
      var chunk = '\t'.code
      var key = 24
      var offset = -1
      // The table comes from two packed strings. When the first runs out, second is set and
      // decoding restarts at offset -1 with chunk 15 and key 7, filling the later slots. The loop
      // ends when the second string runs out.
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
        chunk = '\u000f'.code
        key = 7
        offset = -1
      }
      strings = result
    }

    private fun xorChars(s: String): CharArray {
      val chars = s.toCharArray()
      if (chars.size < 2) {
        chars[0] = (chars[0].code xor 0x64).toChar()
      }
      return chars
    }

    private fun decodeString(key: Int, chars: CharArray): String {
      for (i in chars.indices) {
        val mask = when (i % 7) {
          0 -> 32
          1 -> 13
          2 -> 78
          3 -> 27
          4 -> 107
          5 -> 50
          else -> 100
        }
        chars[i] = (chars[i].code xor (key xor mask)).toChar()
      }
      return String(chars).intern()
    }
  }
}
