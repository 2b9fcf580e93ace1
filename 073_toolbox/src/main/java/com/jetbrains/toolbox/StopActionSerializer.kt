/*
 * Converts StopAction to and from kotlinx.serialization formats as a structure with one required
 * string element. Its serial and element names come from a table that is decoded when the object
 * initializes, so the descriptor needs that table first. Writing the fields is handed to
 * StopAction.writeSelf. Reading gathers the string and a bitmask of seen fields and passes both to
 * the StopAction constructor.
 */
@file:OptIn(InternalSerializationApi::class)

package com.jetbrains.toolbox

import kotlinx.serialization.InternalSerializationApi
import kotlinx.serialization.KSerializer
import kotlinx.serialization.UnknownFieldException
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.internal.GeneratedSerializer
import kotlinx.serialization.internal.PluginGeneratedSerialDescriptor

@Deprecated("This synthesized declaration should not be used directly", level = DeprecationLevel.HIDDEN)
object StopActionSerializer : GeneratedSerializer<StopAction> {
    // Encoded string table, decoded in two chunked passes with different keys
    private val stringTable: Array<String> = run {
        val table = Array(5) { "" }
        var count = 0
        var data = ""
        var length = data.length
        var chunk = 7
        var pos = -1
        while (true) {
            ++pos
            table[count++] = decode(9, toChars(data.substring(pos, pos + chunk)))
            pos += chunk
            if (pos < length) {
                chunk = data[pos].code
            } else {
                break
            }
        }

        // The second pass uses key 32 and an initial chunk of 5, and it keeps filling the table
        // from where the first pass stopped.
        data = ""
        length = data.length
        chunk = 5
        pos = -1
        while (true) {
            ++pos
            table[count++] = decode(32, toChars(data.substring(pos, pos + chunk)))
            pos += chunk
            if (pos < length) {
                chunk = data[pos].code
            } else {
                break
            }
        }
        table
    }

    /**
     * Slot 4 supplies the serial name and slot 1 the name of the single element, which is marked
     * as not optional.
     */
    override val descriptor: SerialDescriptor = PluginGeneratedSerialDescriptor(stringTable[4], this, 1).apply {
        addElement(stringTable[1], false)
    }

    override fun childSerializers(): Array<KSerializer<*>> {
        return arrayOf(String.serializer())
    }

    override fun typeParametersSerializers(): Array<KSerializer<*>> {
        return super.typeParametersSerializers()
    }

    override fun serialize(encoder: Encoder, value: StopAction) {
        val desc = descriptor
        val output = encoder.beginStructure(desc)
        StopAction.writeSelf(value, output, desc)
        output.endStructure(desc)
    }

    override fun deserialize(decoder: Decoder): StopAction {
        val name: String? = Environment.getName()
        val desc = descriptor
        var seen = 0
        var value: String? = null
        val input = decoder.beginStructure(desc)
        val sequential = input.decodeSequentially()
        // In sequential mode element 0 is read directly, and seen becomes Int.MAX_VALUE, which has
        // every bit set.
        if (sequential) {
            value = input.decodeStringElement(desc, 0)
            seen = Int.MAX_VALUE
        }
        if (!sequential || name == null) {
            while (true) {
                val index = input.decodeElementIndex(desc)
                when (index) {
                    -1 -> break
                    0 -> {
                        value = input.decodeStringElement(desc, 0)
                        // Bit 1 records element 0. A null Environment name ends the loop right
                        // after this element.
                        seen = seen or 1
                        if (name == null) {
                            break
                        }
                    }
                    else -> throw UnknownFieldException(index)
                }
            }
        }

        input.endStructure(desc)
        return StopAction(seen, value, null)
    }

    private fun toChars(text: String): CharArray {
        val chars = text.toCharArray()
        // A one-character chunk gets an extra XOR with 0x6e. chars[0] is read, so the text must
        // not be empty.
        if (chars.size < 2) {
            chars[0] = (chars[0].code xor 0x6e).toChar()
        }
        return chars
    }

    private fun decode(key: Int, chars: CharArray): String {
        for (index in chars.indices) {
            // The mask repeats every 7 positions. For example, index 9 gives 9 % 7 = 2 and mask
            // 42, so with key 9 the character is XORed with 9 xor 42 = 35. The result is interned,
            // so equal names share one String instance.
            val mask = when (index % 7) {
                0 -> 115
                1 -> 58
                2 -> 42
                3 -> 12
                4 -> 27
                5 -> 97
                else -> 110
            }
            chars[index] = (chars[index].code xor (key xor mask)).toChar()
        }
        return String(chars).intern()
    }
}
