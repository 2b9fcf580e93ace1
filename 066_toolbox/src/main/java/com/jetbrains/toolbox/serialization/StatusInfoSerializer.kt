/*
 * Writes and reads StatusInfo as a three-element structure. The init block fills a string table
 * that the descriptor uses for its names. The descriptor fixes element indices 0 to 2: serialize
 * hands writing to StatusInfo.write, and deserialize reads the elements back by index. Every
 * encode or decode opens the composite with the descriptor and closes it afterwards.
 */
package com.jetbrains.toolbox.serialization

import c.b.Gj
import c.b.b.GB
import c.b.bo
import c.b.c.Hd
import c.b.c.Hf
import c.b.d.H5
import c.b.d.HJ
import c.b.d.HK
import c.b.d.HL
import c.b.d.Il

object StatusInfoSerializer: HJ<StatusInfo> {
    private val strings = Array(7) { "" }

    init {
        var i = 0
        var s = ""
        var f = s.length
        var k = 5
        var c = -1
        var key = 51
        // Two encoded segments, each a run of length-prefixed chunks
        while (true) {
            // Each pass decodes one chunk into the next slot. When the first segment runs out, the
            // second is loaded with a new key, and when that runs out too the loop ends.
            c++
            strings[i++] = decodeString(key, prepareChars(s.substring(c, c + k)))
            c += k
            if (c < f) {
                k = s[c].code
            } else if (key == 51) {
                s = ""
                f = s.length
                k = 11
                c = -1
                key = 13
            } else {
                break
            }
        }
    }

    private fun prepareChars(s: String): CharArray {
        val chars = s.toCharArray()
        if (chars.size < 2) {
            chars[0] = (chars[0].code xor 0x74).toChar()
        }
        return chars
    }

    /**
     * XORs each char with orig xor a seven-entry mask picked by position mod 7, so position 8 uses
     * 33. The result is interned.
     */
    private fun decodeString(orig: Int, toCharArray: CharArray): String {
        toCharArray.indices.forEach {
            val mask = when (it % 7) {
                0 -> 59
                1 -> 33
                2 -> 14
                3 -> 90
                4 -> 66
                5 -> 49
                else -> 116
            }
            toCharArray[it] = (toCharArray[it].code xor (orig xor mask)).toChar()
        }
        return String(toCharArray).intern()
    }

    override fun b(): Array<Gj<*>> = HK.a(this)

    /**
     * Registers elements 0, 1 and 2 in this order, and deserialize and a() rely on the same order.
     */
    override val descriptor: GB = H5(strings[3], this, 3).apply {
        a(strings[2], true)
        a(strings[1], true)
        a(strings[5], false)
    }

    override fun serialize(encoder: Hf, value: StatusInfo) {
        val composite = encoder.b(StatusInfoSerializer.descriptor)

        StatusInfo.write(value, composite, StatusInfoSerializer.descriptor)

        composite.a(StatusInfoSerializer.descriptor)
    }

    override fun deserialize(decoder: Hd): StatusInfo {
        // Bitmask of the fields read, with bits 1, 2 and 4 for elements 0, 1 and 2, so reading
        // only elements 0 and 2 gives 5.
        var seen = 0
        var current: String? = null
        var selected: String? = null
        var intValue = 0

        val decoder = decoder.e(StatusInfoSerializer.descriptor)

        // In sequential mode all three elements are read in order, and seen is set to
        // Int.MAX_VALUE to mark every field as present.
        if (decoder.b()) {
            current = decoder.i(StatusInfoSerializer.descriptor, 0)
            selected = decoder.i(StatusInfoSerializer.descriptor, 1)
            intValue = decoder.e(StatusInfoSerializer.descriptor, 2)
            seen = Int.MAX_VALUE
        } else {
            loop@ while (true) {

                when (val of = decoder.b(StatusInfoSerializer.descriptor)) {
                    -1 -> break@loop
                    0 -> {
                        current = decoder.i(StatusInfoSerializer.descriptor, 0)
                        seen = seen or 1
                    }
                    1 -> {
                        selected = decoder.i(StatusInfoSerializer.descriptor, 1)
                        seen = seen or 2
                    }
                    2 -> {
                        intValue = decoder.e(StatusInfoSerializer.descriptor, 2)
                        seen = seen or 4
                    }
                    else -> throw bo(of)
                }

            }
        }

        decoder.a(StatusInfoSerializer.descriptor)

        return StatusInfo(seen, current, selected, intValue, null)
    }

    override fun a(): Array<Gj<*>> {
        return arrayOf<Gj<*>>(Il, Il, HL)
    }
}
