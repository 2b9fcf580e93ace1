/*
 * Wraps one element of a Manifest's path-template array and reads its fields on each access, the
 * same way Manifest does. resolvePaths turns the entry's path strings into concrete ones by
 * substituting two placeholders: the home directory's canonical path and the given app name. The
 * replacements map is only carried along; getReplacementMap returns it and withReplacements
 * extends it, but resolvePaths never applies it. The key table is built once in the companion with
 * Manifest's decoding steps, using its own key and masks.
 */
package com.jetbrains.toolbox

import com.a.a.c.j.fR

/**
 * One path template entry of a [Manifest].
 */
class PatchInfo(
  private val json: fR,
  private val replacements: Map<String, String>
) {
  val source: String
    get() = stringOrDefault(json.a(strings[0]), "")

  /** Returns the entry's paths with their placeholders replaced by the home directory path and [appName]. */
  fun resolvePaths(appName: String): List<String> = asArrayOrEmpty(json.a(strings[6])).map {
    asString(it)
      .replace(strings[9], AppDirectories.instance.homeDir.canonicalPath)
      .replace(strings[8], appName)
  }

  val target: String
    get() = asString(asObjectOrEmpty(json.a(strings[7])).a(strings[3]))

  fun withReplacements(replacement: Pair<String, String>): PatchInfo {
    // Returns a new PatchInfo over the same JSON. A repeated key takes the new value.
    return PatchInfo(json, replacements.plus(replacement))
  }

  fun getReplacementMap() = replacements

  companion object {
    private val strings: Array<String>

    init {
      val decoded = arrayOfNulls<String>(11)
      val next = unpack("", 10, 34, decoded, 0)
      unpack("", 5, 6, decoded, next)
      @Suppress("UNCHECKED_CAST")
      val filled = decoded as Array<String>
      strings = filled
    }

    /**
     * Decodes the length-prefixed entries of [blob] with [key] into [target], starting at [start].
     * Returns the next free index of [target].
     */
    private fun unpack(blob: String, firstLength: Int, key: Int, target: Array<String?>, start: Int): Int {
      var index = start
      var length = firstLength
      var position = 0
      while (true) {
        target[index++] = decodeString(key, decodeChars(blob.substring(position, position + length)))
        position += length
        if (position >= blob.length) return index
        length = blob[position].code
        position++
      }
    }

    private fun decodeChars(s: String): CharArray {
      val chars = s.toCharArray()
      if (chars.size < 2) {
        chars[0] = (chars[0].code xor 0xd).toChar()
      }
      return chars
    }

    private fun decodeString(key: Int, chars: CharArray): String {
      for (i in chars.indices) {
        val mask = when (i % 7) {
          0 -> 48
          1 -> 112
          2 -> 52
          3 -> 52
          4 -> 119
          5 -> 40
          else -> 13
        }
        chars[i] = (chars[i].code xor (key xor mask)).toChar()
      }
      return String(chars).intern()
    }
  }
}
