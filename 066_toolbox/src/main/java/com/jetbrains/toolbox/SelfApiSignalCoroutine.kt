/*
 * Sends a fixed table string through the API each time a Unit signal arrives; the table is built
 * once at class initialization by cutting a packed string into length-prefixed chunks and
 * XOR-unscrambling each with key 11.
 */
package com.jetbrains.toolbox

internal class SelfApiSignalCoroutine(
    private val api: SelfApi
) {
    private companion object {
        val strings: Array<String> = decodeStrings()

        // Splits the packed table into length-prefixed chunks and unscrambles each one
        private fun decodeStrings(): Array<String> {
            val packed = ""
            // Three slots, and each decoded chunk fills the next one through count, so the packed
            // data must hold at most three chunks.
            val result = Array(3) { "" }
            var count = 0
            var chunkLength = 10
            var index = -1
            while (true) {
                index++
                result[count++] = unscramble(11, prepare(packed.substring(index, index + chunkLength)))
                index += chunkLength
                if (index >= packed.length) {
                    break
                }
                chunkLength = packed[index].code
            }
            return result
        }

        private fun prepare(s: String): CharArray {
            val chars = s.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x43).toChar()
            }
            return chars
        }

        private fun unscramble(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                val mask = when (i % 7) {
                    0 -> 90
                    1 -> 34
                    2 -> 69
                    3 -> 55
                    4 -> 110
                    5 -> 76
                    else -> 67
                }
                chars[i] = (chars[i].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }

    public suspend fun run(signal: Unit) {
        // The signal carries no data, so every call sends the same third table entry.
        api.send(strings[2])
    }
}
