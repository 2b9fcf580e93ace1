/*
 * Lets an algorithm name through to a provider only when the shown predicate matches it against
 * one of six allowed names, and otherwise throws. The allowed names and the error text come from a
 * table that the companion initializer decodes once from length-prefixed entries.
 */
package com.jetbrains.toolbox

import kotlin.b.pM
import kotlin.text.StringsKt

import org.b.a.t.Qc
import org.b.g.Tb
import org.b.g.Tf

/**
 * Resolves algorithm identifiers, accepting only names that match one of [algorithmNames].
 */
internal class AlgorithmResolver : Tf {
  private val algorithmNames = pM
    .b(
      strings[0],
      strings[2],
      strings[3],
      strings[6],
      strings[4],
      strings[9])
  private val provider = Tb()

  /**
   * A miss throws IllegalStateException with algName placed between two table entries.
   */
  override fun a(algName: String): Qc {
    val nameMatches: (String) -> Boolean = {
      StringsKt.a(algName, it, false)
    }
    if (algorithmNames.any(nameMatches)) {
      return provider.a(algName)
    }
    else {
      throw IllegalStateException(strings[8] + algName + strings[5])
    }
  }

  companion object {
    private val strings: Array<String>

    init {
      // the encoded table holds two blocks of length-prefixed entries
      val decoded = arrayOfNulls<String>(10)
      var count = 0
      var encoded = ""
      var length = encoded.length
      var entryLength = '\u0006'.code
      var key = 39
      var index = -1
      var secondBlock = false
      // Each pass decodes one entry, then reads the next length from the char after it: a first
      // entry of length 6 spans indices 0 to 5, index 6 holds the next length, and the next entry
      // starts at 7.
      while (true) {
        index++
        decoded[count++] = decodeString(key, decodeChars(encoded.substring(index, index + entryLength)))
        index += entryLength
        if (index < length) {
          entryLength = encoded[index].code
        }
        else if (!secondBlock) {
          encoded = ""
          length = encoded.length
          entryLength = '\u0014'.code
          key = 31
          index = -1
          secondBlock = true
        }
        else {
          break
        }
      }
      strings = decoded as Array<String>
    }

    private fun decodeChars(s: String): CharArray {
      val chars = s.toCharArray()
      if (chars.size < 2) {
        chars[0] = ((chars[0].code).xor(5)).toChar()
      }
      return chars
    }

    private fun decodeString(i: Int, chars: CharArray): String {
      val length = chars.size
      var s = 0
      while (length > s) {
        val mask = when (s % 7) {
          0 -> 87
          1 -> 36
          2 -> 56
          3 -> 97
          4 -> 122
          5 -> 80
          else -> 5
        }
        // Each char is XORed with the key XOR a position mask that repeats every seven chars, and
        // the chars are changed in place before the string is interned.
        chars[s] = ((chars[s].code).xor(i.xor(mask))).toChar()
        s++
      }
      return String(chars).intern()
    }
  }
}
