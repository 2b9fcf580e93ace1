/*
 * Sends an error response over the SelfApi signal and then requests a refresh, filling the
 * response's two text fields from strings decoded at companion initialisation. Decoding runs over
 * two blocks in sequence, each with its own key and first chunk length. Chunks from both blocks
 * fill one shared array of four slots in order.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.interop.nativegui.RequestHandler

class ClientRefresher(private val selfApi: SelfApi) {
    companion object {
        private val decryptedStrings: Array<String> = initStrings()

        // Decodes two encoded blocks in turn, each split into length-prefixed chunks
        @Suppress("UNCHECKED_CAST")
        private fun initStrings(): Array<String> {
            val decryptedStrings = arrayOfNulls<String>(4)
            var count = 0
            var data = ""
            var length = "".length
            var chunkLength = '/'.code
            var position = -1
            var key = 114
            var secondBlock = false
            // When position passes the current block's length, the loop either switches to the
            // second block or, if secondBlock is already set, stops.
            while (true) {
                position++
                decryptedStrings[count++] =
                    decodeString(key, prepareChars(data.substring(position, position + chunkLength)))
                position += chunkLength
                // If data remains, the char at position gives the next chunk's length, and the
                // next increment steps past that prefix char.
                if (position < length) {
                    chunkLength = data[position].code
                    continue
                }
                if (secondBlock) {
                    break
                }
                // Resetting position to -1 makes the next increment start the second block at 0,
                // as with the first block.
                data = ""
                length = "".length
                chunkLength = 6
                position = -1
                key = 48
                secondBlock = true
            }
            return decryptedStrings as Array<String>
        }

        private fun decodeString(key: Int, cs: CharArray): String {
            var index = 0
            val length = cs.size
            while (index < length) {
                val ch = cs[index]
                val mask: Int

                when (index % 7) {
                    0 -> mask = 72
                    1 -> mask = 14
                    2 -> mask = 21
                    3 -> mask = 99
                    4 -> mask = 6
                    5 -> mask = 51
                    else -> mask = 104
                }

                // This uses the same XOR scheme as the other handlers but with this class's own
                // mask table, so equal input chunks decode differently per class.
                cs[index] = (ch.code xor (key xor mask)).toChar()

                index++
            }
            return String(cs).intern()
        }

        private fun prepareChars(s: String): CharArray {
            val cs = s.toCharArray()
            if (cs.size < 2) {
                cs[0] = (cs[0].code xor 'h'.code).toChar()
            }
            return cs
        }
    }
    /**
     * The error response is sent before the refresh is requested; only indices 1 and 2 of the
     * decoded array are read here.
     */
    suspend operator fun invoke(value: Unit) {
        selfApi.getSignal().send(
            RequestHandler.errorResponse(
                decryptedStrings[1], decryptedStrings[2], ""))

        selfApi.getRefresher().refresh()
    }
}
