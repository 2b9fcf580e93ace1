/*
 * Serializes and deserializes FormField as a two-element structure, a string at index 0 and a
 * boolean at index 1, using kotlinx.serialization's generated-serializer interfaces. The serial
 * name and element names come from a string table that decodeStrings builds once when the object
 * initializes, passing each segment through toCharArrayKeyed and unscrambleString. serialize hands
 * the structure encoder to FormField.write. deserialize reads the elements either sequentially or
 * by index, then gives a bit mask of the elements it saw to the FormField constructor. Whether
 * PluginDescriptor.holder is null changes how far the index loop reads.
 */
@file:OptIn(InternalSerializationApi::class)
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package com.jetbrains.toolbox.model

import com.jetbrains.toolbox.BaseMessage
import kotlinx.serialization.InternalSerializationApi
import kotlinx.serialization.KSerializer
import kotlinx.serialization.UnknownFieldException
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.internal.BooleanSerializer
import kotlinx.serialization.internal.GeneratedSerializer
import kotlinx.serialization.internal.PluginGeneratedSerialDescriptor
import kotlinx.serialization.internal.StringSerializer

object EntryDataSerializer : GeneratedSerializer<FormField> {
    /**
     * Must stay above descriptor, because Kotlin initializes object properties in declaration
     * order and the descriptor initializer reads slots 4, 5 and 0.
     */
    private val strings: Array<String> = decodeStrings()

    /**
     * Declares two required elements (false means not optional): index 0 named by slot 5 and index
     * 1 by slot 0, in the same order as childSerializers.
     */
    override val descriptor: SerialDescriptor = PluginGeneratedSerialDescriptor(strings[4], this, 2).also {
        it.addElement(strings[5], false)
        it.addElement(strings[0], false)
    }

    /**
     * Order must match the descriptor indices: StringSerializer for element 0, BooleanSerializer
     * for element 1.
     */
    override fun childSerializers(): Array<KSerializer<*>> = arrayOf(StringSerializer, BooleanSerializer)

    override fun serialize(encoder: Encoder, value: FormField) {
        val output = encoder.beginStructure(descriptor)
        // FormField.write emits the elements; endStructure has to follow on the same encoder to
        // close the structure.
        FormField.write(value, output, descriptor)
        output.endStructure(descriptor)
    }

    override fun deserialize(decoder: Decoder): FormField {
        var flag = false
        // Bit mask of seen elements: bit 1 for the string, bit 2 for the boolean.
        var n = 0
        var string: String? = null

        val s: SerialDescriptor = descriptor
        val messages: Array<BaseMessage>? = PluginDescriptor.holder
        val ha = decoder.beginStructure(s)
        // True only when the format promises every element in declaration order, so no index calls
        // are needed.
        val sequential = ha.decodeSequentially()
        if (sequential) {
            string = ha.decodeStringElement(s, 0)
            flag = ha.decodeBooleanElement(s, 1)
            // Sets every bit, so both elements count as seen.
            n = Int.MAX_VALUE
        }
        // without a holder the sequential result is not trusted and the loop stops after a decoded flag
        if (!sequential || messages == null) {
            while (true) {
                // Returns -1 once no elements remain.
                val n2: Int = ha.decodeElementIndex(s)
                when (n2) {
                    -1 -> break
                    0 -> {
                        string = ha.decodeStringElement(s, 0)
                        // With a holder, continue fetches the next index; without one, control
                        // falls through to read the boolean at once. For example, with no holder
                        // and index 0 arriving, the string is read, n becomes 1, the boolean is
                        // read, n becomes 3, and the loop breaks.
                        n = n or 1
                        if (messages != null)
                            continue
                    }
                    // Empty on purpose, so control reaches the boolean read below the when.
                    1 -> {}
                    else -> throw UnknownFieldException(n2)
                }
                flag = ha.decodeBooleanElement(s, 1)
                n = n or 2
                if (messages == null)
                    break
            }
        }
        // Closes the structure; this must happen before the result is built.
        ha.endStructure(s)
        // string stays null and its bit stays clear if element 0 never arrived.
        return FormField(n, string, flag, null)
    }

    /**
     * Only a one-character string is changed, by XOR with 0x0D; longer strings come back as plain
     * char arrays.
     */
    private fun toCharArrayKeyed(string: String): CharArray {
        val chars = string.toCharArray()
        val key = 0x0D
        if (chars.size < 2) chars[0] = (chars[0].code xor key).toChar()
        return chars
    }

    /**
     * XORs each char with key xor a value that cycles every 7 positions; for example, position 8
     * maps to 0x5b, and with key 0x50 the mask is 0x0b.
     */
    private fun unscrambleString(key: Int, chars: CharArray): String {
        for (pos in chars.indices) {
            val newKey = when (pos % 7) {
                0 -> 0x2f
                1 -> 0x5b
                2 -> 0x46
                3 -> 0x76
                4 -> 0x34
                5 -> 0x77
                else -> 0x0d
            }
            chars[pos] = (chars[pos].code xor (key xor newKey)).toChar()
        }
        // Interning returns the JVM's pooled instance, so equal strings share one object.
        return String(chars).intern()
    }

    // Two blocks of length-prefixed segments, each block with its own key
    private fun decodeStrings(): Array<String> {
        // Holds six strings; the segments of both blocks together must fit in these slots.
        val strings = Array(6) { "" }
        var stringI = 0
        var enc = ""
        var encLen = enc.length
        // The first segment's length comes from len rather than from a prefix char, and encI
        // starts at -1 so the increment lands on 0.
        var len = 0x0b
        var key = 0x50
        var encI = -0x01
        var secondBlock = false
        while (true) {
            encI++
            strings[stringI++] = unscrambleString(key, toCharArrayKeyed(enc.substring(encI, encI + len)))
            // Moves to the char holding the next segment's length, which the next increment skips.
            encI += len
            if (encI < encLen) {
                len = enc[encI].code
            } else if (!secondBlock) {
                // Switches to the second block, with its own first length and key.
                enc = ""
                encLen = enc.length
                len = 0x1a
                key = 0x61
                encI = -0x01
                secondBlock = true
            } else {
                // Returns after the second block runs out.
                return strings
            }
        }
    }
}
