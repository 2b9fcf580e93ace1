/*
 * Parses a version string into components by splitting it on the SEPARATOR pattern and passing
 * each piece to VersionComponent.parse, then orders versions component by component. The raw text
 * alone drives equality, hashing and toString. The parts list is built once at construction and is
 * used only for ordering.
 */
package com.jetbrains.toolbox

import kotlin.b.sU

class VersionNumber(private val raw: String) : Comparable<VersionNumber> {
  val parts: List<VersionComponent> = splitParts(raw)

  fun getFirst(): String {
    return sU.d(raw.split(*charArrayOf()))
  }

  override fun hashCode() = raw.hashCode()

  /**
   * Walks the two part lists pairwise from the front, and the first pair that differs decides the
   * result. When the compared pairs are all equal, the part counts decide: [1, 2] against [1, 2,
   * 0] gives 2 - 3 = -1, so the shorter version sorts first.
   */
  override fun compareTo(other: com.jetbrains.toolbox.VersionNumber): Int {
    val state = Checks.state()
    val iterator = parts.zip(other.parts).iterator()
    while (iterator.hasNext()) {
      val pair = iterator.next()
      val result = pair.first.compareTo(pair.second)
      if (result != 0) {
        return result
      }
      if (state == null) {
        break
      }
    }
    return parts.size - other.parts.size
  }

  override fun equals(other: Any?): Boolean {
    val state = Checks.state()
    if (this === other) {
      return true
    }
    val ownClass = javaClass
    val otherClass: Class<*>?
    if (other != null) {
      otherClass = if (state == null) null else other.javaClass
    } else {
      otherClass = null
    }
    if (ownClass != otherClass) {
      return false
    }
    val ownRaw = raw
    return ownRaw == (other as com.jetbrains.toolbox.VersionNumber).raw
  }

  override fun toString(): String {
    return raw
  }

  private fun splitParts(text: String): List<com.jetbrains.toolbox.VersionComponent> {
    return SEPARATOR.split(text).map { VersionComponent.parse(it) }
  }

  companion object {
    private val strings: kotlin.Array<kotlin.String> = decodeStrings()
    /**
     * This must stay declared after strings, because companion properties initialize in order and
     * SEPARATOR reads slot 2 of the table at that moment.
     */
    private val SEPARATOR = Regex(strings[2])

    @JvmStatic
    val EMPTY = VersionNumber("")

    /**
     * Each character is XORed with the key XORed with a mask chosen by its index modulo 7, and the
     * rebuilt string is then interned.
     */
    private fun rebuildString(key: kotlin.Int, chars: kotlin.CharArray): kotlin.String {
      val length = chars.size
      var index = 0
      while (true) {
        if (length <= index) {
          return String(chars).intern()
        }
        val c = chars[index]
        val mask: kotlin.Int = when (index % 7) {
          0 -> 123
          1 -> 27
          2 -> 116
          3 -> 57
          4 -> 116
          5 -> 49
          else -> 10
        }
        chars[index] = (c.code xor (key xor mask)).toChar()
        index++
      }
    }

    private fun toCharBuffer(s: kotlin.String): kotlin.CharArray {
      val chars = s.toCharArray()
      if (chars.size < 2) {
        chars[0] = (chars[0].code xor 10).toChar()
      }
      return chars
    }

    // Decodes the string table used by VersionNumber.
    private fun decodeStrings(): kotlin.Array<kotlin.String> {
      // Uses the same record layout as the ProductVersion table, a length character followed by
      // that many characters, and decodes the records into four slots. Records of the first stream
      // use key 14 and records of the second stream use key 44.
      val result: kotlin.Array<kotlin.String> = kotlin.Array(4) { "" }
      var slot = 0
      var data = ""
      var length = "".length
      var chunkSize = 'B'
      var position = -1
      outer@ while (true) {
        var key = 14
        position++
        var chunk = data.substring(position, position + chunkSize.code)
        var phase = -1
        while (true) {
          val decoded = rebuildString(key, toCharBuffer(chunk))
          if (phase == 0) {
            result[slot++] = decoded
            position += chunkSize.code
            if (position < length) {
              chunkSize = data[position]
            } else {
              break@outer
            }
          } else {
            result[slot++] = decoded
            position += chunkSize.code
            if (position < length) {
              chunkSize = data[position]
              continue@outer
            }
            data = ""
            length = "".length
            chunkSize = '\u0010'
            position = -1
          }
          key = 44
          position++
          chunk = data.substring(position, position + chunkSize.code)
          phase = 0
        }
      }
      return result
    }
  }
}
