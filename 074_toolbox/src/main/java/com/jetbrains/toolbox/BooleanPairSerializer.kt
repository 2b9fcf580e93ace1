/*
 * Serializes PrivacyPolicyAcceptedEvent as a structure of two Boolean elements under the
 * kotlinx.serialization GeneratedSerializer contract. The init block builds the descriptor's
 * serial name and element names by slicing a source string into chunks and running each chunk
 * through toScrambledChars and decodeString. serialize wraps PrivacyPolicyAcceptedEvent.writeSelf
 * between beginStructure and endStructure. deserialize reads elements by index, records each one
 * it sees in a bit mask and hands the mask with the values to the class constructor, while
 * BuildFlags.getMode() decides which paths its element loop takes.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")
@file:OptIn(InternalSerializationApi::class)

package com.jetbrains.toolbox

import kotlinx.serialization.InternalSerializationApi
import kotlinx.serialization.KSerializer
import kotlinx.serialization.UnknownFieldException
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.internal.BooleanSerializer
import kotlinx.serialization.internal.GeneratedSerializer
import kotlinx.serialization.internal.PluginGeneratedSerialDescriptor

@Deprecated(
    message = "This synthesized declaration should not be used directly",
    replaceWith = ReplaceWith(expression = ""),
    level = DeprecationLevel.HIDDEN
)
object BooleanPairSerializer : GeneratedSerializer<PrivacyPolicyAcceptedEvent> {
    /**
     * Assigned once in init and shared by serialize and deserialize; element indices 0 and 1 must
     * match the order in childSerializers and the two Boolean constructor arguments.
     */
    override val descriptor: SerialDescriptor

    init {
        // Decodes the serial name and the element names in two passes
        val strings = arrayOfNulls<String>(6);
        // count is the next free slot in strings and keeps rising across both passes. Only slots
        // 5, 2 and 3 are read afterwards, and the !! there throws if one of them was never filled.
        var count = 0;
        var source = "";
        var sourceLength = "".length;
        var chunkLength = 7;
        // position starts at -1 because the loop increments it before slicing. Each chunk after
        // the first takes its length from the char code just before it: with chunkLength 7, the
        // first chunk is 0 until 7 and position becomes 7, then source[7].code sets the next
        // length and the next chunk starts at 8.
        var position = -1;
        var key = 19;
        var secondPass = false;
        while (true) {
            position++;
            strings[count++] = decodeString(key, toScrambledChars(source.substring(position, position + chunkLength)));
            position += chunkLength;
            if (position < sourceLength) {
                chunkLength = source[position].code;
                continue;
            }
            // When the first source runs out, the second pass resets the cursor with its own first
            // length and key and keeps filling from count. Running out a second time ends the
            // loop.
            if (secondPass) {
                break;
            }
            source = "";
            sourceLength = "".length;
            chunkLength = 7;
            position = -1;
            key = 17;
            secondPass = true;
        }
        // Slot 5 becomes the serial name, and slots 2 and 3 name elements 0 and 1; false marks
        // both elements as required.
        val generated = PluginGeneratedSerialDescriptor(strings[5]!!, this, 2);
        generated.addElement(strings[2]!!, false);
        generated.addElement(strings[3]!!, false);
        descriptor = generated;
    }

    override fun childSerializers(): Array<KSerializer<*>> {
        // The order here must match the element indices in descriptor.
        return arrayOf<KSerializer<*>>(BooleanSerializer, BooleanSerializer);
    }

    override fun typeParametersSerializers(): Array<KSerializer<*>> {
        return super.typeParametersSerializers();
    }

    /**
     * writeSelf does the element writes; it must run between beginStructure and endStructure on
     * the same descriptor.
     */
    override fun serialize(encoder: Encoder, value: PrivacyPolicyAcceptedEvent) {
        val desc = descriptor;
        val output = encoder.beginStructure(desc);
        PrivacyPolicyAcceptedEvent.writeSelf(value, output, desc);
        output.endStructure(desc);
    }

    override fun deserialize(decoder: Decoder): PrivacyPolicyAcceptedEvent {
        // Runtime flag that steers the element loop below
        val flag: Int = BuildFlags.getMode();
        val desc = descriptor;
        var bitMask0 = 0;
        var first: Boolean = false;
        var temp: Boolean = false;
        val input = decoder.beginStructure(desc);
        var readAll = false;
        // In sequential mode both elements are read in order and every mask bit is set. With flag
        // 0 the index loop is skipped; otherwise the loop still runs afterwards.
        if (input.decodeSequentially()) {
            first = input.decodeBooleanElement(desc, 0);
            temp = input.decodeBooleanElement(desc, 1);
            bitMask0 = Int.MAX_VALUE;
            readAll = flag == 0;
        }
        if (!readAll) {
            // An index of -1 ends the loop and an index above 1 throws UnknownFieldException. With
            // flag 0 each index reads only its own element, so indices 1, 0, -1 give a mask of 2
            // or 1 = 3. With a nonzero flag, index 0 reads element 0, then reads element 1
            // directly and leaves the loop.
            loop@ while (true) {
                val index = input.decodeElementIndex(desc);
                when (index) {
                    -1 -> break@loop
                    0 -> {
                        first = input.decodeBooleanElement(desc, 0);
                        bitMask0 = bitMask0 or 1;
                        if (flag == 0) {
                            continue@loop
                        }
                    }
                    // Index 1 has no code of its own; it drops to the shared read of element 1
                    // below, which sets bit 2.
                    1 -> {}
                    else -> throw UnknownFieldException(index)
                }

                temp = input.decodeBooleanElement(desc, 1);
                bitMask0 = bitMask0 or 2;
                if (flag != 0) {
                    break@loop
                }
            }
        }
        input.endStructure(desc);
        // Bit 1 marks first as read and bit 2 marks temp; a field that was never read stays false.
        return PrivacyPolicyAcceptedEvent(bitMask0, first, temp, null);
    }

    /**
     * Returns the chunk as a char array; only a one-char chunk is changed, by XOR-ing its char
     * with 0x12.
     */
    private fun toScrambledChars(s: String): CharArray {
        val str: CharArray = s.toCharArray();
        if (str.size < 2) {
            str[0] = (0x12 xor str[0].code).toChar();
        }

        return str;
    }

    /**
     * XORs each char in place with key xor mix, where mix cycles through seven constants by index
     * % 7. For example, index 8 gives 8 % 7 = 1, so mix is 37 and with key 19 the char is XORed
     * with 19 xor 37 = 54. Interning lets equal results share one instance.
     */
    private fun decodeString(key: Int, chars: CharArray): String {
        val length: Int = chars.size;
        var index: Int = 0;
        while (length > index) {
            val mix: Int = when (index % 7) {
                0 -> 99
                1 -> 37
                2 -> 101
                3 -> 70
                4 -> 61
                5 -> 28
                else -> 18
            }

            chars[index] = (chars[index].code xor (key xor mix)).toChar();
            index += 1;
        }

        return String(chars).intern();
    }
}
