/*
 * Converts a string to a sequence of its UTF-8 bytes and can be passed as a (String) ->
 * Sequence<Byte>. A private two-entry table is decoded once when the object initializes.
 */
package com.jetbrains.toolbox

import kotlin.collections.asSequence
import kotlin.sequences.Sequence
import kotlin.text.Charsets

object StringUtf8BytesFunction : (String) -> Sequence<Byte>{
    override operator fun invoke(p: String): Sequence<Byte> {
        // The charset is given explicitly, so a non-ASCII character can yield several bytes.
        return p.toByteArray(Charsets.UTF_8).asSequence()
    }

    // Decodes the XOR-encoded string table.
    private val strings = run {
        val temp = Array(2) { "" }
        var i = 0
        var index = -1
        val key = 39
        val str = ""
        val strLen = str.length
        // The first chunk is 43 characters long. Each later length is read from the character that
        // follows the previous chunk, so lengths and chunks alternate.
        var chunkSize = 43
        while (true) {
            index++
            val chunk0 = str.substring(index, index + chunkSize).toCharArray()
            if (chunk0.size < 2) {
                chunk0[0] = (chunk0[0].code xor 24).toChar()
            }
            for (j in chunk0.indices) {
                val pos = j % 7
                // The mask for position j is 39 xor a constant chosen by j modulo 7; for example,
                // j = 0 gives 39 xor 8 = 47.
                val xor = (key xor when (pos) {
                    0 -> 8
                    1 -> 93
                    2 -> 105
                    3 -> 88
                    4 -> 51
                    5 -> 80
                    else -> 24
                })
                chunk0[j] = (chunk0[j].code xor xor).toChar()
            }
            temp[i++] = String(chunk0).intern()
            index += chunkSize
            // Decoding stops once the next length position falls past the end.
            if (index >= strLen) {
                break
            }
            chunkSize = str[index].toInt()
        }
        temp
    }
}
