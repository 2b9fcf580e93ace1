/*
 * Read-only view over a patch's metadata node: accessors look up fields by keys from a decoded
 * string table and return them as strings or a string list. The ids are read from the node on
 * every call, and hasIdentifier reports false exactly when getSourceId returns an empty string.
 */
package com.jetbrains.toolbox

import com.a.a.c.fN
import com.a.a.c.j.fR

class PatchDescriptor(private val node: fR) {
  fun getSourceId(): String {
    return node.a(strings[4]).getString()
  }

  fun getTargetId(): String {
    return node.a(strings[5]).getString()
  }

  /**
   * Exposes the result of node.C() rather than the wrapped node itself.
   */
  val raw: fR
    get() {
      return node.C()
    }

  /** True when the source id is set. */
  fun hasIdentifier(): Boolean {
    return (getSourceId() != "")
  }

  /**
   * A null result from node.a yields an empty list; otherwise elements keep their order, and any
   * element for which l() returns false is skipped, so the list can be shorter than the array.
   */
  fun getDependencies(): List<String> {
    val array: fN? = node.a(strings[0])
    if (array != null) {
      val collection: MutableList<String> = mutableListOf()
      for (element: fN in array) {
        val dependencyId: String? = if (element.l()) element.getString() else null
        if (dependencyId != null) {
          collection.add(dependencyId)
        }
      }
      return collection
    }
    return emptyList()
  }

  /**
   * The table is filled in the companion init, which completes before any accessor on an instance
   * can run.
   */
  companion object {
    private val strings: Array<String>

    private fun toXorChars(text: String): CharArray {
      val chars: CharArray = text.toCharArray()
      if (chars.size < 2) {
        chars[0] = (chars[0].code xor 7).toChar()
      }
      return chars
    }

    private fun decodeString(key: Int, chars: CharArray): String {
      var index = 0
      while (index < chars.size) {
        val c: Char = chars[index]
        val slot = index % 7
        val mask =
            if (slot != 6) {
              if (slot != 5) {
                if (slot != 4) {
                  if (slot != 3) {
                    if (slot != 2) {
                      if (slot != 1) {
                        if (slot != 0) 7 else 45
                      } else 43
                    } else 39
                  } else 14
                } else 47
              } else 48
            } else 7
        // XOR with key xor mask is its own inverse, and the mask pattern repeats every seven
        // characters.
        chars[index] = (c.code xor (key xor mask)).toChar()
        index++
      }
      return String(chars).intern()
    }

    // Decodes the string table: two sources, each a run of length-prefixed chunks.
    init {
      val decoded = arrayOfNulls<String>(6)
      var index = 0
      var source = ""
      var length = "".length
      var chunkLength = 9
      var key = 82
      var secondPart = false
      var position = -1
      while (true) {
        position++
        decoded[index++] = decodeString(key, toXorChars(source.substring(position, position + chunkLength)))
        position += chunkLength
        if (position < length) {
          chunkLength = source[position].code
          continue
        }
        if (secondPart) {
          break
        }
        source = ""
        length = "".length
        chunkLength = 4
        key = 3
        secondPart = true
        position = -1
      }
      @Suppress("UNCHECKED_CAST")
      strings = decoded as Array<String>
    }
  }
}
