/*
 * Gathers this build's version and facts about the OS, kernel, CPU and glibc into a map keyed by
 * entries of a string table, lets callers replace entries, and hands the map to Query to evaluate
 * a JSON requirements object, such as a feed item's. The table is built once in the companion
 * before any instance uses it.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.feed.RemoteFeedItem
import com.jetbrains.toolbox.datamodel.Version
import kotlinx.serialization.json.JsonObject
import org.tinylog.kotlin.Logger

class Capabilities(overrideCapabilities: Map<String, Any> = emptyMap()) {

  /**
   * Map addition lets an override with the same key replace the computed value. A missing kernel
   * version component becomes an empty string, so a two-part kernel version leaves the third entry
   * empty.
   */
  private val capabilities = mapOf(
    strings[3] to Version(Build.version),
    strings[5] to OS.type,
    strings[9] to OS.kernelName,
    strings[2] to OS.kernelVersion.components.getOrElse(0) { "" },
    strings[4] to OS.kernelVersion.components.getOrElse(1) { "" },
    strings[1] to OS.kernelVersion.components.getOrElse(2) { "" },
    strings[11] to OS.kernelVersion,
    strings[8] to OS.cpuArch,
    strings[6] to OS.glibcVersion,
  ) + overrideCapabilities

  fun checkCompatibilityIssues(requirements: JsonObject) = Query(capabilities).evaluate(requirements)

  /**
   * A feed item without requirements is checked against an empty JSON object.
   */
  fun checkCompatibilityIssues(feedItem: RemoteFeedItem) =
    checkCompatibilityIssues(feedItem.`package`.requirements ?: JsonObject(emptyMap()))

  fun dump() {
    for ((k, v) in capabilities) {
      Logger.info("$k${strings[0]}$v")
    }
  }

  companion object {
    // Lookup keys are stored encoded and decoded once when the class loads.
    private val strings: Array<String> = decodeTable()

    private fun decodeTable(): Array<String> {
      val table = arrayOfNulls<String>(13)
      var count = 0
      var data = ""
      var length = data.length
      var chunk = 3
      var pos = -1
      var key = 47
      var secondPart = false
      while (true) {
        pos++
        table[count++] = decode(key, unmask(data.substring(pos, pos + chunk)))
        pos += chunk
        if (pos < length) {
          chunk = data[pos].code
          continue
        }
        if (secondPart) break
        data = ""
        length = data.length
        chunk = 10
        pos = -1
        key = 36
        secondPart = true
      }
      @Suppress("UNCHECKED_CAST")
      return table as Array<String>
    }

    private fun unmask(text: String): CharArray {
      val chars = text.toCharArray()
      if (chars.size < 2) {
        chars[0] = (chars[0].code xor 0x5e).toChar()
      }
      return chars
    }

    /**
     * Each character is XORed with key xor a mask chosen by its index modulo 7, and the resulting
     * string is interned.
     */
    private fun decode(key: Int, chars: CharArray): String {
      for (index in chars.indices) {
        val mask = when (index % 7) {
          0 -> 21
          1 -> 102
          2 -> 115
          3 -> 9
          4 -> 115
          5 -> 91
          else -> 94
        }
        chars[index] = (chars[index].code xor (key xor mask)).toChar()
      }
      return String(chars).intern()
    }
  }
}
