/*
 * Converts InstallRecord to and from three string elements, described by a descriptor built once
 * at load. Encoding wraps InstallRecord.writeSelf between the encoder's begin and end calls.
 * Decoding either reads all three elements in order or loops over the indices the input reports,
 * recording which ones arrived as bits in seen. It then passes that mask to the InstallRecord
 * constructor.
 */
package com.jetbrains.toolbox

import b.b.Gb
import b.b.Ge
import b.b.Gf
import b.b.Gk
import b.b.Go
import b.b.Gq
import b.b.YN
import b.b.b.H9
import b.b.b.HA
import b.b.b.HV
import b.b.b.Hz

object ItemSerializer : Hz<InstallRecord> {
    private val strings: Array<String>
    /**
     * Assigned in init after the string table, because its name and element names come from that
     * table.
     */
    private val descriptor: Gq

    init {
        // Unpacks the encoded string table; every entry after the first carries its length as a prefix char
        val table = arrayOfNulls<String>(9)
        var count = 0
        var packed = ""
        // Two decode passes use keys 91 and 92 and together fill nine entries.
        var chunk = 11
        var pos = -1
        while (true) {
            pos++
            table[count++] = decode(91, toChars(packed.substring(pos, pos + chunk)))
            pos += chunk
            if (pos >= packed.length) break
            chunk = packed[pos].code
        }
        packed = ""
        chunk = 7
        pos = -1
        while (true) {
            pos++
            table[count++] = decode(92, toChars(packed.substring(pos, pos + chunk)))
            pos += chunk
            if (pos >= packed.length) break
            chunk = packed[pos].code
        }
        @Suppress("UNCHECKED_CAST")
        strings = table as Array<String>

        // The 3 matches the number of elements added below. The order of the calls fixes element
        // indices 0, 1 and 2.
        val hV: HV = HV(strings[3], this, 3)
        hV.a(strings[8], false)
        hV.a(strings[0], false)
        hV.a(strings[1], false)
        descriptor = hV
    }

    override fun a(): Gq {
        return descriptor
    }

    override fun a(encoder0: Gk, value: InstallRecord) {
        val desc: Gq = descriptor
        // writeSelf must run between opening the output with a(desc) and the closing a(desc) call.
        val output: Ge = encoder0.a(desc)
        InstallRecord.writeSelf(value, output, desc)
        output.a(desc)
    }

    override fun b(): Array<Go<*>> {
        // Three H9.b entries, one for each element, in descriptor order.
        return arrayOf(H9.b as Go<*>, H9.b as Go<*>, H9.b as Go<*>)
    }

    override fun a(decoder: Gf): InstallRecord {
        val desc: Gq = descriptor
        var seen = 0
        var element0: String? = null
        var element1: String? = null
        var element2: String? = null
        val input: Gb = decoder.a(desc)
        // When c() is true, all elements are read in order and seen is set to Int.MAX_VALUE,
        // marking every bit as present.
        if (input.c()) {
            element0 = input.i(desc, 0)
            element1 = input.i(desc, 1)
            element2 = input.i(desc, 2)
            seen = Int.MAX_VALUE
        } else {
            // Index -1 ends the loop, and each known index sets its own bit (1, 2 or 4). For
            // example, input giving element 2 and then element 0 yields seen = 4 or 1 = 5, and
            // element1 stays null.
            loop@ while (true) {
                val index = input.b(desc)
                when (index) {
                    -1 -> break@loop
                    0 -> {
                        element0 = input.i(desc, 0)
                        seen = seen or 1
                    }
                    1 -> {
                        element1 = input.i(desc, 1)
                        seen = seen or 2
                    }
                    2 -> {
                        element2 = input.i(desc, 2)
                        seen = seen or 4
                    }
                    else -> throw YN(index)
                }
            }
        }
        input.a(desc)
        // input.a(desc) closes reading first, and the constructor's final argument is always null
        // here.
        return InstallRecord(seen, element0, element1, element2, null)
    }

    override fun a(decoder: Gf, old: InstallRecord): InstallRecord {
        // Merging into an existing record is handed to HA.a.
        return HA.a(this, decoder, old) as InstallRecord
    }

    private fun toChars(s: String): CharArray {
        val chars = s.toCharArray()
        if (chars.size < 2) {
            // Single-character chunks get an extra XOR with 0x47.
            chars[0] = (chars[0].code xor 0x47).toChar()
        }
        return chars
    }

    private fun decode(key: Int, chars: CharArray): String {
        for (index in chars.indices) {
            val salt = when (index % 7) {
                0 -> 52
                1 -> 17
                2 -> 51
                3 -> 21
                4 -> 16
                5 -> 48
                else -> 71
            }
            chars[index] = (chars[index].code xor (key xor salt)).toChar()
        }
        return String(chars).intern()
    }
}
