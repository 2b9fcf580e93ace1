/*
 * Converts ApplySettingsModel to and from an encoded form with three elements: two through dec.i
 * and a third through dec.a with PayloadSerializer2, typed as ItemModel. deserialize fills the
 * locals either in one sequential pass or by element indices, sets one bit of seen0 per element
 * read and builds ApplySettingsModel from the mask and the locals. serialize leaves field writing
 * to ApplySettingsModel.writeFields, called between encoder.b and rd.a. stringTable is declared
 * above descriptor, so it exists before descriptor reads its names.
 */
package com.jetbrains.toolbox

import c.b.Gj
import c.b.b.GB
import c.b.bo
import c.b.c.Hd
import c.b.c.Hf
import c.b.d.H5
import c.b.d.HJ
import c.b.d.HK
import c.b.d.Il

import com.jetbrains.toolbox.serialization.ItemModel
import com.jetbrains.toolbox.serialization.PayloadSerializer2

object PayloadEnvelopeSerializer : HJ<ApplySettingsModel> {

    override fun deserialize(decoder: Hd): ApplySettingsModel {
        var seen0 = 0
        var local0: String? = null
        // Checked only for null. A non-null value makes each index branch read the remaining
        // elements and stop, while null makes the loop continue until -1.
        val actualStringTable = SerializableBase.getDecodedStrings()
        var local1: String? = null
        var local2: ItemModel? = null
        // decoder.e runs after the table lookup here, but both happen before any element is read.
        val dec = decoder.e(descriptor)
        val sequential = dec.b()
        if (sequential) {
            local0 = dec.i(descriptor, 0)
            local1 = dec.i(descriptor, 1)
            // The sequential read passes no previous value. The indexed branches pass local2 as a
            // fourth argument.
            local2 = dec.a(descriptor, 2, PayloadSerializer2) as com.jetbrains.toolbox.serialization.ItemModel?
            seen0 = Int.MAX_VALUE
        }
        // After a sequential read the element loop only runs while the flag is set
        if (!sequential || actualStringTable != null) {
            loop@ while (true) {
                // -1 stops the loop, 0 to 2 pick an element, and anything else throws bo(idx).
                val idx = dec.b(descriptor)
                when (idx) {
                    -1 -> {
                        break@loop
                    }
                    0 -> {
                        local0 = dec.i(descriptor, 0)
                        // Bit 0x1 marks element 0, 0x2 element 1 and 0x4 element 2.
                        seen0 = seen0 or 0x1
                        // With a non-null table, starting at index 0 reads all three elements and
                        // gives seen0 = 7.
                        if (actualStringTable == null) continue@loop
                        local1 = dec.i(descriptor, 1)
                        seen0 = seen0 or 0x2
                        local2 = dec.a(
                            descriptor,
                            2,
                            PayloadSerializer2,
                            local2
                        ) as com.jetbrains.toolbox.serialization.ItemModel?
                        seen0 = seen0 or 0x4
                        break@loop
                    }
                    1 -> {
                        local1 = dec.i(descriptor, 1)
                        seen0 = seen0 or 0x2
                        // Starting at index 1 with a non-null table, seen0 becomes 6 and local0
                        // stays null.
                        if (actualStringTable == null) continue@loop
                        local2 = dec.a(
                            descriptor,
                            2,
                            PayloadSerializer2,
                            local2
                        ) as com.jetbrains.toolbox.serialization.ItemModel?
                        seen0 = seen0 or 0x4
                        break@loop
                    }
                    2 -> {
                        local2 = dec.a(
                            descriptor,
                            2,
                            PayloadSerializer2,
                            local2
                        ) as com.jetbrains.toolbox.serialization.ItemModel?
                        seen0 = seen0 or 0x4
                        // With a null table this branch loops for another index, so element 2 can
                        // arrive before elements 0 or 1.
                        if (actualStringTable == null) continue@loop
                        break@loop
                    }
                    else -> throw bo(idx)
                }
            }
        }
        // Called once on every normal exit from the read.
        dec.a(descriptor)
        return ApplySettingsModel(seen0, local0, local1, local2, null)
    }

    // Names are stored scrambled and unpacked chunk by chunk when the object is created
    private val stringTable = unpackStrings()

    /**
     * Named by stringTable[4] with a count of 3. All three elements are added with false.
     */
    override val descriptor: GB = H5(
        stringTable[4], this, 3
    ).apply {
        a(stringTable[2], false)
        a(stringTable[3], false)
        a(stringTable[6], false)
    }

    override fun b(): Array<Gj<*>> {
        return HK.a(this)
    }

    override fun a(): Array<Gj<*>> {
        // Entries line up with element indices 0, 1 and 2.
        return arrayOf(Il.b, Il.b, PayloadSerializer2)
    }

    override fun serialize(encoder: Hf, value: ApplySettingsModel) {
        val rd = encoder.b(descriptor)
        ApplySettingsModel.writeFields(value, rd, descriptor)
        rd.a(descriptor)
    }

    /**
     * Unpacks seven names from two packed sources: the first starts with a 7-character chunk and
     * key 80, and the second with a 5-character chunk and key 25. After each chunk, the character
     * at pos gives the next length and is skipped by the following pos++. The second pass returns
     * the table.
     */
    private fun unpackStrings(): Array<String> {
        val table = Array(7) { "" }
        var count = 0
        var packed = ""
        var length = packed.length
        var chunk = 7
        var pos = -1
        var key = 80
        var secondPart = false
        while (true) {
            pos++
            table[count++] = unscramble(key, prepare(packed.substring(pos, pos + chunk)))
            pos += chunk
            if (pos < length) {
                chunk = packed[pos].code
                continue
            }
            if (secondPart) return table
            packed = ""
            length = packed.length
            chunk = 5
            pos = -1
            key = 25
            secondPart = true
        }
    }

    /**
     * One-character chunks are xored with 0x7e first. Longer chunks reach unscramble unchanged.
     */
    private fun prepare(text: String): CharArray {
        val chars = text.toCharArray()
        if (chars.size < 2) {
            chars[0] = (chars[0].code xor 0x7e).toChar()
        }
        return chars
    }

    /**
     * The mask repeats every 7 positions. Positions 1 and 2 share mask 35, so they are xored with
     * the same value. For example, index 3 uses mask 49, and with key 80 each such character is
     * xored with 97.
     */
    private fun unscramble(key: Int, chars: CharArray): String {
        for (index in chars.indices) {
            val mask = when (index % 7) {
                0 -> 54
                1 -> 35
                2 -> 35
                3 -> 49
                4 -> 85
                5 -> 30
                else -> 126
            }
            chars[index] = (chars[index].code xor (key xor mask)).toChar()
        }
        // intern makes repeated names share one instance.
        return String(chars).intern()
    }
}
