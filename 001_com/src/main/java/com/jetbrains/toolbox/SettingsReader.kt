/*
 * Reads flags and options from an array of argument strings by matching them against nine keys
 * decoded once in the companion. A flag is true when its key appears anywhere in the array. A
 * value is the element right after its key, with "" or 0 as the default.
 */
package com.jetbrains.toolbox

class SettingsReader(val values: Array<String>) {

    /**
     * Matching is exact and case-sensitive on whole elements.
     */
    fun hasFlag0() = values.contains(keys[0])
    fun hasFlag1() = values.contains(keys[1])
    fun hasFlag2() = values.contains(keys[2])
    fun hasFlag4() = values.contains(keys[4])
    fun hasFlag7() = values.contains(keys[7])
    fun hasFlag8() = values.contains(keys[8])

    fun getStringValue(): String = lookupString(values, keys[3]) ?: ""

    /**
     * toLong throws NumberFormatException when the following element is not a number. The default
     * 0 applies only when the key is absent or is the last element.
     */
    fun getLongValue(): Long = lookupValue(values, keys[6], String::toLong) ?: 0

    companion object {
        private val keys: Array<String>

        private fun toXorChars(s: String): CharArray {
            val chars = s.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].toInt() xor 0x26).toChar()
            }
            return chars
        }

        private fun decrypt(key: Int, chars: CharArray): String {
            for ((offset, char) in chars.withIndex()) {
                // For example, with key 0x08 at offset 0, the character is XORed with 0x08 xor
                // 0x4a = 0x42.
                val mask = when (offset % 7) {
                    0 -> 0x4a
                    1 -> 0x64
                    2 -> 0x4d
                    3 -> 0x39
                    4 -> 0x12
                    5 -> 0x7f
                    else -> 0x26
                }
                chars[offset] = (char.toInt() xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }

        init {
            // two blocks of length-prefixed chunks, each decoded with its own key
            val decoded = Array(9) { "" }
            var count = 0
            var data = ""
            var key = 0x08
            // The first block starts with chunk length 9, and the second block uses key 0x36 with
            // chunk length 10.
            var chunkLength = 9
            var start = 0
            var lastBlock = false
            while (true) {
                decoded[count++] = decrypt(key, toXorChars(data.substring(start, start + chunkLength)))
                start += chunkLength
                if (start < data.length) {
                    chunkLength = data[start].code
                    start++
                    continue
                }
                if (lastBlock) break
                data = ""
                key = 0x36
                chunkLength = 10
                start = 0
                lastBlock = true
            }

            keys= decoded
        }
    }

    private fun lookupString(values: Array<String>, arg: String): String? {
        return lookupValue(values, arg) { it }
    }

    // the value is the element that follows the key
    private inline fun <T> lookupValue(
        values: Array<String>,
        arg: String,
        parser: (String) -> T
    ): T? {
        // indexOf finds only the first occurrence. For a key K, [K, "5"] gives index 0, which is
        // below 1, so parser("5") is returned. For ["a", K], the index 1 is not below 1, so the
        // result is null.
        val index = values.indexOf(arg)
        return if (0 <= index && index < values.size - 1) {
            parser(values[index + 1])
        } else null
    }
}
