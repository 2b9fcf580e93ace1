/*
 * Converts UpdateOptions to and from a two-element structure whose name and element names come
 * from a string table decoded once when the object initializes. Writing opens the structure, hands
 * field output to UpdateOptions.write and then closes it. Reading collects two booleans plus a
 * bitmask of the elements seen, and passes all of these to the UpdateOptions constructor.
 */
package com.jetbrains.toolbox.model

import c.b.Gl
import c.b.b.GD
import c.b.bo
import c.b.c.Ha
import c.b.c.Hf
import c.b.c.Hh
import c.b.d.H7
import c.b.d.HF
import c.b.d.HL
import c.b.d.HM

object FlagPairSerializer : HL<UpdateOptions> {
    // Names are stored encoded: each block is a run of segments, every segment after
    // the first one prefixed by its length as a single char.
    private val strings: Array<String> = run {
        // There are six slots. The first block fills from index 0 and returns the next free index,
        // where the second block continues. The unchecked cast relies on the two blocks together
        // filling all six slots.
        val decoded = arrayOfNulls<String>(6)
        val count = decodeBlock(decoded, 0, "", 26, 58)
        decodeBlock(decoded, count, "", 7, 83)
        @Suppress("UNCHECKED_CAST")
        decoded as Array<String>
    }

    override fun b(): Array<Gl<*>> {
        return HM.a(this)
    }

    /**
     * The order of these two calls fixes element indices 0 and 1, which deserialize matches on.
     */
    override val descriptor: GD = H7(strings[0], this, 2).also { builder: H7 ->
        builder.a(strings[1], true)
        builder.a(strings[2], true)
    }

    override fun serialize(encoder: Hh, value: UpdateOptions) {
        val desc = descriptor
        val output = encoder.b(desc)
        UpdateOptions.write(value, output, desc)
        // The structure is closed with the same descriptor only after write has emitted every
        // field.
        output.a(desc)
    }

    override fun deserialize(decoder: Hf): UpdateOptions {
        var second: Boolean = false
        var first: Boolean = false
        val desc = descriptor
        var mask: Int = 0
        val composite: Ha = decoder.e(desc)
        var done: Boolean = false
        // When composite.b() is true, both elements are read in fixed order and mask becomes
        // Int.MAX_VALUE, so every bit counts as present.
        if (composite.b()) {
            first = composite.a(desc, 0)
            second = composite.a(desc, 1)
            mask = Int.MAX_VALUE
        } else {
            // Otherwise indices arrive one at a time until -1, and each index read sets its own
            // bit. For example, seeing only index 1 leaves first false and mask at 2. Any other
            // index throws bo with that index.
            do {
                val index = composite.b(desc)
                when (index) {
                    -1 -> {
                        done = true
                    }
                    else -> {
                        if (index != 0) {
                            if (index != 1) {
                                throw bo(index)
                            } else {
                                second = composite.a(desc, 1)
                                mask = mask or 2
                            }
                        } else {
                            first = composite.a(desc, 0)
                            mask = mask or 1
                        }
                    }
                }
            } while (!done)
        }
        // The structure is ended in both branches before the result is built.
        composite.a(desc)
        return UpdateOptions(mask, first, second, null)
    }

    override fun a(): Array<Gl<*>> {
        return arrayOf(HF.b as Gl<*>, HF.b as Gl<*>)
    }

    /**
     * The first segment has firstLength chars, and each later segment is preceded by one char
     * whose code is its length. With firstLength 2, chars 0–1 form the first segment, the code at
     * position 2 gives length L, and the next segment spans positions 3 to 2+L. The function
     * returns the next free slot once pos reaches the end.
     */
    private fun decodeBlock(out: Array<String?>, start: Int, data: String, firstLength: Int, key: Int): Int {
        var count = start
        var length = firstLength
        var pos = 0
        while (true) {
            out[count++] = decode(key, splitChars(data.substring(pos, pos + length)))
            pos += length
            if (pos >= data.length) {
                return count
            }
            length = data[pos].code
            pos++
        }
    }

    private fun splitChars(`in`: String): CharArray {
        var chars = `in`.toCharArray()
        if (chars.size < 2) {
            // Only single-char segments get this extra xor with a fixed value.
            chars[0] = (chars[0].code xor 0x19).toChar()
        }
        return chars
    }

    private fun decode(n: Int, str: CharArray): String {
        var i = 0
        while (i < str.size) {
            // Each char is xored with the key xor a value chosen by its position mod 7, so the
            // pattern repeats every seven chars.
            str[i] = (str[i].code xor
                    (n xor
                            when (i % 7) {
                                0 -> 80
                                1 -> 114
                                2 -> 107
                                3 -> 69
                                4 -> 122
                                5 -> 31
                                else -> 25
                            })).toChar()
            i++
        }
        return String(str).intern()
    }
}
