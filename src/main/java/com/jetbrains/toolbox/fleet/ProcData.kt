/*
 * Holds a serializable port and secret pair whose text form is built from strings that the
 * companion object decodes once, when the class loads, into a shared array. The companion's init
 * walks a source string chunk by chunk and xors each chunk with a pass key and a position-based
 * key, then repeats with a second source and key. toString reads entries of that array, and a flag
 * set during init is read by checkFlag.
 */
package com.jetbrains.toolbox.fleet

import kotlinx.serialization.Serializable

@Serializable
data class ProcData(
    val port: Int,
    val secret: String
) {
    override fun toString(): String
    {
        // Joins decoded entries 2 and 3 with port and secret, so init must have filled at least
        // four slots.
        return decodedStrings[2] + port + decodedStrings[3] + secret + ""
    }

    companion object {
        private var flagValue: Int = 0

        private var decodedStrings: Array<String> = emptyArray();
        init {
          val strings = Array(7) { "" }
          var index = 0
          // Each chunk of the source is followed by a char holding the length of the next chunk
          var source = ""
          var length = source.length
          var chunk = 4
          var pos = -1
          setFlag(0)
          var key = 10
          var secondPart = false
          while (true) {
            // Skips the length char, or moves from -1 to 0 on the first chunk of a pass.
            pos++
            strings[index++] = decodeString(key, prepareChars(source.substring(pos, pos + chunk)))
            pos += chunk
            if (pos < length) {
              // The char after a chunk carries the next chunk's length as its code.
              chunk = source[pos].code
              continue
            }
            // The second pass ends the loop after its last chunk.
            if (secondPart) break
            secondPart = true
            source = ""
            length = source.length
            chunk = 6
            pos = -1
            key = 61
          }
          decodedStrings = strings
        }

        @JvmStatic
        fun setFlag(value: Int) {
            flagValue = value
        }
        @JvmStatic
        fun getFlag(): Int {
            return flagValue
        }
        @JvmStatic
        fun checkFlag(): Int {
            // Returns 80 while the flag holds the 0 set during init, otherwise 0.
            if (getFlag() == 0) {
                return 80
            } else {
                return 0
            }
        }
        private fun prepareChars(input: String): CharArray {
            val chars = input.toCharArray()
            // Single-char chunks get an extra xor with 46 before decoding.
            if (chars.size < 2) chars[0] = chars[0].code.xor(46).toChar()
            return chars
        }
        private fun decodeString(param: Int, chars: CharArray): String {
            var paramLocal = param
            val len = chars.size
            // Each char is xored with the given key combined with a position-dependent key
            for (i in 0 until len) {
                val c = chars[i]
                // The position key repeats every seven chars. For example, i = 8 gives 8 % 7 = 1
                // and key 100, so with param 10 the char is xored with 10 xor 100 = 110.
                val key = when(i % 7) {
                    0 -> 1
                    1 -> 100
                    2 -> 7
                    3 -> 21
                    4 -> 24
                    5 -> 45
                    else -> 46
                }
                val a = c.code
                val z = a xor (paramLocal xor key)
                chars[i] = z.toChar()
            }
            // intern returns the pooled canonical instance for equal strings.
            return String(chars).intern()
        }
    }
}
