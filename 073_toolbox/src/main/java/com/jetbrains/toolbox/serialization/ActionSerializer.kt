/*
 * Converts ArgumentPair values to and from the GT form, with two string fields. A string table
 * built once by readChunks, unmask and decode supplies the names for descriptor. serialize,
 * deserialize and a() all use that descriptor. Writing is handed to ArgumentPair.writeSelf.
 * Reading records which fields arrived in a bit mask and passes it to the ArgumentPair
 * constructor.
 */
package com.jetbrains.toolbox.serialization

import c.b.Ft
import c.b.b.FL
import c.b.bn
import c.b.c.Gn
import c.b.c.Gp
import c.b.d.GT
import c.b.d.He
import c.b.d.Hv

object ActionSerializer : GT<ArgumentPair> {
    private val strings: Array<String> = run {
        val table = arrayOfNulls<String>(6)
        // readChunks returns the next free slot, so the second call appends after the first chunk
        // set instead of overwriting it.
        val count = readChunks("", 26, 89, table, 0)
        readChunks("", 5, 7, table, count)
        @Suppress("UNCHECKED_CAST")
        table as Array<String>
    }

    override val descriptor: FL = run {
        // The count 2 matches the two a calls below and the indices 0 and 1 that deserialize
        // accepts.
        val serialClassDesc = He(strings[0], this, 2)
        serialClassDesc.a(strings[5], false)
        serialClassDesc.a(strings[3], false)
        serialClassDesc
    }

    /**
     * There is one entry per field index, and both are Hv.b because both fields are read with
     * struct.i.
     */
    override fun a(): Array<Ft<*>> = arrayOf<Ft<*>>(Hv.b, Hv.b)

    override fun serialize(encoder: Gp, obj: ArgumentPair) {
        val struct = encoder.b(descriptor)
        ArgumentPair.writeSelf(obj, struct, descriptor)

        struct.a(descriptor)
    }

    override fun deserialize(decoder: Gn): ArgumentPair {
        var seenMask = 0
        var value: String? = null
        var type: String? = null
        val struct = decoder.e(descriptor)
        // When b() is true, both fields are read in index order and all mask bits are set.
        // Otherwise indices are pulled until -1 arrives.
        if (struct.b()) {
            value = struct.i(descriptor, 0)
            type = struct.i(descriptor, 1)
            seenMask = Int.MAX_VALUE
        } else {
            loop@ while (true) {
                when (val index = struct.b(descriptor)) {
                    -1 -> {
                        break@loop
                    }
                    0 -> {
                        value = struct.i(descriptor, 0)
                        // Bit n marks index n. If only index 1 arrives, seenMask ends as 2 and
                        // value stays null.
                        seenMask = seenMask or 1
                    }
                    1 -> {
                        type = struct.i(descriptor, 1)
                        seenMask = seenMask or 2
                    }
                    else -> throw bn(index)
                }
            }
        }
        struct.a(descriptor)
        return ArgumentPair(seenMask, value, type, null)
    }

    // The string table is stored in chunks: the first chunk's length is given,
    // every following chunk is preceded by a char holding its length.
    private fun readChunks(data: String, firstLength: Int, key: Int, table: Array<String?>, from: Int): Int {
        var count = from
        var length = firstLength
        var start = 0
        while (true) {
            table[count++] = decode(key, unmask(data.substring(start, start + length)))
            start += length
            if (start >= data.length) {
                return count
            }
            length = data[start].code
            start++
        }
    }

    private fun unmask(text: String): CharArray {
        val chars = text.toCharArray()
        if (chars.size < 2) {
            // A one-char chunk gets an extra XOR with 0x7b before decode runs.
            chars[0] = (chars[0].code xor 0x7b).toChar()
        }
        return chars
    }

    private fun decode(key: Int, chars: CharArray): String {
        for (index in chars.indices) {
            val salt = when (index % 7) {
                0 -> 74
                1 -> 83
                2 -> 94
                3 -> 44
                4 -> 112
                5 -> 21
                else -> 123
            }
            // Each char is XORed with key xor a salt picked by position mod 7. For example,
            // position 8 with key 89 uses salt 83, giving mask 10.
            chars[index] = (chars[index].code xor (key xor salt)).toChar()
        }
        return String(chars).intern()
    }
}
