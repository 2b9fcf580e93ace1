/*
 * Emits one text response built from fixed strings through the API's message emitter each time run
 * is called, with the third argument left empty. The strings are rebuilt once by the companion
 * when the class is first used and are then read by index.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.interop.nativegui.InteropHandler

// Helper class that emits a text response through the API's message emitter
internal class SelfApiSendJob(
    private val api: Api,
) {
    private companion object {
        private val XOR_KEYS = intArrayOf(44, 19, 80, 79, 77, 2, 89)
        private val strings = decodeStrings()

        // Strings are stored as length-prefixed, XOR-encrypted segments
        private fun decodeStrings(): Array<String> {
            val result = ArrayList<String>(4)
            decodeSegment("", 6, 82, result)
            decodeSegment("", 47, 59, result)
            return result.toTypedArray()
        }

        /**
         * Cuts data into a first piece of firstLength chars, then pieces that each start with a
         * char whose code is their length; every piece is decrypted with key.
         */
        private fun decodeSegment(data: String, firstLength: Int, key: Int, out: MutableList<String>) {
            var length = firstLength
            var position = 0
            while (true) {
                out.add(decrypt(key, data.substring(position, position + length).toCharArray()))
                position += length
                if (position >= data.length) break
                length = data[position].code
                position++
            }
        }

        /**
         * A one-char piece is XORed with 0x59 before the loop, then every char is XORed with key
         * mixed with XOR_KEYS[index % 7].
         */
        private fun decrypt(key: Int, chars: CharArray): String {
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x59).toChar()
            }
            for (index in chars.indices) {
                chars[index] = (chars[index].code xor (key xor XOR_KEYS[index % 7])).toChar()
            }
            return String(chars).intern()
        }
    }

    /**
     * Suspends until the emitter has taken the response.
     */
    suspend fun run() {
        api.messageEmitter.emit(
            InteropHandler.textResponse(strings[3], strings[0], "")
        )
    }
}
