/*
 * Converts EventEnvelope to and from a four-element structure: a list of strings followed by three
 * JsonObject values. The serial name and element names are read from the strings table, which is
 * built when the object is initialized and before the descriptor. serialize wraps
 * EventEnvelope.write in beginStructure and endStructure. deserialize collects each element into a
 * local, marks it in the seen1 bitmask, and builds the result through the EventEnvelope
 * constructor that takes seen1.
 */
@file:OptIn(InternalSerializationApi::class)
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package com.jetbrains.toolbox.model

import kotlinx.serialization.InternalSerializationApi
import kotlinx.serialization.KSerializer
import kotlinx.serialization.UnknownFieldException
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.CompositeDecoder
import kotlinx.serialization.encoding.CompositeEncoder
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.internal.ArrayListSerializer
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
object PayloadSerializer2 : GeneratedSerializer<EventEnvelope> {
    // String table: two blocks of length-prefixed chunks, each block decoded with its own key
    @Suppress("UNCHECKED_CAST")
    private val strings: Array<String> = run {
        // There are eight slots, filled in order through pos, so both blocks together must yield
        // no more than eight chunks.
        val decoded = arrayOfNulls<String>(8)
        var pos = 0
        var data = ""
        var length = data.length
        var chunkLength = 8
        var index = -1
        var key = 96
        var lastBlock = false
        // Each pass steps past the length character, decodes chunkLength characters, then takes
        // the next chunk length from the code of the following character. With chunkLength 8 and
        // index -1, the first chunk is positions 0 to 7 and position 8 gives the next length.
        // After the first block is used up, the loop switches to the second block with length 7
        // and key 104, and stops once that block ends.
        while (true) {
            index++
            decoded[pos++] = decode(key, prepareChars(data.substring(index, index + chunkLength)))
            index += chunkLength
            if (index < length) {
                chunkLength = data[index].code
                continue
            }
            if (lastBlock) break
            data = ""
            length = data.length
            chunkLength = 7
            index = -1
            key = 104
            lastBlock = true
        }
        decoded as Array<String>
    }
    /**
     * Table entries are used out of order here: elements 0 to 3 take entries 0, 2, 4 and 3. The
     * position of each addElement call, not the entry number, fixes the index that deserialize
     * matches on. All four elements are optional.
     */
    override val descriptor: SerialDescriptor = PluginGeneratedSerialDescriptor(strings[1], this, 4).apply {
        addElement(strings[0], true)
        addElement(strings[2], true)
        addElement(strings[4], true)
        addElement(strings[3], true)
    }

    override fun serialize(encoder: Encoder, value: EventEnvelope) {
        val serialDesc = descriptor;
        val output: CompositeEncoder = encoder.beginStructure(serialDesc)
        // EventEnvelope.write receives this descriptor, so its indices agree with the ones read in
        // deserialize.
        EventEnvelope.write(value, output, serialDesc);
        output.endStructure(serialDesc)
    }

    override fun deserialize(decoder: Decoder): EventEnvelope {
        // The run block's last expression, the constructed envelope, is the return value.
        return run {
            var seen1: Int = 0
            var supersetions: List<String>? = null
            var target: JsonObject? = null
            var options: JsonObject? = null
            var meta: JsonObject? = null
            var input: CompositeDecoder = decoder.beginStructure(descriptor)
            // The sequential path reads all four elements in descriptor order and marks them all
            // seen by setting every bit.
            if (input.decodeSequentially()) {
                supersetions = input.decodeSerializableElement(descriptor, 0, ArrayListSerializer(StringSerializer), null) as List<String>?
                target = input.decodeSerializableElement(descriptor, 1, JsonObjectSerializer, null) as JsonObject?
                options = input.decodeSerializableElement(descriptor, 2, JsonObjectSerializer, null) as JsonObject?
                meta = input.decodeSerializableElement(descriptor, 3, JsonObjectSerializer, null) as JsonObject?
                seen1 = 0x7fffffff
            } else {
                // Elements may come in any order until -1. Each sets its own bit: 1, 2, 4 and 8
                // for elements 0 to 3. For example, input holding only target and meta gives seen1
                // = 2 or 8 = 10. An unexpected index throws UnknownFieldException, and passing the
                // previous value lets a repeated element be merged.
                while (true) {
                    val decodeElementIndex = input.decodeElementIndex(descriptor)
                    if (decodeElementIndex == -1) break
                    when (decodeElementIndex) {
                        0 -> {
                            supersetions = input.decodeSerializableElement(descriptor, 0, ArrayListSerializer(StringSerializer), supersetions) as List<String>?
                            seen1 = seen1 or 1
                        }
                        1 -> {
                            target = input.decodeSerializableElement(descriptor, 1, JsonObjectSerializer, target) as JsonObject?
                            seen1 = seen1 or 2
                        }
                        2 -> {
                            options = input.decodeSerializableElement(descriptor, 2, JsonObjectSerializer, options) as JsonObject?
                            seen1 = seen1 or 4
                        }
                        3 -> {
                            meta = input.decodeSerializableElement(descriptor, 3, JsonObjectSerializer, meta) as JsonObject?
                            seen1 = seen1 or 8
                        }
                        else -> throw UnknownFieldException(decodeElementIndex)
                    }
                }
            }
            // endStructure is called only after the loop has seen -1 or the sequential reads are
            // done.
            input.endStructure(descriptor)
            // The final null is the serialization constructor marker, and seen1 decides which
            // fields count as present.
            EventEnvelope(seen1, supersetions, target, options, meta, null)
        }
    }

    /**
     * These are listed in descriptor index order: the string list, then three JsonObject
     * serializers.
     */
    override fun childSerializers(): Array<KSerializer<*>> =
        arrayOf(ArrayListSerializer(StringSerializer), JsonObjectSerializer,
                JsonObjectSerializer, JsonObjectSerializer)

    override fun typeParametersSerializers(): Array<KSerializer<*>> =
        super.typeParametersSerializers()

    /**
     * A chunk of a single character is XORed with 0x66 first; longer chunks are left as they are.
     */
    private fun prepareChars(s: String): CharArray {
        val chars = s.toCharArray()
        if (chars.size < 2) {
            chars[0] = (chars[0].code xor 0x66).toChar()
        }
        return chars
    }

    /**
     * The per-character mask cycles through seven values by position mod 7 and is combined with
     * key. For example, with key 96, position 0 uses 96 xor 18 = 114.
     */
    private fun decode(key: Int, chars: CharArray): String {
        for (i in chars.indices) {
            val mask = when (i % 7) {
                0 -> 18
                1 -> 98
                2 -> 21
                3 -> 18
                4 -> 104
                5 -> 23
                else -> 102
            }
            chars[i] = (chars[i].code xor (key xor mask)).toChar()
        }
        // Interning makes equal decoded names share one pooled String instance.
        return String(chars).intern()
    }
}
