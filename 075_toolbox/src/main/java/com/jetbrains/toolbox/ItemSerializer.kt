/*
 * Converts PluginDescriptor to and from the Gj and Ge arguments, using one descriptor whose three
 * fields are read as strings. Writing opens an output from the descriptor, passes it to
 * PluginDescriptor.writeSelf and then calls output.a(d). Reading takes either all three fields in
 * order or indexed fields in any order, records which arrived in a bitmask, and builds the object
 * from them. Names come from a strings table decoded once when the object initializes.
 */
package com.jetbrains.toolbox

import b.b.Ga
import b.b.Gd
import b.b.Ge
import b.b.Gj
import b.b.Gn
import b.b.Gp
import b.b.YM
import b.b.b.H8
import b.b.b.HU
import b.b.b.Hy

/**
 * HIDDEN level makes this object unresolvable from Kotlin source code.
 */
@Deprecated(
    message = "This synthesized declaration should not be used directly",
    replaceWith = ReplaceWith(""),
    level = DeprecationLevel.HIDDEN
)
object ItemSerializer : Hy<PluginDescriptor> {

    private val strings: Array<String> = arrayOfNulls<String>(9).also { table ->
        val next = unpack(table, 0, "", 5, 124)
        unpack(table, next, "", 7, 59)
    }.let {
        @Suppress("UNCHECKED_CAST")
        it as Array<String>
    }

    private val descriptor: Gp = HU(strings[5], this, 3).apply {
        a(strings[1], false)
        a(strings[3], false)
        a(strings[6], false)
    }

    override fun a(): Gp = descriptor

    override fun a(encoder: Gj, value: PluginDescriptor) {
        val d = descriptor
        val output: Gd = encoder.a(d)
        PluginDescriptor.writeSelf(value, output, d)
        output.a(d)
    }

    override fun b(): Array<Gn<*>> = arrayOf(H8.b, H8.b, H8.b)

    override fun a(decoder: Ge, old: PluginDescriptor): PluginDescriptor = super.a(decoder, old)

    override fun a(decoder: Ge): PluginDescriptor {
        val d = descriptor
        var p = 0
        var s1: String? = null
        var s2: String? = null
        var s: String? = null
        val input: Ga = decoder.a(d)
        // When input.c() is true, all three fields are read in index order 0, 1, 2 without a loop,
        // and p becomes Int.MAX_VALUE, which sets every presence bit.
        if (input.c()) {
            s1 = input.i(d, 0)
            s2 = input.i(d, 1)
            s = input.i(d, 2)
            p = Int.MAX_VALUE
        } else {
            // Otherwise indices from input.b(d) arrive in any order until -1. Each known index
            // stores its value and sets its bit: indices 2, then 0, then -1 give p = 4 or 1 = 5
            // and leave s2 null. Any index outside 0..2 throws YM with that index.
            loop@ while (true) {
                when (val index = input.b(d)) {
                    -1 -> break@loop
                    0 -> {
                        s1 = input.i(d, 0)
                        p = p or 1
                    }
                    1 -> {
                        s2 = input.i(d, 1)
                        p = p or 2
                    }
                    2 -> {
                        s = input.i(d, 2)
                        p = p or 4
                    }
                    else -> throw YM(index)
                }
            }
        }
        input.a(d)
        // The fifth argument is always null here; p tells the constructor which of the three
        // fields were present.
        return PluginDescriptor(p, s1, s2, s, null)
    }

    /**
     * Decodes a run of packed strings into [target] starting at [start]; each entry after the
     * first is preceded by a char holding its length. Returns the next free slot.
     */
    private fun unpack(target: Array<String?>, start: Int, packed: String, firstLength: Int, key: Int): Int {
        var count = start
        var offset = 0
        var length = firstLength
        while (true) {
            // Each slice is passed through prepare and then decode with the run's key, and the
            // interned result goes into the next slot.
            target[count++] = decode(key, prepare(packed.substring(offset, offset + length)))
            offset += length
            if (offset >= packed.length) {
                return count
            }
            length = packed[offset].code
            offset++
        }
    }

    private fun prepare(s: String): CharArray {
        val chars = s.toCharArray()
        // A one-char entry also has its only char XORed with 0x4b before decode; longer entries
        // pass through unchanged.
        if (chars.size < 2) {
            chars[0] = (chars[0].code xor 0x4b).toChar()
        }
        return chars
    }

    private fun decode(key: Int, chars: CharArray): String {
        for (index in chars.indices) {
            val mask = when (index % 7) {
                0 -> 80
                1 -> 43
                2 -> 78
                3 -> 82
                4 -> 125
                5 -> 112
                else -> 75
            }
            chars[index] = (chars[index].code xor (key xor mask)).toChar()
        }
        // intern() makes equal decoded strings share one instance.
        return String(chars).intern()
    }
}
