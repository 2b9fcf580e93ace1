/*
 * Converts NameDescription to and from encoded form using a descriptor whose names come from a
 * decoded table. serialize runs NameDescription.writeSelf between getting an output from the
 * encoder and the closing output.a call. deserialize gathers both strings and a presence mask. It
 * hands them to NameDescription's mask constructor, which throws when the name bit is missing.
 */
package com.jetbrains.toolbox.model

import c.b.Gl
import c.b.bo

@Deprecated("This synthesized declaration should not be used directly", level = DeprecationLevel.HIDDEN)
object NameDescriptionSerializer : c.b.d.HL<NameDescription> {

    /**
     * Must stay above descriptor, because descriptor's initializer reads entries 0, 2 and 4.
     */
    private val strings: Array<String> = decodeStrings()

    override val descriptor: c.b.b.GD =
        c.b.d.H7(strings[0], this, 2).apply {
            a(strings[2], false)
            a(strings[4], true)
        }

    override fun serialize(encoder: c.b.c.Hh, value: NameDescription) {
        val output = encoder.b(descriptor)
        NameDescription.writeSelf(value, output, descriptor)
        output.a(descriptor)
    }

    override fun deserialize(decoder: c.b.c.Hf): NameDescription {
        var seen = 0
        var name: String? = null
        var description: String? = null
        val input = decoder.e(descriptor)
        // This branch reads fields 0 and then 1, with no index loop, and marks every presence bit
        // by setting seen to Int.MAX_VALUE.
        if (input.b()) {
            name = input.i(descriptor, 0)
            description = input.i(descriptor, 1)
            seen = Int.MAX_VALUE
        } else {
            // Field 0 sets bit value 1 and field 1 sets 2; -1 ends the loop and any other index
            // throws. Input with only field 1 leaves seen at 2, and the NameDescription
            // constructor then throws because bit value 1 is clear.
            loop@ while (true) {
                when (val index = input.b(descriptor)) {
                    -1 -> break@loop
                    0 -> {
                        name = input.i(descriptor, 0)
                        seen = seen or 1
                    }
                    1 -> {
                        description = input.i(descriptor, 1)
                        seen = seen or 2
                    }
                    else -> throw bo(index)
                }
            }
        }
        input.a(descriptor)
        // The trailing null fills the constructor's last parameter. A description that was never
        // read stays null here and becomes "" there, because its bit value 2 is clear.
        return NameDescription(seen, name, description, null)
    }

    override fun a(): Array<Gl<*>> {
        return arrayOf(c.b.d.In.b, c.b.d.In.b)
    }

    private fun decodeStrings(): Array<String> {
        val decoded = arrayOfNulls<String>(6)
        // The second run starts where the first stopped, so all six slots are filled in order.
        val next = decodeSegment("", 26, 64, decoded, 0)
        decodeSegment("", 7, 96, decoded, next)
        @Suppress("UNCHECKED_CAST")
        return decoded as Array<String>
    }

    // Reads length-prefixed chunks from the packed string and decodes each one with the given key.
    private fun decodeSegment(packed: String, firstLength: Int, key: Int, target: Array<String?>, start: Int): Int {
        var index = start
        var length = firstLength
        var position = 0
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

        // Only a chunk shorter than two characters gets the extra xor before decodeString.
        return if (charArray.size < 2) {
            val char = charArray[0].toInt()
            charArray[0] = (char xor 0x39).toChar()
            charArray
        } else {
            charArray
        }
    }

    private fun decodeString(mask: Int, chars: CharArray): String {
        for (i in chars.indices) {
            val maskValue = when (i % 7) {
                0 -> 0x1f
                1 -> 0x7f
                2 -> 0x32
                3 -> 0x6b
                4 -> 0x2d
                5 -> 0x57
                6 -> 0x39
                else -> 0x1f
            }
            val char = chars[i].toInt()
            chars[i] = (char xor (mask xor maskValue)).toChar()
        }
        return chars.concatToString().intern()
    }
}
