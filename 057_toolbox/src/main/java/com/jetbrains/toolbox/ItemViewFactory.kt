/*
 * Builds UpdateFilter values either from an item's base info or from the filter stored in channel
 * settings. createFromItem forwards to createFromInfo, which leaves the platform null and the
 * string list empty. createFromJson copies all four filter fields and rejects settings without a
 * filter name.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.model.ChannelSettings
import com.jetbrains.toolbox.model.ItemInfo

class ItemViewFactory private constructor() {

  fun createFromInfo(
    item: ItemInfo
  ): UpdateFilter {
    return UpdateFilter(
        item.name,
        item.minVersion,
        null,
        emptyList()
    )
  }

  fun createFromItem(item: ToolboxItem): UpdateFilter =
      createFromInfo(item.baseItem)

  fun createFromJson(
      json: ChannelSettings?
  ): UpdateFilter {
    // A null settings object or a null or empty filter name ends in IllegalStateException, so the
    // empty-name fallback below is never taken.
    if (json != null && !json.filter.name.isNullOrEmpty()) {
      return UpdateFilter(
          json.filter.name ?: "",
          json.filter.minVersion,
          json.filter.platform,
          json.filter.strings
      )
    }
    throw IllegalStateException(strings[1])
  }

  companion object {
    private val strings : Array<String> = run {
      fun decodeString(key: Int, data: CharArray): String {
        for (i in data.indices) {
          val k = when (i % 7) {
            0 -> 109
            1 -> 54
            2 -> 19
            3 -> 7
            4 -> 120
            5 -> 28
            else -> 28
          }
          data[i] = (data[i].code xor (key xor k)).toChar()
        }
        return String(data).intern()
      }

      fun toXorChars(e: String): CharArray {
        val result = e.toCharArray()
        if (e.length < 2) {
          result[0] = (result[0].code xor 28).toChar()
        }
        return result
      }

      val strings = Array(3) { "" }
      var index = 0

      val blob = ""
      val blobLength = blob.length

      // Each chunk after the first is preceded by a character holding its length
      var offset = -1
      var length = 4
      // Offset starts at -1 so the first chunk begins at 0; afterwards each increment skips the
      // length character. With a first length of 4, the first chunk spans 0 to 4 and the next
      // length is read at 4.
      do {
        offset++
        val chunk = blob.substring(offset, offset + length)
        strings[index++] = decodeString(68, toXorChars(chunk))

        offset += length
        if (offset >= blobLength)
          break
        length = blob[offset].code
      } while (true)

      strings
    }
  }
}
