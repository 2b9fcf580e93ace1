/*
 * Answers questions about a command-line style argument array: six boolean flags test whether a
 * fixed table string appears anywhere in it, and two accessors read the element that follows a
 * key. Every getter recomputes from arguments on each access, so nothing is cached and changes to
 * the array's elements show up on the next read.
 */
package com.jetbrains.toolbox

class UpdateSettings(val arguments: Array<String>) {

    /**
     * Flags match whole elements exactly and in any position, so order and repeats do not matter.
     */
    val hasFirstFlag: Boolean
        get() = arguments.contains(strings[3])

    val hasSecondFlag: Boolean
        get() = arguments.contains(strings[2])

    val hasThirdFlag: Boolean
        get() = arguments.contains(strings[4])

    val hasFourthFlag: Boolean
        get() = arguments.contains(strings[5])

    val hasFifthFlag: Boolean
        get() = arguments.contains(strings[7])

    val hasSixthFlag: Boolean
        get() = arguments.contains(strings[1])

    val stringArgument: String
        get() = findValue(arguments, strings[6]) ?: ""

    val longArgument: Long
        get() = findValueWith(arguments, strings[0]) { it.toLongOrNull() } ?: 0L

    private fun findValue(values: Array<String>, key: String): String? {
        return findValueWith(values, key) { it }
    }

    // Returns the argument following the key, parsed by the given function
    private fun <T> findValueWith(values: Array<String>, key: String, parser: (String) -> T?): T? {
        // indexOf finds only the first occurrence, so a repeated key uses the value after its
        // first appearance.
        val index = values.indexOf(key)
        // The range excludes the last index so that index + 1 stays in bounds: with size 3 and the
        // key at index 1, the element at index 2 is parsed, while a key at index 2 or absent (-1)
        // gives null, and an empty array gives the empty range 0 until -1.
        return if (index in 0 until values.size - 1) parser(values[index + 1]) else null
    }

    companion object {
        private val strings: Array<String> = buildStrings()

        private fun toMutableChars(s: String): CharArray {
            val chars: CharArray = s.toCharArray()
            if (chars.size < 2) {
                // A single-character string is XORed with 70; longer strings are left for
                // decodeString.
                chars[0] = (chars[0].code xor 70).toChar()
            }
            return chars
        }

        private fun decodeString(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                // With key 126 at position 2, the mask is 126 xor 67 = 61.
                chars[i] = (chars[i].code xor (key xor when (i % 7) {
                    0 -> 19
                    1 -> 26
                    2 -> 67
                    3 -> 79
                    4 -> 63
                    5 -> 33
                    else -> 70
                })).toChar()
            }
            return String(chars).intern()
        }

        // Two encoded blocks, each a run of chunks where every chunk after the first is prefixed by its length
        private fun buildStrings(): Array<String> {
            val result: Array<String?> = arrayOfNulls<String>(9)
            var idx = 0
            var encoded = ""
            var length = encoded.length
            var chunkSize = 14
            var key = 126
            var i = -1
            var secondBlock = false

            while (true) {
                i++
                result[idx++] = decodeString(key, toMutableChars(encoded.substring(i, i + chunkSize)))
                i += chunkSize
                if (i < length) {
                    chunkSize = encoded[i].code
                    continue
                }
                if (secondBlock) {
                    break
                }
                secondBlock = true
                encoded = ""
                length = encoded.length
                chunkSize = 9
                key = 34
                i = -1
            }
            // All nine slots must be filled, or the cast to String fails.
            return result.map { it as String }.toTypedArray()
        }
    }
}
