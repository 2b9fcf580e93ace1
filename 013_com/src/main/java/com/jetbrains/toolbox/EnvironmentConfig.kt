/*
 * Builds a fixed map of platform facts read from PlatformInfo.PlatformChecks, keyed by labels from
 * a string table that the companion decodes once when the class first loads. resolveEntries hands
 * that map to a PropertyValidator to check a product's root, and logSettings writes the entries to
 * the log.
 */
package com.jetbrains.toolbox

import org.tinylog.Za.ZVk

internal class EnvironmentConfig {


  /**
   * mapOf keeps insertion order, so logSettings walks the entries in this listing order; each
   * split part falls back to an empty string when the property has fewer parts.
   */
  private val settings: Map<String, Comparable<*>> = mapOf(
    strings[8] to PlatformInfo.PlatformChecks.launcherPid,
    strings[1] to PlatformInfo.PlatformChecks.dataDirName,
    strings[0] to (PlatformInfo.PlatformChecks.systemPropertyInfo.parts.getOrNull(0) ?: ""),
    strings[5] to (PlatformInfo.PlatformChecks.systemPropertyInfo.parts.getOrNull(1) ?: ""),
    strings[4] to (PlatformInfo.PlatformChecks.systemPropertyInfo.parts.getOrNull(2) ?: ""),
    strings[3] to PlatformInfo.PlatformChecks.osType,
    strings[6] to PlatformInfo.PlatformChecks.libcVersion
  )

  fun resolveEntries(productInfo: ProductInfo2): List<String> {
    return PropertyValidator(settings).collectErrors(productInfo.root)
  }

  fun logSettings() {
    val logAll = InstalledTool.isDebug
    for (entry in settings.entries) {
      ZVk.Zd.Zd(entry.key + strings[7] + entry.value)
      // Outside debug mode the loop returns after its first pass, so only the first mapped setting
      // is logged.
      if (!logAll) {
        return
      }
    }
  }


  companion object {

    // Encoded string table, decoded in two blocks with different keys
    private val strings: Array<String> = run {
      val table = arrayOfNulls<String>(9)
      // The first block returns the next free slot, and the second block, with its own key, fills
      // the rest of the nine entries from there.
      val count = decodeBlock("", 16, 126, table, 0)
      decodeBlock("", 3, 86, table, count)
      @Suppress("UNCHECKED_CAST")
      table as Array<String>
    }

    // Each entry after the first is prefixed by a char holding its length
    private fun decodeBlock(data: String, firstLength: Int, key: Int, table: Array<String?>, start: Int): Int {
      var count = start
      var length = firstLength
      var pos = 0
      while (true) {
        table[count++] = decode(key, unmask(data.substring(pos, pos + length)))
        pos += length
        if (pos >= data.length) return count
        length = data[pos].code
        pos++
      }
    }

    private fun unmask(s: String): CharArray {
      val chars = s.toCharArray()
      if (chars.size < 2) {
        chars[0] = (chars[0].code xor 0x32).toChar()
      }
      return chars
    }

    private fun decode(key: Int, chars: CharArray): String {
      for (i in chars.indices) {
        // Each char is xored with key xor one of seven masks picked by position modulo 7; with key
        // 126, position 8 uses mask 55, so the char is xored with 73.
        val mask = when (i % 7) {
          0 -> 87
          1 -> 55
          2 -> 72
          3 -> 125
          4 -> 118
          5 -> 84
          else -> 50
        }
        chars[i] = (chars[i].code xor (key xor mask)).toChar()
      }
      return String(chars).intern()
    }

  }
}
