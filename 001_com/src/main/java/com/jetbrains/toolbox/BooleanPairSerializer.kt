/*
 * Reads and writes PrivacyPolicyAcceptance values as two boolean fields through the HJ interface.
 * The init block rebuilds a table of names from packed, xor-scrambled text with toCharArray and
 * unscramble, then builds descriptor from three of those names. Kotlin runs init on first access
 * to the object, so descriptor is set before deserialize or serialize use it. deserialize reads
 * fields by index into locals, records in a bitmask which fields arrived and passes that mask to
 * the constructor, while serialize leaves the field writing to PrivacyPolicyAcceptance.writeSelf.
 */
package com.jetbrains.toolbox

import c.b.Gj
import c.b.b.GB
import c.b.bo
import c.b.c.G9
import c.b.c.Hb
import c.b.c.Hd
import c.b.c.Hf
import c.b.d.H5
import c.b.d.HD
import c.b.d.HJ
import c.b.d.HK

@Deprecated(message = "This synthesized declaration should not be used directly", replaceWith = ReplaceWith(""), level = DeprecationLevel.HIDDEN)
public object BooleanPairSerializer : HJ<PrivacyPolicyAcceptance> {

    /**
     * Assigned once at the end of init and passed to every read and write call in deserialize and
     * serialize.
     */
    override val descriptor: GB

    init {
        // Decodes the scrambled string table; every chunk after the first is prefixed by its length
        val strings = Array(6) { "" }
        var count = 0
        var source = ""
        var sourceLength = source.length
        var chunkLength = 7
        // Starting at -1 lets the increment at the top of the loop land on the first character;
        // after that each increment skips the length character in front of the next chunk.
        var position = -1
        var key = 49
        var secondPart = false
        while (true) {
            position++
            val chunk = source.substring(position, position + chunkLength)
            strings[count++] = unscramble(key, toCharArray(chunk))
            position += chunkLength
            // A character left in source gives the length of the next chunk; when source runs out
            // the loop switches once to the second source with its own chunk length and key, and
            // running out a second time ends the loop.
            if (position < sourceLength) {
                chunkLength = source[position].code
            } else if (!secondPart) {
                source = ""
                sourceLength = source.length
                chunkLength = 10
                position = -1
                key = 117
                secondPart = true
            } else {
                break
            }
        }
        // Takes entries 1, 5 and 4 of the table; the count 2 matches the two fields that
        // deserialize reads and the two entries that a() returns.
        val generated = H5(strings[1], this, 2)
        generated.a(strings[5], false)
        generated.a(strings[4], false)
        descriptor = generated
    }

    private fun toCharArray(x: String): CharArray {
        val chars = x.toCharArray()
        // Only single-character chunks get this extra xor with 8, the same value that unscramble
        // uses where i % 7 is 6.
        if (chars.size < 2) {
            chars[0] = (chars[0].code xor 8).toChar()
        }

        return chars
    }

    private fun unscramble(k: Int, value: CharArray): String {
        for (i in value.indices) {
            // The per-position value repeats every seven characters and is combined with k, so
            // with k = 49 the character at index 0 is xored with 49 xor 18 = 35.
            val key = i % 7

            var k1 = 8
            if (key == 0) {
                k1 = 18
            } else if (key == 1) {
                k1 = 115
            } else if (key == 2) {
                k1 = 72
            } else if (key == 3) {
                k1 = 72
            } else if (key == 4) {
                k1 = 110
            } else if (key == 5) {
                k1 = 106
            }

            value[i] = (value[i].code xor (k xor k1)).toChar()
        }
        // Interning makes equal decoded names share one String instance.
        return String(value).intern()
    }

    override fun deserialize(decoder: Hd): PrivacyPolicyAcceptance {
        // Guard value that steers the decoding loop below
        val guard = Guard.stringCache()
        val desc: GB = descriptor
        var mask = 0
        var first = false
        var second = false
        val input: G9 = decoder.e(desc)
        var readLoop = true
        // When this returns true, both fields are read at indices 0 and 1 at once and mask becomes
        // Int.MAX_VALUE, so every bit is set; a null guard then skips the index loop.
        if (input.b()) {
            first = input.a(desc, 0)
            second = input.a(desc, 1)
            mask = Int.MAX_VALUE
            if (guard == null) {
                readLoop = false
            }
        }
        if (readLoop) {
            while (true) {
                val index: Int = input.b(desc)
                // An index of -1 ends the loop; any other index selects a field.
                if (index == -1) {
                    break
                }
                if (index == 0) {
                    first = input.a(desc, 0)
                    // Bit 1 marks the first field and bit 2 the second, so reading index 1 and
                    // then -1 gives mask 2 and leaves first false.
                    mask = mask or 1
                    // With a null guard, reading index 0 goes back for the next index; otherwise
                    // it falls through and also reads the second field.
                    if (guard == null) {
                        continue
                    }
                } else if (index != 1) {
                    // Any index other than -1, 0 or 1 is rejected by throwing bo with that index.
                    throw bo(index)
                }
                second = input.a(desc, 1)
                mask = mask or 2
                // A non-null guard ends the loop after the second field; with a null guard the
                // loop asks for another index.
                if (guard != null) {
                    break
                }
            }
        }
        // Runs after the reads on both the direct path and the loop path.
        input.a(desc)
        return PrivacyPolicyAcceptance(mask, first, second, null)
    }

    override fun serialize(encoder: Hf, value: PrivacyPolicyAcceptance) {
        val desc: GB = descriptor
        val output: Hb = encoder.b(desc)
        // The value writes its own fields, and this call sits between obtaining output and calling
        // output.a on it.
        PrivacyPolicyAcceptance.writeSelf(value, output, desc)
        output.a(desc)
    }

    override fun b(): Array<Gj<*>> {
        return HK.a(this)
    }

    override fun a(): Array<Gj<*>> {
        // Holds one entry per field in field order, the same entry for both booleans.
        return arrayOf<Gj<*>>(HD, HD)
    }
}
