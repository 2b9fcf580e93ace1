/*
 * Records an object in dispatcher state under keys[1]. The object pairs the auth-applied form of
 * an EncodedContent with the pair's second value. The four keys come from two packed strings
 * decoded at class initialization. The first loop fills slots from index 0 with seed 55, and the
 * second continues from where index stopped with seed 126, so slot order depends on how many
 * chunks the first string holds.
 */
package com.jetbrains.toolbox

import com.a.a.c.j.fR

internal class PairSendHandler(private val dispatcher: CommandDispatcher) : (Pair<EncodedContent, fR>) -> Unit {
    // region Xor codec for string obfuscation
    @Suppress("UNCHECKED_CAST")
    companion object {
        private val keys: kotlin.Array<kotlin.String>
        private fun toCharChunks(s: kotlin.String): kotlin.CharArray {
            val chars = s.toCharArray()
            // Single chars are pre-xored with 115.
            if (chars.size < 2) chars[0] = (chars[0].code xor 115).toChar()
            return chars
        }

        private fun xorDecode(i: kotlin.Int, chars: kotlin.CharArray): kotlin.String {
            for (j in 0 until chars.size) {
                // Both tables share this routine and differ only in seed. At position 4 the mask
                // is 55 xor 48 = 7 for the first table and 126 xor 48 = 78 for the second.
                chars[j] = (chars[j].code xor (i xor when (j % 7) {
                    0 -> 109
                    1 -> 39
                    2 -> 28
                    3 -> 107
                    4 -> 48
                    5 -> 111
                    else -> 115
                })).toChar()
            }
            return String(chars).intern()
        }

        init {
            val decoded = arrayOfNulls<kotlin.String>(4)
            var index = 0
            // first table, decoded with seed 55
            var encoded = ""
            var length = "".length
            // The first chunk of the first table is 17 characters long.
            var chunkLength = 17
            var offset = -1
            // the length of each following chunk is stored in the character right after the previous one
            while (true) {
                offset++
                decoded[index++] = xorDecode(55, toCharChunks(encoded.substring(offset, offset + chunkLength)))
                offset += chunkLength
                if (offset >= length) break
                chunkLength = encoded[offset].code
            }
            // second table, decoded with seed 126
            encoded = ""
            length = "".length
            // The second table restarts with its own first-chunk length of 4 and an offset of -1,
            // while index keeps counting on from the first table.
            chunkLength = 4
            offset = -1
            while (true) {
                offset++
                decoded[index++] = xorDecode(126, toCharChunks(encoded.substring(offset, offset + chunkLength)))
                offset += chunkLength
                if (offset >= length) break
                chunkLength = encoded[offset].code
            }
            // The cast assumes the two loops together filled all four slots.
            keys = decoded as kotlin.Array<kotlin.String>
        }
    }
    // endregion

    override fun invoke(p1: Pair<EncodedContent, fR>) {
        onPairSend(p1)
    }

    fun onPairSend(x: Pair<EncodedContent, fR>) {
        val auth = x.first
        val config = x.second
        // keys[2] maps to the auth-applied content and keys[0] maps to the pair's second value.
        CommandDispatcher.addStateFor(dispatcher, keys[1], objectOf(keys[2] to auth.withAuth(), keys[0] to config))
    }
}
