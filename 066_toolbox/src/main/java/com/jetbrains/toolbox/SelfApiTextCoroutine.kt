/*
 * Sends a table string together with caller text wrapped in LabelValue through the API; the table
 * is built once at class initialization by splitting a packed string into length-prefixed chunks
 * and XOR-unscrambling each with key 54.
 */
package com.jetbrains.toolbox

internal class SelfApiTextCoroutine(
    private val api: SelfApi
) {
    private companion object {
        val strings: Array<String> = decodeStrings()

        // Splits the packed table into length-prefixed chunks and unscrambles each one
        private fun decodeStrings(): Array<String> {
            val packed = ""
            val result = Array(3) { "" }
            var count = 0
            var chunkLength = 10
            var index = -1
            while (true) {
                index++
                result[count++] = unscramble(54, prepare(packed.substring(index, index + chunkLength)))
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
            // A one-character chunk gets one extra XOR of its character with 0x2a before
            // unscramble runs.
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x2a).toChar()
            }
            return chars
        }

        private fun unscramble(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                val mask = when (i % 7) {
                    0 -> 110
                    1 -> 30
                    2 -> 8
                    3 -> 72
                    4 -> 80
                    5 -> 23
                    else -> 42
                }
                chars[i] = (chars[i].code xor (key xor mask)).toChar()
            }
            // intern returns the canonical pooled instance, so equal decoded strings share one
            // object.
            return String(chars).intern()
        }
    }

    public suspend fun run(text: String) {
        // The second table entry labels the call, and the text is passed unchanged inside
        // LabelValue.
        api.send(strings[1], LabelValue(text))
    }
}
