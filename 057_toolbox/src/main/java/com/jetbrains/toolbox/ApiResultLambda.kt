/*
 * Turns each (success, message) pair it is invoked with into a FlagSetting and hands it to
 * SelfApi.apiSignalInternal, tagged with the second entry of a string table. The companion builds
 * that table once, on first access, by cutting its source into length-prefixed chunks and decoding
 * each chunk with a seven-value key that repeats.
 */
package com.jetbrains.toolbox

internal class ApiResultLambda(private val api: SelfApi) : suspend (Pair<Boolean, String>) -> Unit {
    override suspend operator fun invoke(event: Pair<Boolean, String>) {
        val (success, message) = event
        api.apiSignalInternal(strings[1], FlagSetting(success, message))
    }

    companion object {
        // Decodes the length-prefixed, XOR-obfuscated string table
        private val strings: Array<String?> = run {
            val result = arrayOfNulls<String>(3)
            var index = 0
            val s = ""
            val length = "".length
            var chunkLength = '/'.code
            var position = -1
            while (true) {
                position++
                result[index++] = xorString(126, xorChars(s.substring(position, position + chunkLength)))
                position += chunkLength
                if (position >= length) {
                    break
                }
                chunkLength = s[position].code
            }
            result
        }


        private fun xorChars(s: String): CharArray {
            val xorArray = s.toCharArray()
            when {
                xorArray.size < 2 -> xorArray[0] = (xorArray[0].code xor 67).toChar()
            }
            return xorArray
        }

        private fun xorString(key: Int, xorArray: CharArray): String {
            xorArray.forEachIndexed {
                // Each character is XORed with the key combined with one of seven values picked by
                // index modulo 7, so the mask repeats every seven characters.
                i, c -> xorArray[i] = (c.code xor (key xor when (i % 7) {
                0 -> 45
                1 -> 70
                2 -> 84
                3 -> 63
                4 -> 37
                5 -> 100
                else -> 67
            })).toChar() }
            return String(xorArray).intern()
        }
    }
}
