/*
 * Serializes KeyValuePair as two string elements, key at index 0 and value at index 1, following
 * the same pattern as OwnerInfoSerializer. serialize hands the work to KeyValuePair.writeSelf,
 * between obtaining the output and calling a on it. deserialize gathers both strings plus a
 * presence bitmask for KeyValuePair's four-argument constructor. Both elements share the read call
 * i and the Il.b entry in the element array.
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
import c.b.d.HJ
import c.b.d.HK
import c.b.d.Il

object StringPairSerializer2 : HJ<KeyValuePair> {
    private val strings: Array<String> = unpackStrings()

    /**
     * The element count of 2 matches indices 0 and 1 in deserialize; any higher index reported by
     * the input reaches the throwing branch.
     */
    override val descriptor: GB = H5(strings[0], this, 2).apply {
        this.a(strings[2], false)
        this.a(strings[1], false)
    }

    // Splits the packed data into length-prefixed chunks and decodes each one
    private fun unpackStrings(): Array<String> {
        val table = arrayOfNulls<String>(6)
        var count = 0
        var data = ""
        var chunk = 26
        var key = 67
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
            chunk = 5
            key = 80
            index = -1
        }
        @Suppress("UNCHECKED_CAST")
        return table as Array<String>
    }

    private fun toChars(text: String): CharArray {
        val chars = text.toCharArray()
        if (chars.size < 2) {
            chars[0] = (chars[0].code xor 0x7a).toChar()
        }
        return chars
    }

    @JvmStatic
    private fun _DecodeString(key: Int, chars: CharArray): String {
        for (index in chars.indices) {
            val mask: Int = when (index % 7) {
                0 -> 36
                1 -> 59
                2 -> 106
                3 -> 125
                4 -> 32
                5 -> 36
                else -> 122
            }
            chars[index] = (chars[index].code xor (key xor mask)).toChar()
        }
        return String(chars).intern()
    }


    override fun serialize(encoder: Hf, value: KeyValuePair) {
        val output: Hb = encoder.b(descriptor)
        KeyValuePair.writeSelf(value, output, descriptor)
        output.a(descriptor)
    }

    override fun a(): Array<Gj<*>> {
        return arrayOf<Gj<*>>(Il.b, Il.b)
    }

    override fun deserialize(decoder: Hd): KeyValuePair {
        return RawItem.flowToken().run {
            var seen = 0
            var key: String? = null
            var value: String? = null
            val input: G9 = decoder.e(descriptor)
            // The sequential branch reads index 0 then index 1 and sets every bit of seen, the
            // same as in OwnerInfoSerializer.
            if (input.b()) {
                key = input.i(descriptor, 0)
                value = input.i(descriptor, 1)
                seen = Int.MAX_VALUE
            } else {
                loop@ while (true) {
                    // Indices arrive in whatever order the input reports; for example key then
                    // value takes seen from 1 to 3, and -1 stops the loop.
                    when (val i = input.b(descriptor)) {
                        -1 -> break@loop
                        0 -> {
                            key = input.i(descriptor, 0)
                            seen = seen or 1
                        }
                        1 -> {
                            value = input.i(descriptor, 1)
                            seen = seen or 2
                        }
                        else -> throw bo(i)
                    }
                }
            }
            // Called once after all elements are read and before the pair is built, on both
            // branches.
            input.a(descriptor)
            KeyValuePair(seen, key, value, null)
        }
    }

    override fun b(): Array<Gj<*>> {
        return HK.a(this)
    }
}
