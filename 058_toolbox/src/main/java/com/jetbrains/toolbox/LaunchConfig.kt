/*
 * Wraps a parsed JSON object and exposes launch settings through getters that re-read the node on
 * each access via JsonHelper, using keys from a masked string table the companion decodes once.
 * The environment map is passed to every ResourceEntry that entries builds, and
 * withEnvironmentEntry returns a new wrapper over the same node.
 */
package com.jetbrains.toolbox

import com.a.a.c.j.fR

class LaunchConfig(
  private val node: fR,
  val environment: Map<String, String> = emptyMap(),
) {
  val title: String get() = JsonHelper.getStringOrDefault(node.a(strings[11]), "")

  val isEnabled: Boolean get() = JsonHelper.getBooleanOrDefault(node.a(strings[16]), true)

  val isInstalled: Boolean get() = JsonHelper.getBooleanOr(JsonHelper.asObject(node.a(strings[4])).a(strings[2]))

  val path: String get() = JsonHelper.getStringOrDefault(JsonHelper.asObject(node.a(strings[3])).a(strings[5]), "")

  val isUpdateEnabled: Boolean get() = JsonHelper.getBooleanOrDefault(node.a(strings[1]), true)

  val entries: List<ResourceEntry>
    get() = JsonHelper.asArray(node.a(strings[13])).map { ResourceEntry(JsonHelper.castObject(it), environment) }

  /**
   * Returns null when the nested object is empty; otherwise each directory list keeps only
   * non-empty names.
   */
  val layout: InstallLayout?
    get() {
      val value = JsonHelper.asObject(node.a(strings[7]))
      if (JsonHelper.isEmpty(value)) return null
      return InstallLayout(
        directoriesToCopy = JsonHelper.asArray(
          value.a(strings[8])
        ).map { JsonHelper.getStringOr(JsonHelper.asObject(it).a(strings[9])) }.filter { it.isNotEmpty() },
        directoriesToCreate = JsonHelper.asArray(value.a(strings[12]))
          .map { JsonHelper.getStringOr(JsonHelper.asObject(it).a(strings[17])) }.filter { it.isNotEmpty() },
        additionalVmoptionsContent = JsonHelper.getStringOr(value.a(strings[6])),
        vmoptionsEnvironmentVariable = JsonHelper.getStringOr(value.a(strings[10]))
      )
    }

  /**
   * Map.plus gives a new map, so a duplicate key takes the new value and this instance keeps its
   * old map.
   */
  fun withEnvironmentEntry(entry: Pair<String, String>): LaunchConfig {
    val value = environment.plus(entry)
    return LaunchConfig(node, value)
  }

  companion object {
    // The string table is stored masked in two parts, each decoded with its own key
    @Suppress("UNCHECKED_CAST")
    @JvmStatic
    private val strings: Array<String> = run {
      val result = arrayOfNulls<String>(18)
      var count = 0
      var encoded = ""
      var chunkLength = 0x1e
      var key = 48
      var index = -1
      var secondPart = false
      // The index starts one before each chunk and is bumped past that chunk's length prefix;
      // after the first part runs out, the loop restarts once on the second part with its own key
      // and starting length.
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
        chunkLength = 7
        key = 60
        index = -1
      }
      result as Array<String>
    }

    private fun prepare(value: String): CharArray {
      val chars = value.toCharArray()
      if (chars.size < 2) {
        chars[0] = (chars[0].code xor 0x18).toChar()
      }
      return chars
    }

    /**
     * Each char is XORed with key xor a mask that cycles every seven positions, e.g. with key 48
     * position 8 uses mask 32, so 48 xor 32 = 16.
     */
    private fun unmask(key: Int, chars: CharArray): String {
      for (i in chars.indices) {
        val mask = when (i % 7) {
          0 -> 103
          1 -> 32
          2 -> 38
          3 -> 1
          4 -> 49
          5 -> 88
          else -> 24
        }
        chars[i] = (chars[i].code xor (key xor mask)).toChar()
      }
      return String(chars).intern()
    }
  }
}
