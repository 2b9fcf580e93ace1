/*
 * Converts Settings to and from an encoded form through a descriptor with two elements: index 0
 * for stop words and index 1 for product entries. serialize hands the field writing to
 * Settings.write, placed between the output.b call and the output2.a call. deserialize reads
 * either both fields in order or an indexed sequence that ends at -1. It then fills any absent
 * field with the same default the Settings constructor uses. The descriptor's labels come from
 * decodedStrings, which init fills first.
 */
package com.jetbrains.toolbox.serialization

import c.b.Gj
import c.b.b.GB
import c.b.bo
import c.b.c.Hd
import c.b.c.Hf
import c.b.d.H5
import c.b.d.HJ
import c.b.d.Hj

object SettingsSerializer : HJ<Settings> {
    private val decodedStrings: Array<String>

    // Decodes a blob of length-prefixed entries into consecutive slots starting at [start]; returns the next free slot
    private fun Array<String>.decodeWith(start: Int, blob: String, firstLength: Int, step: Int): Int {
        var slot = start
        var numChars = firstLength
        var offset = 0
        while (true) {
            this[slot++] = decode(step, decodeChars(blob.substring(offset, offset + numChars)))
            offset += numChars
            if (offset >= blob.length) return slot
            numChars = blob[offset].code
            offset++
        }
    }

    init {
        val strings = arrayOf("", "", "", "", "", "")
        // As in Settings, the second blob's entries start in the slot after the first blob's last
        // entry.
        strings.decodeWith(strings.decodeWith(0, "", 7, 79), "", 9, 10)
        decodedStrings = strings
    }

    /**
     * This must stay below init, because property initializers and init blocks run from top to
     * bottom; moved above, it would read decodedStrings before it is filled. The argument 2
     * matches the two elements added below.
     */
    override val descriptor: GB =
            H5(decodedStrings[1], this, 2).apply {
                a(decodedStrings[3], true)
                a(decodedStrings[4], true)
            }

    override fun serialize(output: Hf, obj: Settings) {
        val output2 = output.b(descriptor)
        Settings.write(obj, output2, descriptor)
        output2.a(descriptor)
    }

    @Suppress("UNCHECKED_CAST")
    override fun deserialize(input: Hd): Settings {
        // Bit 0 records that index 0 was read and bit 1 that index 1 was read; any field whose bit
        // stays clear gets its default.
        var bitMask0 = 0

        var local0: StopWords? = null
        var local1: List<ProductPage>? = null
        val input2 = input.e(descriptor)
        if (input2.b()) {
            local0 = input2.a(descriptor, 0, PairListSerializer2) as StopWords
            local1 = input2.a(descriptor, 1, Hj(RecordSerializer)) as List<ProductPage>
            // Int.MAX_VALUE sets every low bit, so both fields count as present.
            bitMask0 = Int.MAX_VALUE
        } else {
            o@ while (true) {
                val index = input2.b(descriptor)
                when (index) {
                    -1 -> break@o
                    0 -> {
                        // The earlier local0 is passed in, so a repeated index 0 gives input2.a
                        // the value read before.
                        local0 = input2.a(descriptor, 0, PairListSerializer2, local0) as StopWords
                        bitMask0 = bitMask0 or (1 shl 0)
                    }
                    1 -> {
                        local1 = input2.a(descriptor, 1, Hj(RecordSerializer), local1) as List<ProductPage>
                        bitMask0 = bitMask0 or (1 shl 1)
                    }
                    else -> throw bo(index)
                }
            }
        }
        input2.a(descriptor)
        // For example, input holding only index 1 leaves bitMask0 at 2, so stopWords becomes
        // StopWords() while entries takes local1.
        return Settings(                if ((bitMask0 and (1 shl 0)) == 0) StopWords() else local0 as StopWords,                 if ((bitMask0 and (1 shl 1)) == 0) emptyList() else local1 as List<ProductPage>            )
    }

    /**
     * Lists the two element serializer arguments in index order, the same ones serialize and
     * deserialize use.
     */
    override fun a(): Array<Gj<*>> {
        return arrayOf<Gj<*>>(PairListSerializer2, Hj(RecordSerializer))
    }

    private fun decodeChars(xs: String): CharArray {
        val arr = xs.toCharArray()
        if (arr.size < 2) {
            arr[0] = (arr[0].code xor 0x7d).toChar()
        }
        return arr
    }

    private fun decode(step: Int, xs: CharArray): String {
        for (ix in xs.indices) {
            val m = when (ix % 7) {
                0 -> 34
                1 -> 47
                2 -> 122
                3 -> 52
                4 -> 100
                5 -> 3
                else -> 125
            }
            // With step 79, position 0 uses 79 xor 34 = 109.
            xs[ix] = (xs[ix].code xor (step xor m)).toChar()
        }
        return String(xs).intern()
    }

}
