/*
 * Holds a config object and hands out comparators that order apps by a list of ids stored in it.
 * create builds a Registry from one entry of a larger config. keyOf supplies each app's settings
 * id as its sort key, and config exposes the stored object for ListOrderComparator to read on each
 * compare.
 */
package com.jetbrains.toolbox

import com.a.a.c.j.fR
import java.util.Comparator

class Registry(private val comparator: fR) {
  /**
   * Each call returns a new comparator bound to this registry, so it reads whatever config()
   * returns at compare time.
   */
  fun createComparator(): Comparator<InstalledApp> = ListOrderComparator(this)

  companion object ComparatorProviderFactory {
    // Strings are stored XOR-encoded and decoded once when the class loads.
    private val strings: Array<String>

    init {
      val decoded = arrayOfNulls<String>(2)
      var count = 0
      val packed = ""
      val length = packed.length
      var chunk = 8
      var offset = -1
      while (true) {
        offset++
        decoded[count++] = decode(125, prepare(packed.substring(offset, offset + chunk)))
        offset += chunk
        if (offset >= length) break
        chunk = packed[offset].code
      }
      strings = decoded as Array<String>
    }

    fun create(config: fR): Registry {
      // Only the looked-up entry, not the whole config passed in, becomes the new Registry's
      // stored object.
      return Registry(config.a(strings[1]).asObjectOrEmpty())
    }

    private fun prepare(text: String): CharArray {
      val chars = text.toCharArray()
      if (chars.size < 2) {
        chars[0] = (chars[0].code xor 0x53).toChar()
      }
      return chars
    }

    private fun decode(key: Int, chars: CharArray): String {
      for (index in chars.indices) {
        val mask = when (index % 7) {
          0 -> 41
          1 -> 106
          2 -> 29
          3 -> 101
          4 -> 13
          5 -> 106
          else -> 83
        }
        // Same scheme as the comparator's decoder, but with its own masks, key 125 and a one-char
        // XOR of 0x53.
        chars[index] = (chars[index].code xor (key xor mask)).toChar()
      }
      return String(chars).intern()
    }
  }

  internal fun keyOf(app: InstalledApp): String {
    // Two apps with the same settings id compare as equal in ListOrderComparator, whatever else
    // differs.
    return app.settings.id
  }

  fun config(): fR {
    return comparator
  }
}
