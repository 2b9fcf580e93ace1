/*
 * Serializes FusEvent as a structure with two Strings and a JsonObject under the
 * kotlinx.serialization GeneratedSerializer contract. The init block decodes the serial name and
 * three element names from chunks of a source string through toScrambledChars and decodeString.
 * serialize delegates the element writes to FusEvent.writeSelf within one structure. deserialize
 * reads elements by index into str1, str2 and jo, sets bits 1, 2 and 4 of a mask as each arrives
 * and passes them to the constructor. BuildFlags.getMask() decides whether each index reads only
 * its own element or falls through to the later ones.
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
import kotlinx.serialization.internal.StringSerializer
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonObjectSerializer

@Deprecated(
    message = "This synthesized declaration should not be used directly",
    replaceWith = ReplaceWith(expression = ""),
    level = DeprecationLevel.HIDDEN
)
object TripleFieldSerializer : GeneratedSerializer<FusEvent> {
    /**
     * Built once in init; indices 0, 1 and 2 must match the serializer order in childSerializers
     * and the str1, str2 and jo arguments.
     */
    override val descriptor: SerialDescriptor

    init {
        // Decodes the serial name and the element names in two passes
        val strings = arrayOfNulls<String>(7);
        // count advances over both passes into the seven slots; slots 5, 2, 6 and 4 are read
        // afterwards, with !! throwing on a missing one.
        var count = 0;
        var source = "";
        var sourceLength = "".length;
        var chunkLength = 5;
        // The first chunk is 5 chars long; each following length is the code of the char after the
        // previous chunk, and the next chunk starts one past that char.
        var position = -1;
        var key = 113;
        var secondPass = false;
        while (true) {
            position++;
            strings[count++] = decodeString(key, toScrambledChars(source.substring(position, position + chunkLength)));
            position += chunkLength;
            if (position < sourceLength) {
                chunkLength = source[position].code;
                continue;
            }
            // On the second pass the first length is 8 and the key is 66, and slots keep filling
            // from count. The loop stops when that source is used up.
            if (secondPass) {
                break;
            }
            source = "";
            sourceLength = "".length;
            chunkLength = 8;
            position = -1;
            key = 66;
            secondPass = true;
        }
        // Slot 5 names the structure; slots 2, 6 and 4 name elements 0, 1 and 2, all required.
        val generated = PluginGeneratedSerialDescriptor(strings[5]!!, this, 3);
        generated.addElement(strings[2]!!, false);
        generated.addElement(strings[6]!!, false);
        generated.addElement(strings[4]!!, false);
        descriptor = generated;
    }

    override fun childSerializers(): Array<KSerializer<*>> {
        return arrayOf<KSerializer<*>>(StringSerializer, StringSerializer, JsonObjectSerializer);
    }

    override fun typeParametersSerializers(): Array<KSerializer<*>> {
        return super.typeParametersSerializers();
    }

    override fun serialize(encoder: Encoder, value: FusEvent) {
        val desc = descriptor;
        val output = encoder.beginStructure(desc);
        // writeSelf writes all three elements, so it needs the open structure from beginStructure.
        FusEvent.writeSelf(value, output, desc);
        output.endStructure(desc);
    }

    override fun deserialize(decoder: Decoder): FusEvent {
        // Runtime flag that steers the element loop below
        val flag: Int = BuildFlags.getMask();
        val desc = descriptor;
        var bitMask0 = 0;
        var str1: String? = null;
        var str2: String? = null;
        var jo: JsonObject? = null;
        val input = decoder.beginStructure(desc);
        var readAll = false;
        // In sequential mode all three elements are read in order and every mask bit is set. The
        // index loop then runs only when flag is 0.
        if (input.decodeSequentially()) {
            str1 = input.decodeStringElement(desc, 0);
            str2 = input.decodeStringElement(desc, 1);
            jo = input.decodeSerializableElement(desc, 2, JsonObjectSerializer);
            bitMask0 = Int.MAX_VALUE;
            readAll = flag != 0;
        }
        if (!readAll) {
            // With a nonzero flag each index reads only its own element. For example, indices 0,
            // 2, -1 give a mask of 1 or 4 = 5 and leave str2 null. With flag 0, index 0 falls
            // through to read str2 and jo as well and then exits. An index above 2 throws
            // UnknownFieldException.
            loop@ while (true) {
                val index = input.decodeElementIndex(desc);
                when (index) {
                    -1 -> break@loop
                    0 -> {
                        str1 = input.decodeStringElement(desc, 0);
                        bitMask0 = bitMask0 or 1;
                        if (flag != 0) {
                            continue@loop
                        }
                    }
                    1, 2 -> {}
                    else -> throw UnknownFieldException(index)
                }
                // Index 2 skips the str2 read and goes straight to the JsonObject read.
                if (index != 2) {
                    str2 = input.decodeStringElement(desc, 1);
                    bitMask0 = bitMask0 or 2;
                    if (flag != 0) {
                        continue@loop
                    }
                }
                // The previous jo is passed along as the old value for this element.
                jo = input.decodeSerializableElement(desc, 2, JsonObjectSerializer, jo);
                bitMask0 = bitMask0 or 4;
                if (flag == 0) {
                    break@loop
                }
            }
        }
        input.endStructure(desc);
        // The mask bits 1, 2 and 4 tell the constructor which of str1, str2 and jo were read; the
        // ones never read are null.
        return FusEvent(bitMask0, str1, str2, jo, null);
    }

    /**
     * Only a one-char chunk changes, by XOR with 0x15.
     */
    private fun toScrambledChars(s: String): CharArray {
        val str: CharArray = s.toCharArray();
        if (str.size < 2) {
            str[0] = (0x15 xor str[0].code).toChar();
        }

        return str;
    }

    /**
     * Each char is XORed with key xor mix, where mix depends on index % 7. At index 2, mix is 13,
     * and with key 113 the char is XORed with 113 xor 13 = 124. The result is interned.
     */
    private fun decodeString(key: Int, chars: CharArray): String {
        val length: Int = chars.size;
        var index: Int = 0;
        while (length > index) {
            val mix: Int = when (index % 7) {
                0 -> 19
                1 -> 53
                2 -> 13
                3 -> 126
                4 -> 109
                5 -> 101
                else -> 21
            }

            chars[index] = (chars[index].code xor (key xor mix)).toChar();
            index += 1;
        }

        return String(chars).intern();
    }
}
