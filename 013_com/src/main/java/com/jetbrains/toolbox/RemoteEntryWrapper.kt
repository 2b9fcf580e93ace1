/*
 * Wraps a Zga node and reads string fields from it, using keys taken by index from the private
 * strings table. Each getter looks its key up with Zc and falls back through getStringOrDefault,
 * so no getter returns null.
 */
package com.jetbrains.toolbox

import com.Zc.Za.Zc.Zl.Zga

class RemoteEntryWrapper(private val node: Zga) {

  /**
   * Derived from the name field, not the value field: an entry with a value but an empty name
   * reports false.
   */
  fun hasValue(): Boolean = getName() != ""

  fun getValue(): String = node.Zc(strings[2]).getStringOrDefault()

  fun getName(): String = node.Zc(strings[1]).getStringOrDefault()

  fun getChildNames(): List<String> {
    // A missing list yields an empty list through the elvis, and elements failing the Zn check are
    // dropped rather than defaulted.
    return node.Zc(strings[3])?.mapNotNull { if (it.Zn()) it.getStringOrDefault() else null } ?: listOf()
  }

  fun getNode(): Zga = node.Za()

  // Obfuscated string table, decoded once from its length-prefixed blobs.
  private object strings {
    // The array size must equal the total number of parts both blobs produce, since requireNoNulls
    // throws on any unfilled slot.
    val table: Array<String> = arrayOfNulls<String>(6).also { out ->
      var count = 0
      for ((blob, firstLength, key) in listOf(Triple("", 17, 88), Triple("", 8, 41))) {
        var length = firstLength
        var pos = 0
        while (true) {
          out[count++] = decode(key, mask(blob.substring(pos, pos + length)))
          pos += length
          if (pos >= blob.length) break
          // After the first part, each part's length is the code of the single character just
          // before it, and that character is skipped.
          length = blob[pos].code
          pos++
        }
      }
    }.requireNoNulls()

    operator fun get(index: Int): String = table[index]

    fun mask(part: String): CharArray {
      val cs = part.toCharArray()
      if (cs.size < 2) cs[0] = (cs[0].code xor 0x5b).toChar()
      return cs
    }

    fun decode(key: Int, cs: CharArray): String {
      for (j in cs.indices) {
        val salt = when (j % 7) {
          0 -> 101
          1 -> 66
          2 -> 7
          3 -> 29
          4 -> 49
          5 -> 76
          else -> 91
        }
        cs[j] = (cs[j].code xor (key xor salt)).toChar()
      }
      return String(cs).intern()
    }
  }
}
