/*
 * Callback that pulls a host prefix out of a property map and adds it to the caller's hosts set.
 * It does so only when one property holds a given marker and the prefix does not match an
 * exclusion pattern. Property names, markers, separators and the pattern all come from a 14-entry
 * string table. The companion object builds that table in two unpack passes with different keys,
 * and the second pass starts at the index the first returns.
 */
package com.jetbrains.toolbox

/**
 * Adds the prefix of a proxy property value to [hosts] unless it matches the exclusion pattern.
 */
private class ProxyHostCollector(private val hosts: MutableSet<String>) : (String, Map<String, String>) -> Unit {

  companion object {

    private val strings = Array(14) { "" }

    init {
      // The string table is stored in two encoded blocks
      val next = unpack("", 18, 75, 0)
      // Writing starts where the first block stopped, so the two blocks fill the table without
      // overlapping.
      unpack("", 10, 106, next)
    }

    /**
     * Decodes length-prefixed entries of [blob] into [strings] starting at [start] and returns the next free index.
     */
    private fun unpack(blob: String, firstLength: Int, key: Int, start: Int): Int {
      var index = start
      var length = firstLength
      var pos = -1
      while (true) {
        pos++
        strings[index++] = decode(key, mask(blob.substring(pos, pos + length)))
        pos += length
        // Returns the index just past the last entry written, which the second call uses as its
        // start.
        if (pos >= blob.length) return index
        length = blob[pos].code
      }
    }

    private fun mask(s: String): CharArray {
      val chars = s.toCharArray()
      if (chars.size < 2) {
        chars[0] = (chars[0].code xor 3).toChar()
      }
      return chars
    }

    private fun decode(key: Int, chars: CharArray): String {
      for (i in chars.indices) {
        val salt = when (i % 7) {
          0 -> 102
          1 -> 17
          2 -> 116
          3 -> 75
          4 -> 110
          5 -> 49
          else -> 3
        }
        chars[i] = (chars[i].code xor (key xor salt)).toChar()
      }
      return String(chars).intern()
    }
  }

  override fun invoke(p1: String, p2: Map<String, String>) {
    collectHost(p1, p2)
  }

  fun collectHost(URLString: String, properties: Map<String, String>) {
    // A missing property at any lookup below ends the call without adding anything.
    if ((properties[strings[11]] ?: return).contains(strings[12])) {
      val hostSource: String = when {
        // The marker decides which property supplies the host, which is cut before its first
        // separator; if the separator is absent, indexOf gives -1 and substring throws.
        strings[2] in (properties[strings[10]] ?: return) -> {
          (properties[strings[5]] ?: return).substring(0, (properties[strings[5]] ?: return).indexOf(strings[9]))
        }

        else -> (properties[strings[10]] ?: return).substring(0, (properties[strings[10]] ?: return).indexOf(strings[7]))
      }
      // matches needs the whole prefix to fit the pattern; a pattern found only inside it does not
      // exclude it.
      if (hostSource matches strings[8].toRegex()) return
      else {
        // hosts is a set, so adding a prefix that is already there leaves it unchanged.
        hosts.add(hostSource.removeSuffix(""))
      }
    }
  }
}
