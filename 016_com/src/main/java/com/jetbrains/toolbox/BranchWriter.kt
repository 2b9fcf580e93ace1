/*
 * Rebuilds one branch's entry list in State from a JSON array. Each element's nested object, found
 * under a decoded key, supplies two strings that are added with a true flag under the branch. The
 * keys come from a companion table, built once when the class loads, which splits the text into
 * length-prefixed pieces and XOR-decodes each piece.
 */
package com.jetbrains.toolbox

import com.fasterxml.jackson.databind.node.ArrayNode
import com.fasterxml.jackson.databind.node.ObjectNode

internal class BranchWriter(
  private val module: ClientModule,
  private val branch: String,
  private val entries: ArrayNode
) : (State) -> Unit {
  override fun invoke(state: State) {
    // The list is cleared before the loop, so entries are added only after this branch's list has
    // been reset.
    state.clearList(branch)
    for (entryNode in entries) {
      val root: ObjectNode = entryNode.asObjectOrNew()
      val alt: ObjectNode = root.get(lookupStrings[3]).asObjectOrNew()
      // An entry whose nested object is empty adds nothing.
      if (!alt.isEmptyNode()) {
        state.addEntry(
          alt.get(lookupStrings[2]).getString(),
          alt.get(lookupStrings[1]).getString(),
          true,
          branch
        )
      }
    }
  }

  private companion object {
    private val lookupStrings: Array<String> = buildLookupStrings()

    // Decodes the string table, which is stored in two encoded segments.
    private fun buildLookupStrings(): Array<String> {
      val strings = Array(4) { "" }
      var index = 0
      var text = ""
      var length = text.length
      var chunk = 12
      var pos = -1
      // Each piece follows one char whose code is that piece's length. Stage -1 reads the first
      // segment with key 4, then the second segment is read with key 127 until its text ends.
      outer@ while (true) {
        var key = 4
        pos++
        var piece = text.substring(pos, pos + chunk)
        var stage = -1
        while (true) {
          val decoded = decode(key, prepare(piece))
          if (stage == 0) {
            strings[index++] = decoded
            pos += chunk
            if (pos < length) {
              chunk = text[pos].code
            } else {
              break@outer
            }
          } else {
            strings[index++] = decoded
            pos += chunk
            if (pos < length) {
              chunk = text[pos].code
              continue@outer
            }
            text = ""
            length = text.length
            chunk = 2
            pos = -1
          }
          key = 127
          pos++
          piece = text.substring(pos, pos + chunk)
          stage = 0
        }
      }
      return strings
    }

    private fun prepare(text: String): CharArray {
      val cs = text.toCharArray()
      if (cs.size < 2) {
        cs[0] = (cs[0].code xor 6).toChar()
      }
      return cs
    }

    private fun decode(key: Int, cs: CharArray): String {
      for (m in cs.indices) {
        val mask = when (m % 7) {
          0 -> 73
          1 -> 112
          2 -> 127
          3 -> 78
          4 -> 19
          5 -> 115
          else -> 6
        }
        // Each char is XORed with key xor a mask that repeats every 7 positions; with key 4,
        // positions 0 and 7 both use 4 xor 73 = 77.
        cs[m] = (cs[m].code xor (key xor mask)).toChar()
      }
      return String(cs).intern()
    }
  }
}
