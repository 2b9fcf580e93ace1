/*
 * Turns a ToggleState into encoded output and back. serialize gets an output from the encoder,
 * lets ToggleState.writeSelf write the single field, then calls output.a(descriptor). deserialize
 * reads field 0 as a Boolean, records in a bit mask whether it appeared, and passes the mask and
 * the value to the ToggleState constructor. The descriptor's names come from a string table that
 * decodeStrings builds once, when the object initialises.
 */
package com.jetbrains.toolbox.model

import c.b.Gl
import c.b.bo

@Deprecated("This synthesized declaration should not be used directly", level = DeprecationLevel.HIDDEN)
object FlagsSerializer : c.b.d.HL<ToggleState> {

    /**
     * Declared above descriptor because property initializers run top to bottom, and descriptor
     * reads entries 3 and 4 of this table.
     */
    private val strings: Array<String> = decodeStrings()

    override val descriptor: c.b.b.GD =
        c.b.d.H7(strings[4], this, 1).apply { a(strings[3], true) }

    override fun serialize(encoder: c.b.c.Hh, value: ToggleState) {
        val output = encoder.b(descriptor)
        ToggleState.writeSelf(value, output, descriptor)
        output.a(descriptor)
    }

    override fun deserialize(decoder: c.b.c.Hf): ToggleState {
        var seen = 0
        var flag = false
        val input = decoder.e(descriptor)
        // On this branch field 0 is read once with no index loop, and seen becomes Int.MAX_VALUE,
        // so every presence bit counts as set.
        if (input.b()) {
            flag = input.a(descriptor, 0)
            seen = Int.MAX_VALUE
        } else {
            // Each pass asks for the next field index: -1 ends the loop, 0 reads the flag and sets
            // bit value 1 in seen, and any other index throws. Input holding field 0 once leaves
            // seen at 1.
            loop@ while (true) {
                when (val index = input.b(descriptor)) {
                    -1 -> break@loop
                    0 -> {
                        flag = input.a(descriptor, 0)
                        seen = seen or 1
                    }
                    else -> throw bo(index)
                }
            }
        }
        input.a(descriptor)
        return ToggleState(seen, flag, null)
    }

    override fun a(): Array<Gl<*>> {
        return arrayOf(c.b.d.HF.b)
    }

    /**
     * Fills five slots in two runs; the second decodeSegment call starts at the index the first
     * one returned, so the runs never overlap. The cast assumes every slot was filled.
     */
    private fun decodeStrings(): Array<String> {
        val decoded = arrayOfNulls<String>(5)
        val next = decodeSegment("", 7, 27, decoded, 0)
        decodeSegment("", 5, 7, decoded, next)
        @Suppress("UNCHECKED_CAST")
        return decoded as Array<String>
    }

    // Reads length-prefixed chunks from the packed string and decodes each one with the given key.
    private fun decodeSegment(packed: String, firstLength: Int, key: Int, target: Array<String?>, start: Int): Int {
        var index = start
        var length = firstLength
        var position = 0
        // Each chunk goes into the next slot, and the character after a chunk gives the next
        // chunk's length. A chunk of length 3 at position 0 is followed by a length character at
        // 3, and the next chunk starts at 4.
        while (true) {
            target[index++] = decodeString(key, decodeChars(packed.substring(position, position + length)))
            position += length
            if (position >= packed.length) {
                return index
            }
            length = packed[position].toInt()
            position++
        }
    }

    private fun decodeChars(encodedString: String): CharArray {
        val charArray = encodedString.toCharArray()

        return if (charArray.size < 2) {
            val char = charArray[0].toInt()
            charArray[0] = (char xor 0x48).toChar()
            charArray
        } else {
            charArray
        }
    }

    private fun decodeString(mask: Int, chars: CharArray): String {
        for (i in chars.indices) {
            val maskValue = when (i % 7) {
                0 -> 0x23
                1 -> 0x69
                2 -> 0x4a
                3 -> 0x6f
                4 -> 0x7d
                5 -> 0x77
                6 -> 0x48
                else -> 0x23
            }
            val char = chars[i].toInt()
            chars[i] = (char xor (mask xor maskValue)).toChar()
        }
        return chars.concatToString().intern()
    }
}
