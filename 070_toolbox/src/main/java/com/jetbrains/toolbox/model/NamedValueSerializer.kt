/*
 * Serializes and deserializes NamedValue as a two-element structure whose serial names come from
 * an internal string table. The descriptor takes its structure name from table entry 5 and its
 * element names from entries 2 and 4. Both elements are marked optional. serialize wraps
 * NamedValue.write between beginStructure and endStructure. deserialize accepts elements either in
 * fixed order or by index, then fills in the constructor defaults for anything absent.
 */
package com.jetbrains.toolbox.model

import kotlinx.serialization.KSerializer
import kotlinx.serialization.UnknownFieldException
import kotlinx.serialization.builtins.nullable
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.internal.GeneratedSerializer
import kotlinx.serialization.internal.PluginGeneratedSerialDescriptor
import kotlinx.serialization.internal.StringSerializer

@Deprecated(
    message = "This synthesized declaration should not be used directly",
    replaceWith = ReplaceWith(expression = ""),
    level = DeprecationLevel.HIDDEN,
)
object NamedValueSerializer : GeneratedSerializer<NamedValue> {
    /**
     * This property is declared before descriptor, so the table is built before the descriptor
     * initializer reads from it.
     */
    private val strings: Array<String> = buildStrings()

    override val descriptor: SerialDescriptor =
        PluginGeneratedSerialDescriptor(strings[5], this, 2).apply {
            // The second argument marks the element as optional, which matches the constructor
            // defaults so that input missing this key still decodes.
            addElement(strings[2], true)
            addElement(strings[4], true)
        }

    /**
     * The order here must match element indices 0 and 1 (a plain string, then a nullable string).
     */
    override fun childSerializers(): Array<KSerializer<*>> =
        arrayOf<KSerializer<*>>(StringSerializer, StringSerializer.nullable)

    override fun serialize(encoder: Encoder, value: NamedValue) {
        val desc = descriptor
        val output = encoder.beginStructure(desc)
        NamedValue.write(value, output, descriptor)
        output.endStructure(desc)
    }

    override fun deserialize(decoder: Decoder): NamedValue {
        var value: String? = null
        var name: String? = null
        val desc = this.descriptor
        val d = decoder.beginStructure(desc)
        // When the decoder reports sequential mode, each element is read exactly once in index
        // order, without looking up indices.
        if (d.decodeSequentially()) {
            name = d.decodeStringElement(desc, 0)
            value = d.decodeNullableSerializableElement(desc, 1, StringSerializer)
        } else {
            while (true) {
                val index = d.decodeElementIndex(desc)
                // A result of -1 signals that the decoder has no more elements for this structure.
                if (index == -1) {
                    break
                }
                if (index != 0) {
                    if (index != 1) {
                        // Any index other than 0 or 1 aborts decoding with an exception.
                        throw UnknownFieldException(index)
                    }
                    // The value decoded so far is passed along as the previous value for the
                    // decoder to use.
                    value = d.decodeNullableSerializableElement(desc, 1, StringSerializer, value)
                } else {
                    name = d.decodeStringElement(desc, 0)
                }
            }
        }
        d.endStructure(desc)
        // Absent elements fall back to the defaults. For example, input that carries only the
        // value "x" yields NamedValue("", "x").
        return NamedValue(name ?: "", value)
    }

    // The serial names are stored as two runs of length-prefixed entries, each run with its own key.
    private fun buildStrings(): Array<String> {
        // The table has six slots. This object reads only entries 2, 4 and 5.
        val table = arrayOfNulls<String>(6)
        var count = 0
        var encoded = ""
        var length = "".length
        var entryLength = 5
        var position = -1
        var key = 8
        var lastRun = false
        // Each pass decodes the entry that follows position. It then reads the character after
        // that entry as the length of the next entry. When the first run is used up, the state is
        // reset for the second run with key 33 and a first length of 8. After the second run the
        // table is returned.
        while (true) {
            position += 1
            table[count++] = decodeChars(encoded.substring(position, position + entryLength)).decodeString(key)
            position += entryLength
            if (position < length) {
                entryLength = encoded[position].code
            } else if (!lastRun) {
                encoded = ""
                length = "".length
                entryLength = 8
                key = 33
                position = -1
                lastRun = true
            } else {
                @Suppress("UNCHECKED_CAST")
                return table as Array<String>
            }
        }
    }

    private fun decodeChars(s: String): CharArray {
        val charArray = s.toCharArray()
        if (charArray.size < 2) {
            // Entries that are one character long receive an extra xor with 57 before the shared
            // per-position mask is applied. Longer entries pass through unchanged.
            charArray[0] = (charArray[0].code xor 57).toChar()
        }
        return charArray
    }

    private fun CharArray.decodeString(key: Int): String {
        val charArray = this
        val length = charArray.size
        var index = 0
        while (index < length) {
            // The mask repeats every 7 positions and is combined with the run key. For example, at
            // index 8, 8 % 7 = 1 selects 25, and with key 8 the mask is 25 xor 8 = 17.
            val mask = ((index % 7).let {
                when (it) {
                    0 -> 112
                    1 -> 25
                    2 -> 10
                    3 -> 103
                    4 -> 36
                    5 -> 121
                    else -> 57
                }
            } xor key)
            charArray[index] = (charArray[index].code xor mask).toChar()
            index++
        }
        // Interning makes equal names share one String instance.
        return charArray.concatToString().intern()
    }
}
