/*
 * Enqueues one action on the ActionHandler for each pair of product info and config document. The
 * action is tagged with entry 2 of the strings table. Its payload holds the product's node under
 * entry 3 and the document under entry 1. The four-slot table is filled by two chained decodeInto
 * calls, each using its own key and first length.
 */
package com.jetbrains.toolbox

import com.thirdparty.document.model.tree.ConfigDocument

private class PairEntryWriter(private val outer: ActionHandler) : (Pair<ProductInfo2, ConfigDocument>) -> Unit {
  companion object {
    @Suppress("UNCHECKED_CAST")
    private val strings = arrayOfNulls<String>(4).also { decodeInto(it, decodeInto(it, 0, "", 36, 90), "", 27, 28) } as Array<String>

    // Entries are length-prefixed; the length of the first entry is given by the caller.
    private fun decodeInto(result: Array<String?>, start: Int, data: String, firstLength: Int, key: Int): Int {
      var index = start
      var length = firstLength
      var pos = 0
      while (true) {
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
      if (chars.size < 2) chars[0] = (chars[0].toInt() xor 0x2c).toChar()
      for (i in chars.indices) {
        val mask = when (i % 7) {
          0 -> 117
          1 -> 83
          2 -> 112
          3 -> 30
          4 -> 2
          5 -> 45
          else -> 44
        }
        chars[i] = (chars[i].toInt() xor (key xor mask)).toChar()
      }
      return String(chars).intern()
    }
  }

  override fun invoke(p1: Pair<ProductInfo2, ConfigDocument>) {
    this.writeEntry(p1)
  }

  private fun writeEntry(m: Pair<ProductInfo2, ConfigDocument>) {
    val product = m.first
    val document = m.second
    // ensureNode is called on each write, before the payload is built and handed to enqueueWith.
    outer.enqueueWith(strings[2], objectOf(strings[3] to product.ensureNode(), strings[1] to document))
  }
}
