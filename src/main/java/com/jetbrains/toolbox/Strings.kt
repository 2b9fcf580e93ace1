/*
 * Holds two optional strings that join into one text around a fixed delimiter and split back
 * again. Rejected input is reported with a message taken from a table of strings decoded once when
 * the file loads. Each chunk is XOR-decoded with a key combined with a mask that repeats every
 * seven characters.
 */
package com.jetbrains.toolbox

// Encoded text is stored in length-prefixed chunks; each chunk is decoded with a fixed key.
private val decodedStrings = Array<String>(2) { "" }.let {
    var i = 0
    val s = ""
    val endOfOuterLoop = s.length
    var divider = '\u000c'
    var x = -1
    while (true) {
        // Each chunk's length comes from the character just before it, so x steps past that length
        // character before slicing; the first chunk's length is the initial divider.
        x++
        val decoded = decodeString(108, toKeyedChars(s.substring(x, x + divider.code)))
        it[i++] = decoded
        x += divider.code
        if (x >= endOfOuterLoop) break
        divider = s[x]
    }
    it
}

private fun toKeyedChars(s: String): CharArray {
    val chars = s.toCharArray()
    if (chars.size < 2) {
        chars[0] = (chars[0].code xor 0x27).toChar()
    }
    return chars
}

private fun decodeString(key: Int, chars: CharArray): String {
    for (index in chars.indices) {
        // The mask cycles with period seven over the index and is XORed with the key before it is
        // applied to the character.
        val mask = when (index % 7) {
            0 -> 56
            1 -> 121
            2 -> 47
            3 -> 26
            4 -> 113
            5 -> 116
            else -> 39
        }
        chars[index] = (chars[index].code xor (key xor mask)).toChar()
    }
    // Interning makes equal decoded strings share one instance.
    return String(chars).intern()
}

class Strings(val string1: String? = null, val string2: String? = null) {
  fun join(): String? {
    // Null comes back only when both parts are null; a single null part is written as empty, and
    // split reads an empty side back as null.
    if (string1 == null && string2 == null) return null
    val extractedString1 = string1 ?: ""
      return extractedString1 + delimiter + (string2 ?: "")
  }

  companion object {
    private const val delimiter = ""

    fun split(joinedString: String): Strings {
      val tokens = joinedString.split(delimiter)
      // More than two tokens cannot map to the pair, so the input is rejected, with the decoded
      // message followed by the input.
      if (tokens.size > 2) throw IllegalArgumentException(decodedStrings[1] + joinedString)
      if (tokens.size == 1) return Strings(tokens[0])
      val string1 = if (tokens[0].isEmpty()) null else tokens[0]
      val string2 = if (tokens[1].isEmpty()) null else tokens[1]
      return Strings(string1, string2)
    }
  }
}
