/*
 * Writes and reads SettingsState as fourteen named elements. The descriptor registers the element
 * names from the string table. serialize hands the output from encoder.b to
 * SettingsState.writeSelf. deserialize collects the fourteen values, either in one fixed pass or
 * index by index. It passes them to the SettingsState constructor together with a bit mask of the
 * indices it read. The array from a() has one entry per element, in index order, matching how
 * deserialize reads each index.
 */
package com.jetbrains.toolbox

import c.b.Gj
import c.b.a.Gx
import c.b.b.GB
import c.b.bo
import c.b.c.Hd
import c.b.c.Hf
import c.b.d.H5
import c.b.d.HD
import c.b.d.HJ
import c.b.d.HK
import c.b.d.Hj
import c.b.d.Il

object SettingsStateSerializer : HJ<SettingsState> {
    // Packed string table: length-prefixed segments, each XOR-decoded with the block's key.
    private val strings: Array<String> = ArrayList<String>(18).also {
        unpack("", 16, 57, it)
        unpack("", 7, 70, it)
    }.toTypedArray()

    /**
     * H5 is given 14, which matches the fourteen a(...) calls below and the indices 0 to 13
     * handled in deserialize. Names are registered in an order different from their table
     * positions: the first call uses strings[8] and the last uses strings[14]. Every call passes
     * true.
     */
    override val descriptor: GB = H5(strings[13], this, 14).apply {
        a(strings[8], true)
        a(strings[15], true)
        a(strings[1], true)
        a(strings[10], true)
        a(strings[12], true)
        a(strings[11], true)
        a(strings[3], true)
        a(strings[9], true)
        a(strings[0], true)
        a(strings[4], true)
        a(strings[6], true)
        a(strings[5], true)
        a(strings[2], true)
        a(strings[14], true)
    }

    override fun b(): Array<Gj<*>> {
        return HK.a(this)
    }

    override fun serialize(encoder: Hf, obj: SettingsState) {
        val serialDesc = SettingsStateSerializer.descriptor
        val output = encoder.b(serialDesc)
        // writeSelf runs between opening output with encoder.b and the final output.a call, and
        // all three use the same descriptor.
        SettingsState.writeSelf(obj, output, serialDesc)
        output.a(serialDesc)
    }

