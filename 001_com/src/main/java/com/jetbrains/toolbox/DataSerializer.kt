/*
 * Serializes and deserializes FlagWithValue as a two-element structure, with a Boolean at index 0
 * and a String at index 1, declared in a descriptor whose names come from the decoded strings
 * list. The descriptor reads that list, so strings must be initialized first, which declaration
 * order within the object ensures. Deserialization records which elements arrived in a bit mask
 * handed to the FlagWithValue constructor. Serialization passes the element writes to
 * FlagWithValue.write.
 */
package com.jetbrains.toolbox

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
import c.b.d.Il

@Deprecated("This synthesized declaration should not be used directly", ReplaceWith(""), DeprecationLevel.HIDDEN)
object DataSerializer : HJ<FlagWithValue> {
    // Encoded string constants, decoded before the descriptor is built
    private val strings: List<String> = decodeStrings()

    /**
     * The last argument, 2, matches the two elements added below: strings[5] names the descriptor,
     * and strings[1] and strings[4] name elements 0 and 1.
     */
    override val descriptor: GB = H5(strings[5], this, 2).apply {
        a(strings[1], false)
        a(strings[4], false)
    }

    override fun a(): Array<Gj<*>> {
        return arrayOf(HD.b, Il.b)
    }

    override fun b(): Array<Gj<*>> {
        return super.b()
    }

    override fun deserialize(decoder: Hd): FlagWithValue {
        var fb : G9 = decoder.e(descriptor)
        var value1 : Boolean = false
        var value2 : String? = null
        var bitMask0 : Int = 0
        if (fb.b()) {
            value1 = fb.a(descriptor, 0)
            value2 = fb.i(descriptor, 1)
            // When fb.b() returns true, this branch reads both elements in index order and sets
            // every bit of the mask instead of tracking each element.
            bitMask0 = Int.MAX_VALUE
        }
        else {while (true) {
            // Indexes can arrive in any order. The value -1 ends the loop, and any index other
            // than 0 or 1 throws bo. Each element sets its own bit, so seeing only index 1 gives a
            // mask of 2, and seeing both gives 3.
            when (val index = fb.b(descriptor)) {
                -1 -> { break }
                0 -> {
                    value1 = fb.a(descriptor, 0)
                    bitMask0 = bitMask0 or 1
                }

                1 -> {
                    value2 = fb.i(descriptor, 1)
                    bitMask0 = bitMask0 or 2
                }

                else -> throw bo(index)
            }
        }}
        fb.a(descriptor)
        return FlagWithValue(bitMask0, value1, value2, null)
    }

    override fun serialize(encoder: Hf, value: FlagWithValue) {
        var fb: Hb = encoder.b(descriptor)
        FlagWithValue.write(value, fb, descriptor)
        fb.a(descriptor)
    }

    private fun decodeStrings(): List<String> {
        val decoded = ArrayList<String>(6)
        decodeSegment("", 7, 105, decoded)
        decodeSegment("", 7, 5, decoded)
        return decoded
    }

    // Each chunk after the first is preceded by a char holding its length
    private fun decodeSegment(encoded: String, firstLength: Int, key: Int, into: MutableList<String>) {
        var length = firstLength
        var index = -1
        while (true) {
            index++
            into.add(xorDecode(key, unmask(encoded.substring(index, index + length))))
            index += length
            if (index >= encoded.length) {
                return
            }
            length = encoded[index].code
        }
    }

    private fun unmask(chunk: String): CharArray {
        val chars = chunk.toCharArray()
        if (chars.size < 2) {
            chars[0] = (chars[0].code xor 0x74).toChar()
        }
        return chars
    }

    private fun xorDecode(key: Int, chars: CharArray): String {
        for (i in chars.indices) {
            val mask = when (i % 7) {
                0 -> 95
                1 -> 19
                2 -> 18
                3 -> 34
                4 -> 98
                5 -> 101
                else -> 116
            }
            chars[i] = (chars[i].code xor (key xor mask)).toChar()
        }
        return String(chars).intern()
    }

}
