/*
 * Answers queries over a fixed argument array: six boolean properties test whether a token from
 * the companion string table appears anywhere, and two properties read the argument after a token.
 * Every read recomputes through findValueMapped; the only shared state is the table, built once
 * when the companion object initializes.
 */
package com.jetbrains.toolbox

class Arguments(val arguments: Array<String>) {

  val hasFlagA: Boolean
    get() = arguments.contains(strings[0])

  val hasFlagB: Boolean
    get() = arguments.contains(strings[5])

  val hasFlagC: Boolean
    get() = arguments.contains(strings[1])

  val hasFlagD: Boolean
    get() = arguments.contains(strings[4])

  val hasFlagE: Boolean
    get() = arguments.contains(strings[8])

  val hasFlagF: Boolean
    get() = arguments.contains(strings[6])

  val string: String
    get() = findValue(strings[2]) ?: ""

  val long: Long
    get() = findValueMapped(strings[7]) { it.toLong() } ?: 0L

  private fun findValue(flag: String) = findValueMapped(flag) { it }

  // Maps the argument that follows the given flag
  private fun <T> findValueMapped(flag: String, mapper: Function1<String, T>): T? {
    return arguments.indexOf(flag).let {
      when {
        // indexOf gives -1 for an absent flag and finds only the first occurrence; a flag in last
        // place has no value, e.g. with three arguments and the flag at index 2, 2 < 2 fails and
        // null is returned.
        0 <= it && it < arguments.size - 1 -> mapper(arguments[it + 1])
        else -> null
      }
    }
  }

  companion object {
    // Decodes the string table
    private val strings = run {
      val decodedStrings = Array(9) { "" }

      var index = 0
      var encodedString = ""
      var length = encodedString.length
      var c = '\u0007'
      var i = -1
      // Chunks of the first source are decoded with d 13, each chunk's length being the code of
      // the char before it (7 for the first); once that source runs out, the second is read the
      // same way from length 14 with d 18 until it ends.
      l1@ while (true) {
        var d = 13
        i++
        var sub = encodedString.substring(i, i + c.code)
        // Marks the phase, not a key: -1 while reading the first source, 0 while reading the
        // second.
        var xorKey = -1
        while (true) {
          val chars = decodeChars(sub)
          val decodedChar = decodeString(d, chars)
          when (xorKey) {
            0 -> {
              decodedStrings[index++] = decodedChar
              i += c.code
              if (i < length) {
                c = encodedString[i]
              } else {
                break@l1
              }
            }
            else -> {
              decodedStrings[index++] = decodedChar
              i += c.code
              if (i >= length) {
                encodedString = ""
                length = encodedString.length
                c = '\u000E'
                i = -1
              } else {
                c = encodedString[i]
                break
              }
            }
          }
          d = 18
          i++
          sub = encodedString.substring(i, i + c.code)
          xorKey = 0
        }
      }
      decodedStrings
    }

    private fun decodeChars(encodedString: String): CharArray {
      val charArray = encodedString.toCharArray()
      if (charArray.size < 2) {
        charArray[0] = (charArray[0].code xor 22).toChar()
      }
      return charArray
    }

    private fun decodeString(d: Int, chars: CharArray): String {
      chars.forEachIndexed { index, currentChar ->
        val xorKey = when (index % 7) {
          0 -> 80
          1 -> 49
          2 -> 68
          3 -> 123
          4 -> 36
          5 -> 79
          else -> 22
        }
        // XOR is its own inverse; index 0 with d 13 uses mask 13 xor 80 = 93, and index 7 reuses
        // that entry.
        chars[index] = (currentChar.code xor (d xor xorKey)).toChar()
      }
      return String(chars).intern()
    }
  }
}
