/*
 * Writes a plugin filter into a builder: the filter key always, then the minimum build version,
 * the platform properties and a JSON array of excluded names, each only when present or non-empty.
 * Field names come from a five-entry table filled by two decode passes at class load.
 */
package com.jetbrains.toolbox

import com.a.a.c.j.fR

private class RequestFieldsWriter(private val filter: PluginFilter) : (fR) -> Unit {
  override fun invoke(builder: fR) {
    this.writeFields(builder)
  }

  fun writeFields(builder: fR) {
    builder.a(keys[2], filter.key)
    // A null minimum build is left out rather than written as null.
    filter.minBuildValue?.let { min ->
      builder.c(keys[3], min.version)
    }
    PluginFilter.getPlatformOf(filter)?.let { platform ->
      builder.c(keys[4], platform.props)
    }
    // An empty exclusion list writes nothing; two excluded names, for example, become a
    // two-element JSON array under the second table key.
    if (!PluginFilter.getExcludedOf(filter).isEmpty()) {
      // Each name becomes its own JSON element before the elements are wrapped into one array.
      val excluded = PluginFilter.getExcludedOf(filter).map { name ->
        JsonUtils.toJsonElement(name)
      }
      builder.c(keys[1], JsonUtils.toJsonArray(excluded))
    }
  }

  companion object {
    private val keys: Array<String> = ArrayList<String>(5).also {
      decodeSegments(it, "", 9, 66)
      decodeSegments(it, "", 14, 116)
    }.toTypedArray()

    // Splits the blob into segments (each one after the first is preceded by a char holding its length) and decodes them
    private fun decodeSegments(out: MutableList<String>, blob: String, firstLength: Int, key: Int) {
      var length = firstLength
      var index = -1
      while (true) {
        index++
        out.add(decodeString(key, toXorChars(blob.substring(index, index + length))))
        index += length
        if (index >= blob.length) return
        length = blob[index].code
      }
    }

    private fun decodeString(key: Int, cs: CharArray): String {
      for (index in cs.indices) {
        val c = cs[index]
        cs[index] = (c.code xor (key xor when (index % 7) {
        0 -> 106
        1 -> 117
        2 -> 106
        3 -> 89
        4 -> 41
        5 -> 48
        else -> 44
        })).toChar()
      }
      return String(cs).intern()
    }

    private fun toXorChars(s: String): CharArray {
      val cs = s.toCharArray()
      if (cs.size < 2) {
        cs[0] = (cs[0].code xor 44).toChar()
      }
      return cs
    }
  }
}
