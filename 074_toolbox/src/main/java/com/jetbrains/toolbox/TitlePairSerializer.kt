/*
 * Fills a string table when the object initializes, by splitting two blobs into length-prefixed
 * chunks and XOR-decoding each, then builds from it the descriptor used by both directions.
 * serialize brackets TitlePair.write$Self with encoder.b and output.a. deserialize reads two
 * nullable strings by index, ORs one bit per field into a mask, and builds TitlePair from the
 * mask, both strings and null.
 */
package com.jetbrains.toolbox

import c.b.H5
import c.b.b.Im
import c.b.bo
import c.b.c.I1
import c.b.c.IZ
import c.b.d.J7
import c.b.d.JQ
import c.b.d.Ju
import c.b.d.Jv

object TitlePairSerializer : Ju<TitlePair> {

    /**
     * Indices 3, 4 and 2 are read below, so decoding must produce at least five entries.
     * First-blob chunks come before second-blob chunks.
     */
    private val stringTable: Array<String>
    override val descriptor: Im

    init {
        val parts = ArrayList<String>()
        // Two encoded blobs: the first chunk of each has a fixed length, every later chunk is prefixed by its length
        var blob = ""
        var key = 27
        var chunkLength = 7
        var secondBlob = false
        var i = 0
        while (true) {
            val chunk = blob.substring(i, i + chunkLength)
            parts.add(decryptString(key, toXorChars(chunk)))
            i += chunkLength
            if (i < blob.length) {
                // The code of the char after a chunk sets the next chunk's length, and i then
                // skips that char.
                chunkLength = blob[i].code
                i++
            } else if (!secondBlob) {
                blob = ""
                // The second blob uses key 68 and again starts with a 7-char chunk.
                key = 68
                chunkLength = 7
                secondBlob = true
                i = 0
            } else {
                break
            }
        }
        stringTable = parts.toTypedArray()
        val d = JQ(stringTable[3], this, 2)
        d.a(stringTable[4], false)
        d.a(stringTable[2], false)
        descriptor = d
    }

    override fun b(): Array<H5<*>> = Jv.a(this)

    override fun a(): Array<H5<*>> = arrayOf(J7.b, J7.b)

    override fun serialize(encoder: I1, value: TitlePair) {
        val output = encoder.b(descriptor)
        TitlePair.`write$Self`(value, output, descriptor)
        output.a(descriptor)
    }

    override fun deserialize(decoder: IZ): TitlePair {
        val localError = BuildFlags.BFR
        var field1: String? = null
        var field2: String? = null
        // The bits OR together: index 0 then 1 gives 1 then 3, and a repeated index leaves the
        // mask unchanged.
        var seen = 0
        val serialDesc = descriptor
        val input = decoder.e(serialDesc)
        var readByIndex = true
        if (input.b()) {
            field1 = input.i(serialDesc, 0)
            field2 = input.i(serialDesc, 1)
            seen = Int.MAX_VALUE
            if (localError == 0) readByIndex = false
        }
        if (readByIndex) {
            var cont = true
            while (cont) {
                val idx = input.b(serialDesc)
                when (idx) {
                    -1 -> cont = false
                    0 -> {
                        field1 = input.i(serialDesc, 0)
                        seen = seen or 1
                        // When BFR is nonzero, index 0 consumes both fields and stops, and index 1
                        // alone also stops.
                        if (localError != 0) {
                            field2 = input.i(serialDesc, 1)
                            seen = seen or 2
                            cont = false
                        }
                    }
                    1 -> {
                        field2 = input.i(serialDesc, 1)
                        seen = seen or 2
                        if (localError != 0) cont = false
                    }
                    else -> throw bo(idx)
                }
            }
        }
        input.a(serialDesc)
        return TitlePair(seen, field1, field2, null)
    }

    private fun toXorChars(input: String): CharArray {
        val chars = input.toCharArray()
        // The XOR with 44 applies only to chunks shorter than two chars.
        if (chars.size < 2) chars[0] = (chars[0].code xor 44).toChar()
        return chars
    }

    private fun decryptString(key: Int, chars: CharArray): String {
        for (i in chars.indices) {
            // With key 27, position 0 is XORed with 27 xor 30 = 5. The key byte cycles every 7
            // positions.
            val keyByte = when (i % 7) {
                0 -> 30
                1 -> 99
                2 -> 91
                3 -> 55
                4 -> 22
                5 -> 115
                else -> 44
            }
            chars[i] = (chars[i].code xor (key xor keyByte)).toChar()
        }
        return String(chars).intern()
    }
}
