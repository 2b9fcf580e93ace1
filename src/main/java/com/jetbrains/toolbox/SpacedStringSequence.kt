/*
 * Builds one line of text as a series of pieces for a SequenceScope builder. generate() yields
 * table entries 4, 3, 2 and 0 in that order, with a separate space piece between each. The table
 * is filled once, when the object is initialized, by buildStrings, and generate only reads it.
 */
package com.jetbrains.toolbox

import kotlin.sequences.SequenceScope

object SpacedStringSequence {
    // Yields four table entries, separated by single spaces.
    suspend fun SequenceScope<String>.generate() {
        yield(strings[4])
        yield(" ")
        yield(strings[3])
        yield(" ")
        yield(strings[2])
        yield(" ")
        yield(strings[0])
    }

    /**
     * Built once with the object; generate indexes into it, so it must hold at least five entries.
     */
    private val strings = buildStrings()

    // Decodes the XOR-encoded string table, read from two packed segments with different keys.
    private fun buildStrings() : Array<String> {
        val temp = Array(5) { "" }
        var i = 0
        var index = -1
        var key = 101
        var str = ""
        var strLen = str.length
        // The first chunk length is fixed here, and each later length is read from the character
        // right after the previous chunk.
        var chunkSize = 8
        while (true) {
            index++
            val chunk0 = str.substring(index, index + chunkSize).toCharArray()
            // A one-character chunk gets an extra xor with 13 before the positional mask.
            if (chunk0.size < 2) {
                chunk0[0] = (chunk0[0].code xor 13).toChar()
            }
            for (j in chunk0.indices) {
                val pos = j % 7
                // The mask repeats every 7 positions and combines the segment key with a constant;
                // for example, position 0 under key 101 uses 101 xor 77 = 40.
                val xor = (key xor when (pos) {
                    0 -> 77
                    1 -> 24
                    2 -> 91
                    3 -> 80
                    4 -> 42
                    5 -> 6
                    else -> 13
                })
                chunk0[j] = (chunk0[j].code xor xor).toChar()
            }
            temp[i++] = String(chunk0).intern()
            index += chunkSize
            if (index < strLen) {
                chunkSize = str[index].toInt()
            }
            else {
                // When the first segment (key 101) runs out, decoding restarts on a second segment
                // with key 119 and first chunk length 5. It keeps filling temp, and the table is
                // returned when that second segment runs out.
                if (key == 101) {
                    str = ""
                    strLen = str.length
                    chunkSize = 5
                    index = -1
                    key = 119
                }
                else {
                    return temp
                }
            }
        }
    }
}
