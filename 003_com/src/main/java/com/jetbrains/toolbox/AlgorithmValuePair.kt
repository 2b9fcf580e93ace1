/*
 * Holds an algorithm name paired with a value. Equality and hashing use both fields. The text form
 * is built from two entries of a string table that the companion fills once, when the class loads.
 */
package com.jetbrains.toolbox

class AlgorithmValuePair(val alg: kotlin.String, val value: kotlin.String) {
  public override fun toString(): kotlin.String =
    buildString {
        // The text form is the first table entry, then alg, then the second entry, then value. The
        // other two table entries are not read here.
        append(lookupStrings[0]).append(this@AlgorithmValuePair.alg).append(lookupStrings[1]).append(this@AlgorithmValuePair.value).append("")
    }

  /**
   * Combines the two hashes as alg * 31 + value, so pairs that are equal under equals also hash
   * alike.
   */
  public override fun hashCode(): Int = alg.hashCode() * 31 + value.hashCode()
  public override fun equals(other: Any?): Boolean = (this === other) || ((other is AlgorithmValuePair) && (this.alg == other.alg) && (this.value == other.value))
  companion object {
    private val lookupStrings = arrayOfNulls<String>(4)
    init {
      run {
        // Decodes the string table in place, each character keyed by its position.
        fun xorDecode(keyInt: Int, chars: CharArray): String {
          for (charIndex in chars.indices) {
            val positionKey = when (charIndex % 7) {
              0 -> 41
              1 -> 92
              2 -> 120
              3 -> 14
              4 -> 39
              5 -> 30
              else -> 58
            }
            // Each char is XORed with keyInt XOR a position key chosen by index modulo 7; for
            // example, index 8 gives 8 % 7 = 1 and so key 92.
            chars[charIndex] = (chars[charIndex].code xor (keyInt xor positionKey)).toChar()
          }
          return String(chars).intern()
        }
        // A chunk shorter than two chars gets an extra XOR of its first char with 0x3a before the
        // positional decode.
        fun String.toXorChars() :CharArray = if(length<2) {val xcs = toCharArray(); xcs[0]= (xcs[0].code xor 0x3a).toChar(); xcs} else toCharArray()
        var source = ""
        var chunkLength = 0x12
        var position = -1
        var keyInt = 58
        var lookupStringsIndex = 0
        while (true) {
          position++
          lookupStrings[lookupStringsIndex++] =
            xorDecode(keyInt, source.substring(position, position + chunkLength).toXorChars())
          position += chunkLength
          if (position < source.length) {
            // The char right after a chunk holds the length of the next chunk. The increment at
            // the top of the loop then steps past that length char.
            chunkLength = source[position].code
            continue
          }
          // Once the first source is used up, the loop restarts a single time on a second source
          // with key 2, then stops.
          if (keyInt == 2) break
          source = ""
          chunkLength = 5
          position = -1
          keyInt = 2
        }
      }
    }
  }
}
