/*
 * Wraps the raw argument array and answers queries against a fixed table of option strings built
 * once in the companion object. Flag properties test whether an option appears anywhere in the
 * array. Value properties take the element right after an option and convert it, and fall back to
 * an empty string or zero. The table is filled by walking two blobs of length-prefixed chunks and
 * XOR-decoding each chunk.
 */
package com.jetbrains.toolbox

class CommandLine constructor(private val values: Array<String>) {

    val isFirstFlagSet: Boolean get() = values.contains(strings[5])
    val isSecondFlagSet: Boolean get() = values.contains(strings[4])
    val isThirdFlagSet: Boolean get() = values.contains(strings[8])
    val isFourthFlagSet: Boolean get() = values.contains(strings[6])
    val isFifthFlagSet: Boolean get() = values.contains(strings[3])
    val isSixthFlagSet: Boolean get() = values.contains(strings[0])
    val stringValue get() = findValue(values, strings[2]) ?: ""
    /**
     * LongParser converts the argument after the option; 0L is the result when the option is
     * missing or is the last argument.
     */
    val longValue get() = findValueConverted(values, strings[1], LongParser) ?: 0L

    @Suppress("unused")
    val args: Array<String> get() = values

    private fun findValue(values: Array<String>, arg: String): String? =
        findValueConverted(values, arg, IdentityStringMapper)

    // Returns the converted argument that follows the given option, if any.
    private fun <T> findValueConverted(values: Array<String>, arg: String, convert: (String) -> T): T? {
        // indexOf finds only the first occurrence, so a repeated option always yields the value
        // after its first use.
        val index = values.indexOf(arg)
        // An option in the last slot gives null instead of reading past the end: with size 3 and
        // index 2, the check 2 < 2 fails.
        return if (index >= 0 && index < values.size - 1) convert(values[index + 1]) else null
    }

    companion object {
        // Decoded from two obfuscated blobs, each made of length-prefixed chunks with its own key.
        @Suppress("UNCHECKED_CAST")
        private val strings: Array<String> = run {
            val decoded = arrayOfNulls<String>(9)
            var count = 0
            var blob = ""
            var chunkLength = '\u0017'.code
            var key = 67
            var lastBlob = false
            var position = -1
            // Each pass decodes the chunk after the current length character, then reads the next
            // length character. When a blob runs out, the loop switches once to the second blob's
            // key and first length, and stops after that blob.
            while (true) {
                position++
                decoded[count++] = decode(key, mask(blob.substring(position, position + chunkLength)))
                position += chunkLength
                if (position < blob.length) {
                    chunkLength = blob[position].code
                    continue
                }
                if (lastBlob) break
                blob = ""
                chunkLength = '\t'.code
                key = 74
                lastBlob = true
                position = -1
            }
            decoded as Array<String>
        }

        private fun mask(s: String): CharArray {
            val chars = s.toCharArray()
            // One-character chunks get an extra XOR with a fixed constant before the shared decode
            // step.
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x3e).toChar()
            }
            return chars
        }

        private fun decode(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                // The salt repeats every seven characters, so character 9 uses the salt for 9 % 7
                // = 2.
                val salt = when (i % 7) {
                    0 -> 7
                    1 -> 11
                    2 -> 54
                    3 -> 82
                    4 -> 115
                    5 -> 5
                    else -> 62
                }
                chars[i] = (chars[i].code xor (key xor salt)).toChar()
            }
            return String(chars).intern()
        }
    }
}
