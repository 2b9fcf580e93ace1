/*
 * Serves as the remapping function for Map.compute when items are grouped under a shared key.
 */
package com.jetbrains.toolbox

import java.util.function.BiFunction

internal class ItemMerger(private val item: ToolboxItem) : BiFunction<String, List<ToolboxItem>?, List<ToolboxItem>?>{

  /**
   * Returns a new list with the item added, or a single-item list when the key is absent; it never
   * returns null, so compute never removes an entry.
   */
  override fun apply(key: String, list: List<ToolboxItem>?): List<ToolboxItem>? =
    list?.plus(item) ?: listOf(item)

  companion object {
    private val paramName : String = run {
      fun decodeString(key: Int, data: CharArray): String {
        for (i in data.indices) {
          val k = when (i % 7) {
            0 -> 16
            1 -> 118
            2 -> 105
            3 -> 58
            4 -> 88
            5 -> 84
            else -> 6
          }
          data[i] = (data[i].code xor (key xor k)).toChar()
        }
        return String(data).intern()
      }

      fun toXorChars(e: String): CharArray {
        val result = e.toCharArray()
        if (e.length < 2) {
          result[0] = (result[0].code xor 6).toChar()
        }
        return result
      }

      val chunk = ""
      decodeString(41, toXorChars(chunk))
    }
  }
}
