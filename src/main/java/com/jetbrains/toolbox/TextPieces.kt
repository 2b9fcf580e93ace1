/*
 * Builds a lazily produced sequence of text from a private string table that is filled once, when
 * the object is initialized. initStrings cuts a source string into chunks, runs each chunk through
 * decodeChars and then decodeString, and stores the results in order. Because a sequence body runs
 * only when it is iterated, the table is already set by the time pieces reads it.
 */
package com.jetbrains.toolbox

object TextPieces {

        // Pieces of text separated by single spaces
        val pieces: Sequence<String> = sequence {
            // Entries are yielded in the order 0, 1, 4, 3 with one space between them, so entry 2
            // never appears in the output.
            yield(strings[0])
            yield(" ")
            yield(strings[1])
            yield(" ")
            yield(strings[4])
            yield(" ")
            yield(strings[3])
        }

    // Decodes the obfuscated string table in two passes with different seeds and chunk lengths
    private fun initStrings(): Array<String> {
        val stringsA = Array(5) { "" }
        var index = 0
        var args = ""
        var length = args.length
        var chunkLength = 3
        var position = -1
        // Each chunk is read from position for chunkLength characters, and the char code right
        // after a chunk gives the next chunk's length. The first pass uses seed 51 and phase -1.
        // When its source runs out, a second pass restarts at position -1 with seed 111, chunk
        // length 8 and phase 0, and returns the table when that source ends.
        loop@ while (true) {
            var seed = 51
            position++
            var chunk = args.substring(position, position + chunkLength)
            var phase = -1
            while (true) {
                val decoded = decodeString(seed, decodeChars(chunk))
                when (phase) {
                    0 -> {
                        stringsA[index++] = decoded
                        position += chunkLength
                        if (position < length) {
                            chunkLength = args[position].code
                        } else {
                            return stringsA
                        }
                    }

                    else -> {
                        stringsA[index++] = decoded
                        position += chunkLength
                        if (position < length) {
                            chunkLength = args[position].code
                            continue@loop
                        }

                        args = ""
                        length = args.length
                        chunkLength = 8
                        position = -1
                    }
                }
                seed = 111
                position++
                chunk = args.substring(position, position + chunkLength)
                phase = 0
            }
        }
    }

    private fun decodeChars(encoded: String): CharArray {
        val encodedCharArray = encoded.toCharArray()
        if (encodedCharArray.size < 2) {
            // A one-character chunk gets an extra XOR with 20 before the per-position key is
            // applied.
            encodedCharArray[0] = (encodedCharArray[0].code xor 20).toChar()
        }
        return encodedCharArray
    }

        private fun decodeString(seed: Int, encodedCharArray: CharArray): String {
            val size = encodedCharArray.size

            var i = 0
            while (i < size) {
                val enc = encodedCharArray[i]
                // The key cycles every seven positions. For example, index 9 gives 9 % 7 = 2,
                // which selects 26, and that char is XORed with seed xor 26.
                val ref = when(i % 7) {
                    0 -> 127
                    1 -> 122
                    2 -> 26
                    3 -> 24
                    4 -> 45
                    5 -> 110
                    else -> 20
                }
                encodedCharArray[i] = (enc.code xor (seed xor ref)).toChar()
                i++
            }


            // Interning makes equal decoded strings share one instance.
            return String(encodedCharArray).intern()
        }


        private val strings: Array<String> = initStrings()

}
