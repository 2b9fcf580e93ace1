/*
 * Serializer for ShowDirectory, which has one nullable string element at index 0. The strings
 * array is filled before descriptor, which takes its class name and element name from it.
 * serialize brackets writeSelf between opening and closing a composite output. deserialize reads
 * the string and builds a bit mask of the elements it saw, then passes both to the ShowDirectory
 * constructor.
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

object CrSerializer : Ju<ShowDirectory> {
    // Names are stored encoded and decoded when the object is initialized
    private val strings: Array<String> = ArrayList<String>().also {
        unpack("", 4, 125, it)
        // The second call keeps appending to the same list, so the indices 4 and 0 used below
        // count across both calls.
        unpack("", 5, 28, it)
    }.toTypedArray()

    override val descriptor: Im = JQ(strings[4], this, 1).apply {
        // The single element is registered with false, where CqSerializer passes true for its
        // element.
        a(strings[0], false)
    }

    override fun serialize(encoder: I1, value: ShowDirectory) {
        val desc = descriptor
        val compositeOutput = encoder.b(desc)
        ShowDirectory.`writeSelf$serialization`(value, compositeOutput, desc)
        compositeOutput.a(desc)
    }

    override fun deserialize(decoder: IZ): ShowDirectory {
        val schema = descriptor
        val flag = SealedMessage.getFlag()
        var seen = 0
        // Stays null if index 0 never arrives, and it is handed to the constructor that way.
        var source: String? = null
        val input = decoder.e(schema)

        decode@ while (true) {
            // If input.b() is true, index 0 is read straight away and the mask is set to
            // Integer.MAX_VALUE. A zero flag stops here, and any other flag continues into the
            // indexed loop.
            if (input.b()) {
                source = input.i(schema, 0)
                seen = Integer.MAX_VALUE
                if (flag == 0) {
                    break@decode
                }
            }
            while (true) {
                // -1 ends the loop, 0 reads the string through input.i, and any other index throws
                // bo.
                val pos = input.b(schema)
                when (pos) {
                    -1 -> break

                    0 -> {
                        source = input.i(schema, 0)
                        seen = seen or 1
                        // A nonzero flag ends the loop right after the first index 0.
                        if (flag != 0) break
                    }

                    else -> throw bo(pos)
                }
            }
            break
        }
        // The input is closed on every path that leaves the loop without throwing.
        input.a(schema)
        return ShowDirectory(seen, source, null)
    }

    override fun a(): Array<H5<*>> {
        // J7.b is given as the only entry, matching the single element.
        return arrayOf(J7.b)
    }

    // Each chunk's length is given by the character that precedes it
    private fun unpack(packed: String, firstLength: Int, key: Int, into: MutableList<String>) {
        // For example, with firstLength 4 the first chunk is characters 0 to 3. The code of
        // character 4 sets the next length, and that chunk starts at 5.
        var length = firstLength
        var index = -1
        while (true) {
            index++
            into.add(decode(key, maskChars(packed.substring(index, index + length))))
            index += length
            if (index >= packed.length) {
                return
            }
            length = packed[index].code
        }
    }

    private fun maskChars(s: String): CharArray {
        val chars = s.toCharArray()
        if (chars.size < 2) {
            // Only one-character chunks get this extra XOR with 0x60 before decode.
            chars[0] = (chars[0].code xor 0x60).toChar()
        }
        return chars
    }

    private fun decode(key: Int, chars: CharArray): String {
        for (i in chars.indices) {
            val salt = when (i % 7) {
                0 -> 127
                1 -> 95
                2 -> 110
                3 -> 91
                4 -> 91
                5 -> 113
                else -> 96
            }
            // Each character is XORed with key xor a salt that repeats every seven positions, and
            // the result is interned.
            chars[i] = (chars[i].code xor (key xor salt)).toChar()
        }
        return String(chars).intern()
    }
}