    override fun deserialize(decoder: Hd): SettingsState {
        val serialDesc = SettingsStateSerializer.descriptor
        // Each index read sets bit 1 shl index, so reading indices 0 and 9 gives 0x1 or 0x200 =
        // 0x201. Elements never read keep these defaults: null for the strings and the list, false
        // for the booleans.
        var seenMask = 0
        var element0 = null as String?
        var element1 = false
        var element2 = false
        var element3 = false
        var element4 = false
        var element5 = null as String?
        var element6 = false
        var element7 = false
        var element8 = false
        var element9: String? = null
        var element10 = null as List<String?>?
        var element11 = null as String?
        var element12: String? = null
        var element13 = false
        val input = decoder.e(serialDesc)
        // When input.b() is true, all fourteen elements are read in index order without asking for
        // indices. seenMask is then set to Int.MAX_VALUE, which has bits 0 to 13 set.
        if (input.b()) {
            element0 = input.b<String>(serialDesc, 0, Il.b)
            element1 = input.a(serialDesc, 1)
            element2 = input.a(serialDesc, 2)
            element3 = input.a(serialDesc, 3)
            element4 = input.a(serialDesc, 4)
            element5 = input.b<String>(serialDesc, 5, Il.b)
            element6 = input.a(serialDesc, 6)
            element7 = input.a(serialDesc, 7)
            element8 = input.a(serialDesc, 8)
            element9 = input.i(serialDesc, 9) as String
            element10 = input.a(serialDesc, 10, Hj(Il.b)) as List<String?>?
            element11 = input.b<String>(serialDesc, 11, Il.b)
            element12 = input.i(serialDesc, 12) as String
            element13 = input.a(serialDesc, 13)
            seenMask = Int.MAX_VALUE
        } else {
            var reading = true
            while (reading) {
                // Otherwise input.b(serialDesc) gives the next index. -1 ends the loop, and any
                // index outside 0 to 13 throws bo(index).
                when (val index = input.b(serialDesc)) {
                    -1 -> {
                        reading = false
                    }
                    0 -> {
                        // For indices 0, 5, 10 and 11, the value read so far is passed as the last
                        // argument. The other indices simply overwrite their variable when they
                        // repeat.
                        element0 = input.b<String>(serialDesc, 0, Il.b, element0)
                        seenMask = seenMask or 0x1
                    }
                    1 -> {
                        element1 = input.a(serialDesc, 1)
                        seenMask = seenMask or 0x2
                    }
                    2 -> {
                        element2 = input.a(serialDesc, 2)
                        seenMask = seenMask or 0x4
                    }
                    3 -> {
                        element3 = input.a(serialDesc, 3)
                        seenMask = seenMask or 0x8
                    }
                    4 -> {
                        element4 = input.a(serialDesc, 4)
                        seenMask = seenMask or 0x10
                    }
                    5 -> {
                        element5 = input.b<String>(serialDesc, 5, Il.b, element5)
                        seenMask = seenMask or 0x20
                    }
                    6 -> {
                        element6 = input.a(serialDesc, 6)
                        seenMask = seenMask or 0x40
                    }
                    7 -> {
                        element7 = input.a(serialDesc, 7)
                        seenMask = seenMask or 0x80
                    }
                    8 -> {
                        element8 = input.a(serialDesc, 8)
                        seenMask = seenMask or 0x100
                    }
                    9 -> {
                        element9 = input.i(serialDesc, 9) as String
                        seenMask = seenMask or 0x200
                    }
                    10 -> {
                        element10 = input.a(serialDesc, 10, Hj(Il.b), element10) as List<String?>?
                        seenMask = seenMask or 0x400
                    }
                    11 -> {
                        element11 = input.b<String>(serialDesc, 11, Il.b, element11)
                        seenMask = seenMask or 0x800
                    }
                    12 -> {
                        element12 = input.i(serialDesc, 12) as String
                        seenMask = seenMask or 0x1000
                    }
                    13 -> {
                        element13 = input.a(serialDesc, 13)
                        seenMask = seenMask or 0x2000
                    }
                    else -> throw bo(index)
                }
            }
        }
        // input.a(serialDesc) runs after either path, before the values are used.
        input.a(serialDesc)

        // After the mask, the arguments follow index order 0 to 13, and a final null comes last.
        return SettingsState(
            seenMask,
            element0 as String?,
            element1,
            element2,
            element3,
            element4,
            element5 as String?,
            element6,
            element7,
            element8,
            element9 as String?,
            element10 as List<String?>?,
            element11 as String?,
            element12 as String?,
            element13,
            null,
        )
    }

    override fun a(): Array<Gj<*>> {
        // The entries line up with deserialize. Gx.a(Il.b) sits at 0, 5 and 11, which are read
        // through input.b with Il.b. HD.b sits at the boolean indices. Il.b sits at 9 and 12,
        // which are read through input.i. Hj(Il.b) sits at the list index 10.
        return arrayOf<Gj<*>>(
            Gx.a(Il.b) as Gj<*>,
            HD.b as Gj<*>,
            HD.b as Gj<*>,
            HD.b as Gj<*>,
            HD.b as Gj<*>,
            Gx.a(Il.b) as Gj<*>,
            HD.b as Gj<*>,
            HD.b as Gj<*>,
            HD.b as Gj<*>,
            Il.b as Gj<*>,
            Hj(Il.b),
            Gx.a(Il.b) as Gj<*>,
            Il.b as Gj<*>,
            HD.b as Gj<*>,
        )
    }

    private fun unpack(packed: String, firstLength: Int, key: Int, out: MutableList<String>) {
        var pos = 0
        var length = firstLength
        while (true) {
            // With firstLength 16, chars 0 to 15 form the first entry, packed[16].code gives the
            // next length, and reading resumes at 17. The loop stops once pos reaches the end of
            // packed.
            out.add(decode(key, packed.substring(pos, pos + length)))
            pos += length
            if (pos >= packed.length) {
                return
            }
            // the next segment's length is stored in the char after the segment
            length = packed[pos].code
            pos++
        }
    }

    private fun decode(key: Int, segment: String): String {
        val chars = segment.toCharArray()
        if (chars.size < 2) {
            // One-char segments get an extra XOR with 0x51 before the loop.
            chars[0] = (chars[0].code xor 0x51).toChar()
        }
        for (i in chars.indices) {
            val mask = when (i % 7) {
                0 -> 125
                1 -> 37
                2 -> 117
                3 -> 109
                4 -> 56
                5 -> 14
                else -> 81
            }
            // The mask repeats every seven chars and is combined with the key. For key 57, index 0
            // and index 7 both use 57 xor 125 = 68.
            chars[i] = (chars[i].code xor (key xor mask)).toChar()
        }
        return String(chars).intern()
    }
}
