/*
 * Fills a request node from an update filter: the channel is always written, while the minimum
 * version, the platform and the skipped ids are added only when present. Each field name comes
 * from the companion's string table, and object values go in through c after a cast to fN.
 */
package com.jetbrains.toolbox

import com.a.a.c.fN
import com.a.a.c.j.fR

internal class RequestFieldWriter(private val updateFilter: UpdateFilter) : (fR) -> Unit {
  fun populateRequest(node: fR) {
    node.a(strings[0], this.updateFilter.getChannel())
    val minVersionValue = this.updateFilter.getMinVersionValue()
    // A null minimum version leaves its field out of the node.
    if (minVersionValue != null) {
      node.c(strings[4], minVersionValue.getInfo() as fN)
    }

    val platform = UpdateFilter.platformOf(this.updateFilter)
    if (platform != null) {
      node.c(strings[1], platform.getHandle() as fN)
    }

    val ids = UpdateFilter.skippedIdsOf(this.updateFilter)
    // An empty id collection adds nothing; otherwise each id becomes an element and the list is
    // wrapped as one array.
    if (!ids.isEmpty()) {
      val elements = ids.map { JsonHelper.toElement(it) }
      node.c(strings[2], JsonHelper.createArray(elements) as fN)
    }
  }

  override fun invoke(node: fR) {
    this.populateRequest(node)
  }

  private companion object {
    // Obfuscated string table, decoded when the class is loaded.
    @Suppress("UNCHECKED_CAST")
    val strings: Array<String> = arrayOfNulls<String>(5).also { table ->
      val next = unpack("", 16, 50, table, 0)
      // The second unpack starts at the slot the first returned, so the two packed texts fill five
      // consecutive slots.
      unpack("", 9, 53, table, next)
    } as Array<String>

    // Decodes the length-prefixed chunks of the packed text into the table, starting at the given slot.
    fun unpack(packed: String, firstLength: Int, key: Int, table: Array<String?>, start: Int): Int {
      var slot = start
      var chunkLength = firstLength
      var offset = -1
      while (true) {
        offset++
        table[slot++] = decode(key, mask(packed.substring(offset, offset + chunkLength)))
        offset += chunkLength
        if (offset >= packed.length) {
          return slot
        }
        chunkLength = packed[offset].code
      }
    }

    fun mask(text: String): CharArray {
      val chars = text.toCharArray()
      if (chars.size < 2) {
        chars[0] = (chars[0].code xor 0x5e).toChar()
      }
      return chars
    }

    fun decode(key: Int, chars: CharArray): String {
      for (index in chars.indices) {
        val salt = when (index % 7) {
          0 -> 30
          1 -> 6
          2 -> 11
          3 -> 8
          4 -> 55
          5 -> 42
          else -> 94
        }
        chars[index] = (chars[index].code xor (key xor salt)).toChar()
      }
      return String(chars).intern()
    }
  }
}
