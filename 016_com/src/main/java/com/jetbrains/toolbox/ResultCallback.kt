/*
 * Attaches the ObjectNode given at construction under a decoded key on each node it receives.
 * Jackson's set replaces any value already stored under that key.
 */
package com.jetbrains.toolbox

import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.node.ObjectNode

internal class ResultCallback(
  private val target: ObjectNode
) : (ObjectNode) -> Unit {
  override fun invoke(node: ObjectNode) {
    node.set<JsonNode>(lookupStrings[0], target)
  }

  private companion object {
    private val lookupStrings: Array<String> = buildLookupStrings()

    // Decodes the string table.
    private fun buildLookupStrings(): Array<String> {
      val strings = Array(2) { "" }
      var index = 0
      val text = ""
      val length = text.length
      var chunk = 6
      var pos = -1
      // There is a single segment with key 35. Each piece starts one past its length char, and the
      // loop stops once the position reaches the end of the text.
      while (true) {
        pos++
        strings[index++] = decode(35, prepare(text.substring(pos, pos + chunk)))
        pos += chunk
        if (pos >= length) break
        chunk = text[pos].code
      }
      return strings
    }

    private fun prepare(text: String): CharArray {
      val cs = text.toCharArray()
      if (cs.size < 2) {
        cs[0] = (cs[0].code xor 59).toChar()
      }
      return cs
    }

    private fun decode(key: Int, cs: CharArray): String {
      for (m in cs.indices) {
        val mask = when (m % 7) {
          0 -> 77
          1 -> 124
          2 -> 7
          3 -> 15
          4 -> 106
          5 -> 98
          else -> 59
        }
        // With key 35, position 0 uses 35 xor 77 = 110.
        cs[m] = (cs[m].code xor (key xor mask)).toChar()
      }
      return String(cs).intern()
    }
  }
}
