/*
 * Reads and writes Manifest as a two-element structure of string lists. The structure name and
 * both element names come from a private string table. serialize brackets Manifest.writeSelf with
 * the begin and end structure calls. deserialize fills two locals, either sequentially or through
 * an index loop, and records which arrived in bits 0 and 1 of a mask. It passes the mask and both
 * values to Manifest's four-argument constructor, which handles any element that did not arrive.
 * strings is declared before descriptor because the descriptor reads it while it is initialized.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")
@file:OptIn(InternalSerializationApi::class)

package com.jetbrains.toolbox.serialization

import kotlinx.serialization.InternalSerializationApi
import kotlinx.serialization.KSerializer
import kotlinx.serialization.UnknownFieldException
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.CompositeDecoder
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.internal.ArrayListSerializer
import kotlinx.serialization.internal.GeneratedSerializer
import kotlinx.serialization.internal.PluginGeneratedSerialDescriptor
import kotlinx.serialization.internal.StringSerializer

@Deprecated(
    message = "This synthesized declaration should not be used directly",
    replaceWith = ReplaceWith(""),
    level = DeprecationLevel.HIDDEN
)
object TwoListsSerializer : GeneratedSerializer<Manifest> {
    /**
     * This must stay above descriptor, which reads indices 0, 4 and 1 during initialization.
     */
    private val strings: Array<String> = decodeStrings()

    override val descriptor: SerialDescriptor =
        PluginGeneratedSerialDescriptor(strings[0], this, 2).apply {
            // true marks both elements optional, so formats may treat either as omittable. Element
            // 0 is named by strings[4] and element 1 by strings[1].
            addElement(strings[4], true)
            addElement(strings[1], true)
        }

    override fun serialize(encoder: Encoder, obj: Manifest) {
        val output = encoder.beginStructure(descriptor)
        // Manifest.writeSelf decides which elements are written; this method only opens and closes
        // the structure around it.
        Manifest.writeSelf(obj, output, descriptor)
        output.endStructure(descriptor)
    }

    override fun deserialize(decoder: Decoder): Manifest {
        var bitMask = 0
        var local0: List<String>? = null
        var local1: List<String>? = null
        val input = decoder.beginStructure(descriptor)
        // Sequential mode reads both elements in order and sets every bit, so the constructor sees
        // both as present.
        if (input.decodeSequentially()) {
            local0 = input.decodeSerializableElement(descriptor, 0, ArrayListSerializer(StringSerializer))
            local1 = input.decodeSerializableElement(descriptor, 1, ArrayListSerializer(StringSerializer))
            bitMask = Int.MAX_VALUE
        } else {
            mainLoop@ while (true) {
                // Fields may arrive in any order, and each branch sets only its own bit. Example:
                // after reading only element 1, the mask is 2.
                when (val index = input.decodeElementIndex(descriptor)) {
                    CompositeDecoder.DECODE_DONE -> break@mainLoop
                    0 -> {
                        local0 = input.decodeSerializableElement(descriptor, 0, ArrayListSerializer(StringSerializer), local0)
                        bitMask = bitMask or 1
                    }
                    1 -> {
                        // Passing local1 as the previous value lets the decoder merge an element
                        // that appears twice.
                        local1 = input.decodeSerializableElement(descriptor, 1, ArrayListSerializer(StringSerializer), local1)
                        bitMask = bitMask or 2
                    }
                    else -> throw UnknownFieldException(index)
                }
            }
        }
        input.endStructure(descriptor)
        // Example: input with both lists gives mask 3, input with only the first gives 1, and
        // input with neither gives 0. null fills the SerializationConstructorMarker slot.
        return Manifest(bitMask, local0, local1, null)
    }

    /**
     * The order matches the descriptor's element indices 0 and 1.
     */
    override fun childSerializers(): Array<KSerializer<*>> =
        arrayOf(ArrayListSerializer(StringSerializer), ArrayListSerializer(StringSerializer))

    // Unpacks the string table: two parts of length-prefixed chunks, each part masked with its own key.
    private fun decodeStrings(): Array<String> {
        // Six slots cover both parts of this table.
        val decoded = arrayOfNulls<String>(6)
        var count = 0
        var packed = ""
        var chunkLength = 26
        var position = -1
        var key = 108
        var lastPart = false
        while (true) {
            position++
            decoded[count++] = decrypt(key, prepareChars(packed.substring(position, position + chunkLength)))
            position += chunkLength
            if (position < packed.length) {
                chunkLength = packed[position].code
                continue
            }
            if (lastPart) {
                break
            }
            lastPart = true
            packed = ""
            // The second part starts at length 5 with key 66.
            chunkLength = 5
            position = -1
            key = 66
        }
        @Suppress("UNCHECKED_CAST")
        return decoded as Array<String>
    }

    private fun prepareChars(value: String): CharArray {
        val chars = value.toCharArray()
        if (chars.size < 2) {
            // Only a one-character chunk is xored with 0x37 first.
            chars[0] = (chars[0].code xor 0x37).toChar()
        }
        return chars
    }

    private fun decrypt(key: Int, chars: CharArray): String {
        for (index in chars.indices) {
            // Example: with key 108, the xor value is 108 xor 86 = 58 at index 0 and 108 xor 55 =
            // 91 at index 6.
            val mask = when (index % 7) {
                0 -> 86
                1 -> 41
                2 -> 28
                3 -> 107
                4 -> 15
                5 -> 87
                else -> 55
            }
            chars[index] = (chars[index].code xor (key xor mask)).toChar()
        }
        // Interning makes equal decoded names share one pooled String instance.
        return String(chars).intern()
    }
}
