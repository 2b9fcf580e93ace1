/*
 * Converts CommonEvent values to and from JSON, picking the concrete subtype by which keys an
 * object holds. Decoding reads one JSON object, checks it for one key and hands it to the
 * CountEvent or StateEvent serializer. Encoding builds a three-entry JsonObject from the subtype's
 * fields. Only the Json format works: other decoders or encoders raise SerializationException. All
 * key and message strings come from a pool indexed by position, filled once when the object is
 * first loaded.
 */
package com.jetbrains.toolbox.datamodel

import kotlinx.serialization.KSerializer
import kotlinx.serialization.SerializationException
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.descriptors.buildClassSerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.json.JsonDecoder
import kotlinx.serialization.json.JsonEncoder
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

object CommonEventSerializer: KSerializer<CommonEvent> {
    // Strings are kept encoded and decoded once when the object is loaded.
    private val strings: Array<String> = run {
        // Both blocks fill one 14-slot pool in a row: the second starts at the index the first
        // returned.
        val pool = arrayOfNulls<String>(14)
        val next = unpack("", 5, 97, pool, 0)
        unpack("", 36, 112, pool, next)
        // The cast holds only if every slot was filled.
        @Suppress("UNCHECKED_CAST")
        pool as Array<String>
    }

    /**
     * Deserialize CommonEvent which can have several different types
     * Use search of unique field inside a map to determine which type of event is it
     */
    override fun deserialize(decoder: Decoder): CommonEvent {
        val jsonDecoder = decoder as? JsonDecoder ?: throw SerializationException(strings[6])
        val element = jsonDecoder.decodeJsonElement()
        val jsonObject = element as? JsonObject ?: throw SerializationException(strings[9])

        // Any object without this key, including an empty one, is read as a StateEvent.
        return if (jsonObject.containsKey(strings[11])) {
            jsonDecoder.json.decodeFromJsonElement(CommonEvent.CountEvent.serializer(), jsonObject)
        } else {
            jsonDecoder.json.decodeFromJsonElement(CommonEvent.StateEvent.serializer(), jsonObject)
        }
    }

    /**
     * The descriptor declares no elements, because the JSON shape comes from the content written
     * below.
     */
    override val descriptor: SerialDescriptor = buildClassSerialDescriptor(strings[13])

    override fun serialize(encoder: Encoder, value: CommonEvent) {
        val jsonEncoder = encoder as? JsonEncoder ?: throw SerializationException(strings[12])

        // Each branch writes id and the state or count as primitives, and places data as given.
        val content = when (value) {
            is CommonEvent.StateEvent -> JsonObject(mapOf(
                Pair(strings[2], JsonPrimitive(value.id)),
                strings[4] to value.data,
                strings[8] to JsonPrimitive(value.state)
            ))
            is CommonEvent.CountEvent -> JsonObject(mapOf(
                Pair(strings[5], JsonPrimitive(value.id)),
                strings[1] to value.data,
                strings[0] to JsonPrimitive(value.count)
            ))
        }

        jsonEncoder.encodeJsonElement(content)
    }

    // Splits an encoded block into entries: the first has the given length, each later one is prefixed by its length.
    private fun unpack(data: String, firstLength: Int, key: Int, pool: Array<String?>, start: Int): Int {
        // Returns the slot after the last one filled, so a later call can continue from there.
        var index = start
        var length = firstLength
        var offset = 0
        while (true) {
            pool[index++] = decode(key, toChars(data.substring(offset, offset + length)))
            offset += length
            if (offset >= data.length) {
                return index
            }
            // A length is the code of the single char after each entry; code 3 at offset 5 means
            // the next entry spans offsets 6 to 8.
            length = data[offset].code
            offset++
        }
    }

    private fun toChars(text: String): CharArray {
        val chars = text.toCharArray()
        // A one-char entry gets an extra xor with 0x32 before decoding.
        if (chars.size < 2) {
            chars[0] = (chars[0].code xor 0x32).toChar()
        }
        return chars
    }

    private fun decode(key: Int, chars: CharArray): String {
        for (position in chars.indices) {
            // The mask cycles every seven positions and is combined with the key; with key 97 at
            // position 1, 97 xor 67 gives 34.
            val mask = when (position % 7) {
                0 -> 72
                1 -> 67
                2 -> 33
                3 -> 94
                4 -> 13
                5 -> 126
                else -> 50
            }
            chars[position] = (chars[position].code xor (key xor mask)).toChar()
        }
        // intern returns the shared canonical instance for equal strings.
        return String(chars).intern()
    }
}
