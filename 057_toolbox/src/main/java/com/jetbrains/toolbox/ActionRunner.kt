/*
 * Runs one action through SelfApi, naming it by one of the strings built once when the companion
 * object is first initialised. The companion walks a block of length-prefixed chunks, XORs each
 * chunk against a key and a seven-entry mask cycle, and caches the results in an array that invoke
 * reads by index.
 */
package com.jetbrains.toolbox

class ActionRunner(private val selfApi: SelfApi) {
    companion object {
        private val decryptedStrings: Array<String> = initStrings()

        // Splits the encoded block into length-prefixed chunks and decodes each one
        @Suppress("UNCHECKED_CAST")
        private fun initStrings(): Array<String> {
            // Three slots are reserved, and count advances by one for each chunk, so the array
            // fills in the order the chunks appear.
            val decryptedStrings = arrayOfNulls<String>(3)
            var count = 0
            val data = ""
            val length = data.length
            // The first chunk's length comes from this constant rather than from the data; each
            // later chunk is preceded by one char whose code gives its length.
            var chunkLength = '\n'.code
            var position = -1
            while (true) {
                position++
                decryptedStrings[count++] =
                    decodeString(36, prepareChars(data.substring(position, position + chunkLength)))
                position += chunkLength
                if (position >= length) {
                    break
                }
                chunkLength = data[position].code
            }
            return decryptedStrings as Array<String>
        }

        /**
         * Each char is XORed with key xor mask, with the mask picked by index mod 7, so index 8
         * reuses the mask of index 1; applying the same XOR twice restores the input.
         */
        private fun decodeString(key: Int, cs: CharArray): String {
            var index = 0
            val length = cs.size
            while (index < length) {
                val ch = cs[index]
                val mask: Int

                when (index % 7) {
                    0 -> mask = 113
                    1 -> mask = 67
                    2 -> mask = 111
                    3 -> mask = 72
                    4 -> mask = 116
                    5 -> mask = 75
                    else -> mask = 78
                }

                cs[index] = (ch.code xor (key xor mask)).toChar()

                index++
            }
            return String(cs).intern()
        }

        /**
         * Only one-char chunks get an extra XOR with a fixed char before decodeString runs; longer
         * chunks pass through unchanged.
         */
        private fun prepareChars(s: String): CharArray {
            val cs = s.toCharArray()
            if (cs.size < 2) {
                cs[0] = (cs[0].code xor 'N'.code).toChar()
            }
            return cs
        }
    }
    /**
     * The Unit argument is ignored, and the second cached string is handed to runAction.
     */
    suspend operator fun invoke(value: Unit) = selfApi.runAction(decryptedStrings[1])
}
