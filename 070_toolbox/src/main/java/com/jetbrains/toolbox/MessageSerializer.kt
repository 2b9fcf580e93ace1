/*
 * Converts Message values to and from two string elements, level and message. Serialize passes the
 * value to Message.write on the object returned by encoder.b and then calls a on that object.
 * Deserialize either reads both elements in fixed order or loops over element indexes, recording
 * each one seen as a bit. It then passes that bitmask and the values to Message's four-argument
 * constructor.
 */
package com.jetbrains.toolbox

import c.b.Gl
import c.b.b.GD
import c.b.bo
import c.b.c.Hf
import c.b.c.Hh
import c.b.d.H7
import c.b.d.HL
import c.b.d.In

@Deprecated(message = "This synthesized declaration should not be used directly", level = DeprecationLevel.HIDDEN)
object MessageSerializer : HL<Message> {
    private val STRINGS: Array<String> = decodeStrings()

    /**
     * The element count 2 matches the two a calls below and the two entries returned by a();
     * deserialize treats element 0 as level and element 1 as message.
     */
    override val descriptor: GD = H7(STRINGS[0], this, 2).apply {
        a(STRINGS[5], true)
        a(STRINGS[3], true)
    }

    override fun serialize(encoder: Hh, value: Message) {
        descriptor.let { serialDesc ->
            encoder.b(serialDesc).also { output ->
                Message.write(value, output, serialDesc)
                output.a(serialDesc)
            }
        }
    }

    override fun deserialize(decoder: Hf): Message = descriptor.let { descriptor ->
        val beginStructure = decoder.e(descriptor)
        var state: Int = 0;
        var level: String? = null;
        var message: String? = null;
        // When b() returns true, both elements are read in order without asking for indexes, and
        // state becomes Int.MAX_VALUE so every presence bit reads as set.
        if (beginStructure.b()) {
            level = beginStructure.i(descriptor, 0);
            message = beginStructure.i(descriptor, 1);
            state = Int.MAX_VALUE
        } else {
            do {
                // Index 0 sets bit 1 and index 1 sets bit 2, so input holding only message gives
                // state 2; -1 ends the loop, and any other index throws bo carrying that index.
                val decodeElementIndex: Int = beginStructure.b(descriptor);
                when (decodeElementIndex) {
                    0 -> {
                        level = beginStructure.i(descriptor, 0);
                        state = state or 1
                    }

                    1 -> {
                        message = beginStructure.i(descriptor, 1);
                        state = state or 2
                    }

                    -1 -> break;
                    else -> throw bo(decodeElementIndex);
                }
            } while (true);
        }
        beginStructure.a(descriptor);
        // An element that was never seen stays null here, and its cleared bit in state tells the
        // constructor so.
        Message(state, level, message, null);
    }

    override fun a(): Array<Gl<*>> = arrayOf(In.b, In.b)

    // Fills the string table from two length-prefixed encoded segments, each with its own key.
    private fun decodeStrings(): Array<String> {
        val strings = Array(6) { "" }
        // The first segment begins at slot 0 with key 85, and the second continues from its
        // returned count with key 122.
        val count = decodeSegments("", '\u0018', 85, strings, 0)
        decodeSegments("", '\u0005', 122, strings, count)
        return strings
    }

    private fun decodeSegments(encoded: String, firstLength: Char, key: Int, strings: Array<String>, start: Int): Int {
        var count = start
        var length = firstLength.code
        var index = -1
        while (true) {
            index++
            strings[count++] = decode(key, toChars(encoded.substring(index, index + length)))
            index += length
            if (index >= encoded.length) {
                return count
            }
            length = encoded[index].code
        }
    }

    private fun toChars(text: String): CharArray {
        val chars = text.toCharArray()
        if (chars.size < 2) {
            chars[0] = (chars[0].code xor 0x7f).toChar()
        }
        return chars
    }

    private fun decode(key: Int, chars: CharArray): String {
        for (i in chars.indices) {
            val mask = when (i % 7) {
                0 -> 102
                1 -> 92
                2 -> 70
                3 -> 29
                4 -> 39
                5 -> 18
                else -> 127
            }
            chars[i] = (chars[i].code xor (key xor mask)).toChar()
        }
        return String(chars).intern()
    }
}
