/*
 * Turns ToolboxState into an encoder structure and back, using a two-element descriptor named from
 * its own string table. serialize opens the structure, hands element writing to
 * ToolboxState.write, and closes it. deserialize reads the elements either in fixed order or by
 * index, records the ones it saw in a bitmask, and passes that to ToolboxState's checking
 * constructor. childSerializers lists a Boolean serializer and a nullable SettingsSerializer2, in
 * the same order as elements 0 and 1.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")
@file:OptIn(InternalSerializationApi::class)

package com.jetbrains.toolbox.serialization

import kotlinx.serialization.InternalSerializationApi
import kotlinx.serialization.KSerializer
import kotlinx.serialization.UnknownFieldException
import kotlinx.serialization.builtins.nullable
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.internal.BooleanSerializer
import kotlinx.serialization.internal.GeneratedSerializer
import kotlinx.serialization.internal.PluginGeneratedSerialDescriptor

@Deprecated(message = "This synthesized declaration should not be used directly", level = DeprecationLevel.HIDDEN)
object ToolboxStateSerializer : GeneratedSerializer<ToolboxState> {
    private val strings: Array<String> = decodeStrings()
    /**
     * The serial name is strings[3]. Both elements are added with optional = false, so they count
     * as required. The order of addElement sets the indices 0 and 1 that write and deserialize
     * rely on.
     */
    override val descriptor: SerialDescriptor = PluginGeneratedSerialDescriptor(strings[3], this, 2).apply {
        addElement(strings[4], false)
        addElement(strings[1], false)
    }

    override fun serialize(encoder: Encoder, value: ToolboxState) {
        val desc = descriptor
        val output = encoder.beginStructure(desc)
        ToolboxState.write(value, output, desc)
        output.endStructure(desc)
    }

    override fun deserialize(decoder: Decoder): ToolboxState {
        var active = false
        var config: UpdateRequest? = null
        val desc = descriptor
        var ind = 0
        val input = decoder.beginStructure(desc)
        // On this path the decoder supplies every element in order, so both are read directly.
        // Setting ind to Int.MAX_VALUE makes every bit test in the constructor pass.
        if (input.decodeSequentially()) {
            active = input.decodeBooleanElement(desc, 0)
            config = input.decodeNullableSerializableElement(desc, 1, SettingsSerializer2)
            ind = Int.MAX_VALUE
        } else {
            while (true) {
                // This loop runs until decodeElementIndex returns -1, and each known index sets
                // its bit. Input holding only element 0 ends with ind = 1, and the constructor
                // then throws for config. Any other index throws UnknownFieldException.
                when (val prop = input.decodeElementIndex(desc)) {
                    -1 -> {
                        break
                    }
                    0 -> {
                        active = input.decodeBooleanElement(desc, 0)
                        ind = ind or 1
                    }
                    1 -> {
                        // The config read so far is passed as the previous value for this element.
                        config = input.decodeNullableSerializableElement(desc, 1, SettingsSerializer2, config)
                        ind = ind or 2
                    }
                    else -> throw UnknownFieldException(prop)
                }
            }
        }

        // The structure is closed only after every element has been consumed, and before the
        // object is built.
        input.endStructure(desc)
        return ToolboxState(ind, active, config, null)
    }

    override fun childSerializers(): Array<KSerializer<*>> {
        return arrayOf(BooleanSerializer, SettingsSerializer2.nullable)
    }

    // Rebuilds the string table: each blob holds length-prefixed segments masked with a per-blob key.
    private fun decodeStrings(): Array<String> {
        val table = arrayOfNulls<String>(6)
        // The second blob starts at the slot the first one returns. The two together must fill all
        // 6 slots before the unchecked cast.
        val next = decodeBlob(table, 0, "", 7, 71)
        decodeBlob(table, next, "", 8, 32)
        @Suppress("UNCHECKED_CAST")
        return table as Array<String>
    }

    /**
     * Each segment after the first is preceded by one char whose code is its length. pos lands on
     * that prefix after each read and is stepped past it at the top of the loop.
     */
    private fun decodeBlob(table: Array<String?>, start: Int, blob: String, firstLength: Int, key: Int): Int {
        var index = start
        var length = firstLength
        var pos = -1
        while (true) {
            pos++
            table[index++] = unmask(key, shortMask(blob.substring(pos, pos + length)))
            pos += length
            if (pos >= blob.length) return index
            length = blob[pos].code
        }
    }

    /**
     * Only one-char segments are XORed with 0x48 here before unmask.
     */
    private fun shortMask(s: String): CharArray {
        val chars = s.toCharArray()
        if (chars.size < 2) {
            chars[0] = (chars[0].code xor 0x48).toChar()
        }
        return chars
    }

    private fun unmask(key: Int, chars: CharArray): String {
        for (i in chars.indices) {
            // The mask repeats every 7 chars. For key 71 at index 13: 13 % 7 = 6, so the mask is
            // 72, and the char is XORed with 71 xor 72 = 15.
            val mask = when (i % 7) {
                0 -> 95
                1 -> 14
                2 -> 91
                3 -> 31
                4 -> 27
                5 -> 118
                else -> 72
            }
            chars[i] = (chars[i].code xor (key xor mask)).toChar()
        }
        // Interning makes equal decoded strings share one instance.
        return String(chars).intern()
    }
}
