/*
 * Serializes InstallFeedjetParams as a structure with one JsonObject element under the
 * kotlinx.serialization GeneratedSerializer contract. The init block decodes the serial name and
 * the single element name from chunks of a source string through toScrambledChars and
 * decodeString. serialize hands the element writes to InstallFeedjetParams.write inside
 * beginStructure and endStructure. deserialize reads the element with JsonObjectSerializer, marks
 * bit 1 when it is seen and passes the mask to the constructor, while BuildFlags.getMode() decides
 * whether the loop stops after the first read.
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
import kotlinx.serialization.internal.GeneratedSerializer
import kotlinx.serialization.internal.PluginGeneratedSerialDescriptor
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonObjectSerializer

@Deprecated(
    message = "This synthesized declaration should not be used directly",
    replaceWith = ReplaceWith(expression = ""),
    level = DeprecationLevel.HIDDEN
)
object SingleObjectSerializer : GeneratedSerializer<InstallFeedjetParams> {
    /**
     * Holds one element at index 0, whose serializer is the only entry in childSerializers.
     */
    override val descriptor: SerialDescriptor

    init {
        // Decodes the serial name and the element names in two passes
        val strings = arrayOfNulls<String>(5);
        // Slots are filled in order by count over both passes; only slots 0 and 1 are used, so a
        // chunk count above five would overrun the array.
        var count = 0;
        var source = "";
        var sourceLength = "".length;
        var chunkLength = 14;
        // The first chunk spans 14 chars. Each later chunk's length comes from the code of the
        // char at the position just reached, and that char is skipped.
        var position = -1;
        var key = 67;
        var secondPass = false;
        while (true) {
            position++;
            strings[count++] = decodeString(key, toScrambledChars(source.substring(position, position + chunkLength)));
            position += chunkLength;
            if (position < sourceLength) {
                chunkLength = source[position].code;
                continue;
            }
            // The second pass reuses the cursor with first length 5 and key 62 and keeps filling
            // from count; the end of its source ends the loop.
            if (secondPass) {
                break;
            }
            source = "";
            sourceLength = "".length;
            chunkLength = 5;
            position = -1;
            key = 62;
            secondPass = true;
        }
        // Slot 0 names the structure and slot 1 names its single required element.
        val generated = PluginGeneratedSerialDescriptor(strings[0]!!, this, 1);
        generated.addElement(strings[1]!!, false);
        descriptor = generated;
    }

    override fun childSerializers(): Array<KSerializer<*>> {
        return arrayOf<KSerializer<*>>(JsonObjectSerializer);
    }

    override fun typeParametersSerializers(): Array<KSerializer<*>> {
        return super.typeParametersSerializers();
    }

    override fun serialize(encoder: Encoder, value: InstallFeedjetParams) {
        val desc = descriptor;
        val output = encoder.beginStructure(desc);
        // write produces the element; it must sit between the two structure calls on the same
        // descriptor.
        InstallFeedjetParams.write(value, output, desc);
        output.endStructure(desc);
    }

    override fun deserialize(decoder: Decoder): InstallFeedjetParams {
        // Runtime flag that steers the element loop below
        val flag: Int = BuildFlags.getMode();
        val desc = descriptor;
        var bitMask0 = 0;
        var jo: JsonObject? = null;
        val input = decoder.beginStructure(desc);
        var readAll = false;
        // In sequential mode the object is read once and the mask becomes all ones. The loop is
        // skipped only when flag is 0.
        if (input.decodeSequentially()) {
            jo = input.decodeSerializableElement(desc, 0, JsonObjectSerializer);
            bitMask0 = Int.MAX_VALUE;
            readAll = flag == 0;
        }
        if (!readAll) {
            // With flag 0, every index 0 is decoded until -1 arrives. A nonzero flag leaves the
            // loop after the first element read. Any index other than -1 or 0 throws
            // UnknownFieldException.
            loop@ while (true) {
                val index = input.decodeElementIndex(desc);
                when (index) {
                    -1 -> break@loop
                    0 -> {
                        // The previous jo is passed as the old value for a repeated element.
                        jo = input.decodeSerializableElement(desc, 0, JsonObjectSerializer, jo);
                        bitMask0 = bitMask0 or 1;
                        if (flag != 0) {
                            break@loop
                        }
                    }
                    else -> throw UnknownFieldException(index)
                }
            }
        }
        input.endStructure(desc);
        // jo stays null and bit 1 stays clear if the element never arrived.
        return InstallFeedjetParams(bitMask0, jo, null);
    }

    /**
     * Only a single-char chunk is changed, by XOR with 0x31.
     */
    private fun toScrambledChars(s: String): CharArray {
        val str: CharArray = s.toCharArray();
        if (str.size < 2) {
            str[0] = (0x31 xor str[0].code).toChar();
        }

        return str;
    }

    /**
     * XORs every char in place with key xor mix, with mix chosen by index % 7. At index 4, mix is
     * 103, and with key 62 the char is XORed with 62 xor 103 = 89. The result is interned.
     */
    private fun decodeString(key: Int, chars: CharArray): String {
        val length: Int = chars.size;
        var index: Int = 0;
        while (length > index) {
            val mix: Int = when (index % 7) {
                0 -> 9
                1 -> 7
                2 -> 33
                3 -> 46
                4 -> 103
                5 -> 25
                else -> 49
            }

            chars[index] = (chars[index].code xor (key xor mix)).toChar();
            index += 1;
        }

        return String(chars).intern();
    }
}
