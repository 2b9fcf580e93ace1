/*
 * Serializer for ShowLogFile, whose one element at index 0 is a nullable string read through J7.b.
 * Its descriptor is built from names decoded into strings at initialization, which is why strings
 * is declared first. serialize wraps writeSelf between opening and closing a composite output.
 * deserialize collects the value and a mask of the elements seen, and its flag checks run opposite
 * to those in CqSerializer and CrSerializer.
 */
package com.jetbrains.toolbox

import c.b.H5
import c.b.a.Ii
import c.b.b.Im
import c.b.bo
import c.b.c.I1
import c.b.c.IZ
import c.b.d.J7
import c.b.d.JQ
import c.b.d.Ju

object CsSerializer : Ju<ShowLogFile> {
    // Names are stored encoded and decoded when the object is initialized
    private val strings: Array<String> = ArrayList<String>().also {
        unpack("", 11, 66, it)
        unpack("", 5, 59, it)
    }.toTypedArray()

    override val descriptor: Im = JQ(strings[0], this, 1).apply {
        // The element is named by strings[2], which counts across both unpack calls, and it is
        // passed false.
        a(strings[2], false)
    }

    override fun serialize(encoder: I1, value: ShowLogFile) {
        val desc = descriptor
        val compositeOutput = encoder.b(desc)
        ShowLogFile.`writeSelf$serialization`(value, compositeOutput, desc)
        compositeOutput.a(desc)
    }

    override fun deserialize(decoder: IZ): ShowLogFile {
        // Comes from getSecondaryFlag instead of getFlag, and both tests below treat zero and
        // nonzero the other way round from the sibling serializers.
        val flag = SealedMessage.getSecondaryFlag()
        val schema = descriptor
        var seen = 0
        var sourceApp: String? = null
        val input = decoder.e(schema)

        decode@ while (true) {
            if (input.b()) {
                // This single-pass read passes no previous value, while the loop below passes the
                // current sourceApp.
                sourceApp = input.b(schema, 0, J7.b) as String?
                seen = Integer.MAX_VALUE
                // A nonzero flag ends decoding after the direct read, and a zero flag also runs
                // the indexed loop.
                if (flag != 0) {
                    break@decode
                }
            }
            while (true) {
                // -1 ends the loop, 0 reads the element, and any other index throws bo with that
                // index.
                val pos = input.b(schema)
                when (pos) {
                    -1 -> break

                    0 -> {
                        sourceApp =
                            input.b(schema, 0, J7.b, sourceApp) as String?
                        seen = seen or 1
                        // With a zero flag the loop stops after the first index 0.
                        if (flag == 0) break
                    }

                    else -> throw bo(pos)
                }
            }
            break
        }
        input.a(schema)
        // The mask goes first, so the constructor can tell which elements were present.
        return ShowLogFile(seen, sourceApp, null)
    }

    override fun a(): Array<H5<*>> {
        // Ii.a wraps J7.b for the single element, which matches the nullable sourceApp.
        return arrayOf(Ii.a(J7.b))
    }

    // Each chunk's length is given by the character that precedes it
    private fun unpack(packed: String, firstLength: Int, key: Int, into: MutableList<String>) {
        // For example, with firstLength 11 the first chunk covers characters 0 to 10. The code of
        // character 11 gives the next length, and that chunk starts at 12.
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
            // A one-character chunk is XORed with 0x2a before the positional decode.
            chars[0] = (chars[0].code xor 0x2a).toChar()
        }
        return chars
    }

    private fun decode(key: Int, chars: CharArray): String {
        for (i in chars.indices) {
            val salt = when (i % 7) {
                0 -> 107
                1 -> 84
                2 -> 94
                3 -> 53
                4 -> 24
                5 -> 92
                else -> 42
            }
            // Position i uses key xor the salt at i mod 7, so the salt sequence repeats every
            // seven characters.
            chars[i] = (chars[i].code xor (key xor salt)).toChar()
        }
        return String(chars).intern()
    }
}
