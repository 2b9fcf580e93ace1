/*
 * Forwards each Message it is invoked with unchanged to SelfApi.apiSignalInternal, tagged with the
 * second entry of a string table the companion builds once on first access, decoding
 * length-prefixed chunks with its own key and mask values.
 */
package com.jetbrains.toolbox

internal class ApiSignalLambda(private val api: SelfApi) : suspend (Message) -> Unit {
    override suspend operator fun invoke(event: Message) {
        api.apiSignalInternal(strings[1], event)
    }

    companion object {
        // Decodes the length-prefixed, XOR-obfuscated string table
        private val strings: Array<String?> = run {
            val result = arrayOfNulls<String>(3)
            var index = 0
            val s = ""
            val length = "".length
            var chunkLength = '\n'.code
            var position = -1
            while (true) {
                position++
                result[index++] = xorString(50, xorChars(s.substring(position, position + chunkLength)))
                position += chunkLength
                if (position >= length) {
                    break
                }
                // After the first chunk, each chunk's length is read from the character at the
                // current position, and the next pass steps past that character before slicing.
                chunkLength = s[position].code
            }
            result
        }


        private fun xorChars(s: String): CharArray {
            val xorArray = s.toCharArray()
            when {
                // A chunk of a single character gets an extra fixed XOR before the keyed pass,
                // while longer chunks skip it.
                xorArray.size < 2 -> xorArray[0] = (xorArray[0].code xor 11).toChar()
            }
            return xorArray
        }

        private fun xorString(key: Int, xorArray: CharArray): String {
            xorArray.forEachIndexed {
                i, c -> xorArray[i] = (c.code xor (key xor when (i % 7) {
                0 -> 18
                1 -> 33
                2 -> 71
                3 -> 25
                4 -> 35
                5 -> 114
                else -> 11
            })).toChar() }
            return String(xorArray).intern()
        }
    }
}
