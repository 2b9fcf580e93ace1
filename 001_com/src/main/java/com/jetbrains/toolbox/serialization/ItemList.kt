/*
 * Holds a list of LaunchConfig values, and its equality, hashing and text form depend on that list
 * alone. Reading goes through the three-argument constructor, which takes a presence mask and the
 * decoded list. Writing goes through the companion's write, which passes the list as element 0 of
 * a descriptor. The companion builds its string table once, when it is initialized, and toString
 * takes its prefix from that table.
 */
package com.jetbrains.toolbox.serialization

import c.b.Gq
import c.b.b.GB
import c.b.c.Hb
import c.b.d.Hj
import c.b.d.Ij

@Gq
class ItemList(val items: List<LaunchConfig> = emptyList()) {
  // The decoded items are only kept while AppDescriptor.key is set.
  constructor(seen0: Int, items: List<LaunchConfig>?, serializationConstructorMarker: Ij?) : this(
      if (seen0 and 0x1 != 0 && AppDescriptor.key != null && items != null)
      items
      else
      emptyList()
  )

  override fun toString(): String = StringBuilder().apply {
    append(strings[1]).append(items)
  }.append("").toString()

  override fun hashCode(): Int = items.hashCode()

  override fun equals(other: Any?): Boolean = this === other || other is ItemList && items == other.items

  companion object ItemListCompanion {
    private val strings: Array<String> = decodeStrings()

    @JvmStatic
    fun write(self: ItemList, dataOutput: Hb, descriptor: GB) {
      // The inequality uses list equality, so any empty list skips the write unless
      // dataOutput.a(descriptor, 0) returns true. For a non-empty list that call is never made,
      // because || stops early.
      if (self.items != emptyList<LaunchConfig>() || dataOutput.a(descriptor, 0)) {
        dataOutput.a(descriptor, 0, Hj(LaunchConfigSerializer), self.items)
      }
    }

    // Decodes the embedded string table.
    private fun decodeStrings(): Array<String> {
      val result = arrayOfNulls<String>(5)
      var count = 0
      var data = ""
      var length = data.length
      var partLength = 10
      var key = 125
      var pos = -1
      var secondPart = false
      while (true) {
        pos++
        result[count++] = decode(key, prepare(data.substring(pos, pos + partLength)))
        pos += partLength
        if (pos < length) {
          partLength = data[pos].code
          continue
        }
        if (secondPart) break
        secondPart = true
        data = ""
        length = data.length
        partLength = 4
        key = 102
        pos = -1
      }
      @Suppress("UNCHECKED_CAST")
      return result as Array<String>
    }

    private fun prepare(part: String): CharArray {
      val chars = part.toCharArray()
      if (chars.size < 2) {
        chars[0] = (chars[0].code xor 0x6a).toChar()
      }
      return chars
    }

    private fun decode(key: Int, chars: CharArray): String {
      for (i in chars.indices) {
        val mask = when (i % 7) {
          0 -> 29
          1 -> 2
          2 -> 55
          3 -> 8
          4 -> 81
          5 -> 11
          else -> 106
        }
        // Each char is XORed with key xor a mask picked by index mod 7, so index 9 takes the mask
        // from case 2.
        chars[i] = (chars[i].code xor (key xor mask)).toChar()
      }
      return String(chars).intern()
    }
  }
}
