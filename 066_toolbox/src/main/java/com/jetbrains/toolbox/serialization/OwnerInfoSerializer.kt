/*
 * Converts OwnerInfo to and from an encoded form made of two indexed elements, 0 for fullHtml and
 * 1 for isRequired. serialize obtains an output from the encoder, lets OwnerInfo.writeSelf write
 * both elements, then calls a on that output with the descriptor. deserialize either reads both
 * elements in order or loops over the indices the input reports. Either way it records each
 * element in a bitmask and hands everything to OwnerInfo's checking constructor.
 */
package com.jetbrains.toolbox.serialization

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
import c.b.d.Il

object OwnerInfoSerializer : HJ<OwnerInfo> {
    private val strings: Array<String> = unpackStrings()

    /**
     * Sized for two elements, added in the same order as indices 0 and 1 used by serialize and
     * deserialize.
     */
    override val descriptor: GB = H5(strings[2], this, 2).apply {
        this.a(strings[4], false)
        this.a(strings[1], false)
    }

    // Splits the packed data into length-prefixed chunks and decodes each one
    private fun unpackStrings(): Array<String> {
        val table = arrayOfNulls<String>(6)
        var count = 0
        var data = ""
        var chunk = 7
        var key = 88
        var secondPart = false
        var index = -1
        while (true) {
            index++
            table[count++] = _DecodeString(key, toChars(data.substring(index, index + chunk)))
            index += chunk
            if (index < data.length) {
                chunk = data[index].code
                continue
            }
            if (secondPart) {
                break
            }
            secondPart = true
            data = ""
            chunk = 9
            key = 91
            index = -1
        }
        @Suppress("UNCHECKED_CAST")
        return table as Array<String>
    }

    private fun toChars(text: String): CharArray {
        val chars = text.toCharArray()
        if (chars.size < 2) {
            chars[0] = (chars[0].code xor 0x71).toChar()
        }
        return chars
    }

    private fun _DecodeString(key: Int, chars: CharArray): String {
        for (index in chars.indices) {
            val mask: Int = when (index % 7) {
                0 -> 79
                1 -> 19
                2 -> 41
                3 -> 41
                4 -> 65
                5 -> 4
                else -> 113
            }
            chars[index] = (chars[index].code xor (key xor mask)).toChar()
        }
        return String(chars).intern()
    }

    override fun serialize(encoder: Hf, value: OwnerInfo) {
        val output: Hb = encoder.b(descriptor)
        OwnerInfo.writeSelf(value, output, descriptor)
        output.a(descriptor)
    }

    /**
     * One entry per element, in index order.
     */
    override fun a(): Array<Gj<*>> {
        return arrayOf<Gj<*>>(Il.b, HD.b)
    }

    override fun deserialize(decoder: Hd): OwnerInfo {
        return RawItem.flowToken().run {
            var seen = 0
            var key: String? = null
            var value = false
            val input: G9 = decoder.e(descriptor)
            // When this returns true, both elements are read in index order without a loop. seen
            // becomes Int.MAX_VALUE so every bit test in the constructor passes.
            if (input.b()) {
                key = input.i(descriptor, 0)
                value = input.a(descriptor, 1)
                seen = Int.MAX_VALUE
            } else {
                // Each pass takes the next reported index: -1 ends the loop, 0 or 1 reads a field
                // and sets bit 1 or 2, and any other index throws. A repeated index overwrites the
                // earlier value and keeps its bit.
                loop@ while (true) {
                    when (val i = input.b(descriptor)) {
                        -1 -> break@loop
                        0 -> {
                            key = input.i(descriptor, 0)
                            seen = seen or 1
                        }
                        1 -> {
                            value = input.a(descriptor, 1)
                            seen = seen or 2
                        }
                        else -> throw bo(i)
                    }
                }
            }
            input.a(descriptor)
            // If index 1 never arrived, seen is 1 and the constructor throws instead of keeping
            // the default false.
            OwnerInfo(seen, key, value, null)
        }
    }

    override fun b(): Array<Gj<*>> {
        return HK.a(this)
    }
}
