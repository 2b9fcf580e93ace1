/*
 * Reads one resource entry from a JSON node: its target, a directory from a nested object, and a
 * list of path templates. resolvePaths fills two placeholders in each template, first with the
 * canonical base directory, then with the caller's value. Keys come from a masked string table
 * decoded like the one in LaunchConfig, with a different key and masks.
 */
package com.jetbrains.toolbox

import com.a.a.c.j.fR

class ResourceEntry(
  private val node: fR,
  val environment: Map<String, String>,
) {
  val target: String get() = JsonHelper.getStringOrDefault(node.a(strings[9]), "")

  /**
   * Replacement is case-sensitive and runs in order, so text inserted by the base-directory step
   * can itself match the second placeholder.
   */
  fun resolvePaths(substitution: String): List<String> = JsonHelper.asArray(node.a(strings[1])).map { JsonHelper.getStringOr(it).replace(strings[0], AppPaths.getBaseDir().getCanonicalPath(), false).replace(strings[2], substitution, false) }

  fun getDirectory(): String = JsonHelper.getStringOr(JsonHelper.asObject(node.a(strings[10])).a(strings[6]))

  /**
   * Returns a copy over the same node; a repeated key overwrites the earlier value.
   */
  fun withEnvironmentEntry(entry: Pair<String, String>): ResourceEntry {
    val value = environment.plus(entry)
    return ResourceEntry(node, value)
  }

  companion object {
    // The string table is stored masked in two parts, each decoded with its own key
    @Suppress("UNCHECKED_CAST")
    @JvmStatic
    private val strings: Array<String> = run {
      val result = arrayOfNulls<String>(11)
      var count = 0
      var encoded = ""
      var chunkLength = 5
      var key = 18
      var index = -1
      var secondPart = false
      while (true) {
        index++
        result[count++] = unmask(key, prepare(encoded.substring(index, index + chunkLength)))
        index += chunkLength
        if (index < encoded.length) {
          // each following chunk is prefixed with its length
          chunkLength = encoded[index].code
          continue
        }
        if (secondPart) break
        secondPart = true
        encoded = ""
        chunkLength = 10
        key = 99
        index = -1
      }
      result as Array<String>
    }

    private fun prepare(value: String): CharArray {
      val chars = value.toCharArray()
      // Single-character chunks get an extra XOR with 0x1e before unmasking.
      if (chars.size < 2) {
        chars[0] = (chars[0].code xor 0x1e).toChar()
      }
      return chars
    }

    private fun unmask(key: Int, chars: CharArray): String {
      for (i in chars.indices) {
        val mask = when (i % 7) {
          0 -> 42
          1 -> 16
          2 -> 37
          3 -> 57
          4 -> 89
          5 -> 112
          else -> 30
        }
        chars[i] = (chars[i].code xor (key xor mask)).toChar()
      }
      return String(chars).intern()
    }
  }
}
