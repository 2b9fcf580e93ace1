/*
 * Wraps one builder step: it writes a fixed boolean under the first table key and returns the same
 * builder, so it can sit inside a chain of builder calls.
 */
package com.jetbrains.toolbox

import com.a.a.c.j.fR

private class FlagSetter(private val enabled: Boolean) : (fR) -> fR {
  override operator fun invoke(builder: fR): fR {
    // The value is set at construction, so every call writes the same flag.
    builder.a(keys[0], enabled)
    return builder
  }

  companion object {
    private val keys: Array<String> = ArrayList<String>(2).also {
      // The table is built once at class load, and only its first entry is read here.
      decodeSegments(it, "", 27, 7)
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
        // Same positional XOR as the other helpers, with this file's own value table and key.
        cs[index] = (c.code xor (key xor when (index % 7) {
        0 -> 70
        1 -> 73
        2 -> 69
        3 -> 63
        4 -> 40
        5 -> 86
        else -> 31
        })).toChar()
      }
      return String(cs).intern()
    }

    private fun toXorChars(s: String): CharArray {
      val cs = s.toCharArray()
      if (cs.size < 2) {
        cs[0] = (cs[0].code xor 31).toChar()
      }
      return cs
    }
  }
}
