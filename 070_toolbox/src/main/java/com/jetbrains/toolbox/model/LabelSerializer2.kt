/*
 * Turns Label2 into a two-element structure and back. Writing is handed to Label2.write inside a
 * begin/end pair. Reading collects the element values plus a bit mask of which ones were seen,
 * then passes both to Label2's mask-taking constructor. That constructor throws when label is
 * missing and falls back to an empty suffix.
 */
package com.jetbrains.toolbox.model

import c.b.Gl
import c.b.b.GD
import c.b.bo
import c.b.c.Hd
import c.b.c.Hf
import c.b.c.Hh
import c.b.d.H7
import c.b.d.HL
import c.b.d.In

@Deprecated(message = "This synthesized declaration should not be used directly", level = DeprecationLevel.HIDDEN)
object LabelSerializer2 : HL<Label2> {
    private val strings = arrayOfNulls<String>(6).also {
        val count = unpack("", 7, 109, it, 0)
        unpack("", 26, 33, it, count)
    }

    /**
     * Element 0 (label) is added with false and element 1 (suffix) with true; in Label2 only
     * suffix has a default.
     */
    override val descriptor: GD = H7(strings[4]!!, this, 2).also {
        it.a(strings[1]!!, false)
        it.a(strings[3]!!, true)
    }

    override fun serialize(encoder: Hh, value: Label2) {
        val output: Hd = encoder.b(descriptor)
        Label2.write(value, output, descriptor)
        // Closes the structure opened on the line above once both elements are written.
        output.a(descriptor)
    }

    override fun deserialize(decoder: Hf): Label2 {
        var bitMask0 = 0
        var local0: String? = null
        var local1: String? = null
        val input = decoder.e(descriptor)
        // In the sequential case both elements are read in order, and Int.MAX_VALUE sets every bit
        // so Label2 treats both as present.
        if (input.b()) {
            // if serializer is array-like - all fields are ordered
            local0 = input.i(descriptor, 0)
            local1 = input.i(descriptor, 1)
            bitMask0 = Int.MAX_VALUE
        } else {
            mainLoop@ while (true) {
                // The decoder yields element indices until -1; any index other than 0 or 1 throws
                // bo.
                when (val index = input.b(descriptor)) {
                    -1 -> break@mainLoop
                    0 -> {
                        local0 = input.i(descriptor, 0)
                        // Example: input holding only label ends with bitMask0 = 0b1, so Label2
                        // gets suffix "". Input holding only suffix gives 0b10, and the
                        // constructor throws bn.
                        bitMask0 = bitMask0 or 0b1
                    }
                    1 -> {
                        local1 = input.i(descriptor, 1)
                        bitMask0 = bitMask0 or 0b10
                    }
                    else -> throw bo(index)
                }
            }
        }
        // Input is ended before the object is built, so a constructor failure happens after the
        // whole structure was consumed.
        input.a(descriptor)

        return Label2(bitMask0, local0, local1, null)
    }

    /**
     * One In entry per element, in descriptor order.
     */
    override fun a(): Array<Gl<*>> = arrayOf<Gl<*>>(In, In)
}

// Splits a block into length-prefixed pieces (the first length is passed in) and decodes them into out from start on
private fun unpack(block: String, firstLength: Int, key: Int, out: Array<String?>, start: Int): Int {
    var count = start
    var pos = 0
    var length = firstLength
    while (true) {
        // Each piece goes through xorChars first, then decrypt with this call's key.
        out[count++] = decrypt(key, xorChars(block.substring(pos, pos + length)))
        pos += length
        if (pos >= block.length) return count
        length = block[pos].toInt()
        pos++
    }
}

private fun xorChars(s: String): CharArray {
    val cs = s.toCharArray()
    if (cs.size < 2) cs[0] = (cs[0].toInt() xor 0x69).toChar()
    return cs
}

private fun decrypt(key: Int, cs: CharArray): String {
    for (index in cs.indices) {
        val mask = when (index % 7) {
            0 -> 0x08
            1 -> 0x41
            2 -> 0x17
            3 -> 0x73
            4 -> 0x55
            5 -> 0x2d
            else -> 0x69
        }
        cs[index] = (cs[index].toInt() xor (key xor mask)).toChar()
    }
    return String(cs).intern()
}
