/*
 * Builds a list of fR objects from items and stores it under a decoded key in the config passed to
 * invoke. Each item is read as an object, and its nested object under another decoded key is
 * checked. Only items whose nested object is not empty add an entry made by objectOf. The list is
 * written with config.a once, after the loop, so it is stored even when it is empty.
 */
package com.jetbrains.toolbox

import com.a.a.c.j.fQ
import com.a.a.c.j.fR

internal class FilteredListCollector(
  private val itemManager: ItemManager,
  private val owner: ToolboxItemState,
  private val items: fQ
) : (fR) -> Unit {

  override fun invoke(config: fR) {
    val start = ProductDescriptor.flags()

    val mappedConfigParams = ArrayList<fR>()
    for (item in items) {
      val itemConfig = item.asObject()
      val itemParams = itemConfig.a(strings[3]).asObject()

      // Skipped items add nothing. For example, with three items of which one has an empty nested
      // object, two entries are stored.
      val mapped = if (!itemParams.isEmpty()) {
        objectOf(
        )
      } else {
        null
      }
      if (mapped != null) {
        mappedConfigParams.add(mapped)
      }

      // When ProductDescriptor.flags() returns null, the loop ends after the first item, and only
      // what was collected by then is stored.
      if (start == null) {
        break
      }
    }

    config.a(
      strings[2],
      arrayFrom(
        mappedConfigParams,
      ),
    )
  }

  companion object {
    private val strings = buildStrings()

    // Unpacks two length-prefixed tables of encoded strings, each with its own key
    private fun buildStrings(): Array<String> {
      val tokens = arrayOfNulls<String>(5)
      var count = 0
      var packed = ""
      var length = packed.length
      var chunkLength = '\u0004'.code
      var offset = -1
      var key = 65
      var secondPart = false
      while (true) {
        offset++
        tokens[count++] = decodeString(key, toXorChars(packed.substring(offset, offset + chunkLength)))
        offset += chunkLength
        if (offset < length) {
          chunkLength = packed[offset].code
          continue
        }
        if (secondPart) {
          break
        }
        // Second pass: offset goes back to -1 and the key becomes 98, with a first chunk of 9
        // chars. The first pass used key 65 and 4 chars. The five slots of tokens are filled in
        // order across both passes.
        packed = ""
        length = packed.length
        chunkLength = '\t'.code
        offset = -1
        key = 98
        secondPart = true
      }

      @Suppress("UNCHECKED_CAST")
      return tokens as Array<String>
    }

    private fun toXorChars(string: String): CharArray {
      val initial = string.toCharArray()
      if (initial.size < 2) {
        initial[0] = (initial[0].code xor 0x66).toChar()
      }

      return initial
    }

    // Reverses the per-position XOR encoding of a string constant
    private fun decodeString(index: Int, array: CharArray): String {
      var i = 0
      val size = array.size
      while (i < size) {
        val c = array[i]
        val key = index xor when (i % 7) {
          0 -> 89
          1 -> 57
          2 -> 31
          3 -> 108
          4 -> 28
          5 -> 118
          else -> 102
        }

        array[i] = (c.code xor key).toChar()
        i++
      }

      return String(array).intern()
    }
  }
}
