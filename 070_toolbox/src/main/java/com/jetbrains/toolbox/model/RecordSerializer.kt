/*
 * Converts SearchFilters to and from a four-element structure: a string, a Header, a ProductOrder
 * and a list of strings. The descriptor takes its name and element names from a string table
 * decoded once on initialization. Writing goes through SearchFilters.writeSelf between opening and
 * closing the structure. Reading collects the four values plus a bitmask of the indices seen. Any
 * element not read stays null and is passed to the constructor as null.
 */
package com.jetbrains.toolbox.model

import c.b.Gl
import c.b.a.Gz
import c.b.b.GD
import c.b.bo
import c.b.c.Ha
import c.b.c.Hf
import c.b.c.Hh
import c.b.d.H7
import c.b.d.HL
import c.b.d.HM
import c.b.d.Hl
import c.b.d.In

object RecordSerializer : HL<SearchFilters> {
    // Names are stored encoded: each block is a run of segments, every segment after
    // the first one prefixed by its length as a single char.
    private val strings: Array<String> = run {
        // There are eight slots, filled by two blocks where the second continues at the index
        // returned by the first. The cast relies on all eight being filled.
        val decoded = arrayOfNulls<String>(8)
        val count = decodeBlock(decoded, 0, "", 5, 15)
        decodeBlock(decoded, count, "", 7, 2)
        @Suppress("UNCHECKED_CAST")
        decoded as Array<String>
    }

    override fun b(): Array<Gl<*>> {
        return HM.a(this)
    }

    /**
     * The order of these calls gives element indices 0 to 3, which deserialize and a() both
     * follow.
     */
    override val descriptor: GD = H7(strings[2], this, 4).also { builder: H7 ->
        builder.a(strings[4], true)
        builder.a(strings[3], true)
        builder.a(strings[5], true)
        builder.a(strings[7], true)
    }

    override fun serialize(encoder: Hh, value: SearchFilters) {
        val desc = descriptor
        val output = encoder.b(desc)
        SearchFilters.writeSelf(value, output, desc)
        // The structure is closed only after writeSelf has emitted the fields.
        output.a(desc)
    }

    override fun deserialize(decoder: Hf): SearchFilters {
        var mask: Int = 0
        val desc = descriptor
        var text: Any? = null
        var header: Any? = null
        var order: Any? = null
        var items: Any? = null
        val composite: Ha = decoder.e(desc)
        var done: Boolean = false
        // When composite.b() is true, all four elements are read in index order and mask becomes
        // Int.MAX_VALUE.
        if (composite.b()) {
            text = composite.b(desc, 0, In.b)
            header = composite.a(desc, 1, HeaderSerializer)
            order = composite.b(desc, 2, ProductOrderSerializer)
            items = composite.a(desc, 3, Hl(In.b))
            mask = Int.MAX_VALUE
        } else {
            // Otherwise indices are read until -1. Each element read passes the value collected so
            // far as the last argument.
            do {
                val index = composite.b(desc)
                when (index) {
                    -1 -> {
                        done = true
                    }
                    else -> {
                        if (index != 0) {
                            if (index != 1) {
                                if (index != 2) {
                                    if (index != 3) {
                                        // Any index other than 0–3 or -1 throws bo with that
                                        // index.
                                        throw bo(index)
                                    } else {
                                        items = composite.a(desc, 3, Hl(In.b), items)
                                        // Bits are 1, 2, 4 and 8 for indices 0 to 3. For example,
                                        // reading only indices 0 and 3 gives mask 1 or 8 = 9, and
                                        // header and order stay null.
                                        mask = mask or 8
                                    }
                                } else {
                                    order = composite.b(desc, 2, ProductOrderSerializer, order)
                                    mask = mask or 4
                                }
                            } else {
                                header = composite.a(desc, 1, HeaderSerializer, header)
                                mask = mask or 2
                            }
                        } else {
                            text = composite.b(desc, 0, In.b, text)
                            mask = mask or 1
                        }
                    }
                }
            } while (!done)
        }
        // The structure is ended in both branches before the result is built.
        composite.a(desc)
        // The casts accept null for elements that were never read. The list cast is unchecked.
        return SearchFilters(
            mask,
            text as String?,
            header as Header?,
            order as ProductOrder?,
            items as List<String>?,
            null
        )
    }

    /**
     * Serializers are listed in element order. Elements 0 and 2 are wrapped by Gz.a, matching
     * deserialize, which reads them through composite.b. Elements 1 and 3 are read through
     * composite.a.
     */
    override fun a(): Array<Gl<*>> {
        return arrayOf(
            Gz.a(In.b) as Gl<*>,
            HeaderSerializer as Gl<*>,
            Gz.a(ProductOrderSerializer) as Gl<*>,
            Hl(In.b) as Gl<*>
        )
    }

    /**
     * The first segment has firstLength chars, and each later one is preceded by a char whose code
     * gives its length. The function returns the next free slot.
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
            // Only single-char segments get this extra xor.
            chars[0] = (chars[0].code xor 0x2a).toChar()
        }
        return chars
    }

    private fun decode(n: Int, str: CharArray): String {
        var i = 0
        while (i < str.size) {
            // The xor value cycles by position mod 7, combined with the block's key.
            str[i] = (str[i].code xor
                    (n xor
                            when (i % 7) {
                                0 -> 123
                                1 -> 44
                                2 -> 54
                                3 -> 25
                                4 -> 16
                                5 -> 111
                                else -> 42
                            })).toChar()
            i++
        }
        return String(str).intern()
    }
}
