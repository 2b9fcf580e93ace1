/*
 * Writes the constructor's boolean under a decoded key on each node it receives, replacing any
 * prior value there.
 */
package com.jetbrains.toolbox

import com.fasterxml.jackson.databind.node.ObjectNode

internal class WriteFlagCallback(
  private val enabled: Boolean
) : (ObjectNode) -> Unit {
  override fun invoke(node: ObjectNode) {
    node.put(lookupStrings[0], enabled)
  }

  private companion object {
    private val lookupStrings: Array<String> = buildLookupStrings()

    // Decodes the string table.
    private fun buildLookupStrings(): Array<String> {
      val strings = Array(2) { "" }
      var index = 0
      val text = ""
      val length = text.length
      var chunk = 21
      var pos = -1
      // Reads length-prefixed pieces with key 37, starting from a first length of 21, until the
      // position passes the end of the text. Only the first decoded string is used.
      while (true) {
        pos++
        strings[index++] = decode(37, prepare(text.substring(pos, pos + chunk)))
        pos += chunk
        if (pos >= length) break
        chunk = text[pos].code
      }
      return strings
    }

    private fun prepare(text: String): CharArray {
      val cs = text.toCharArray()
      // A single-char piece gets an extra XOR with 55 before decode.
      if (cs.size < 2) {
        cs[0] = (cs[0].code xor 55).toChar()
      }
      return cs
    }

    private fun decode(key: Int, cs: CharArray): String {
      for (m in cs.indices) {
        val mask = when (m % 7) {
          0 -> 78
          1 -> 121
          2 -> 46
          3 -> 40
          4 -> 126
          5 -> 92
          else -> 55
        }
        // With key 37, position 0 uses 37 xor 78 = 107.
        cs[m] = (cs[m].code xor (key xor mask)).toChar()
      }
      return String(cs).intern()
    }
  }
}
