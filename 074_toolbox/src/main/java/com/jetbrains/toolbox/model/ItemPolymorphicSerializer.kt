/*
 * Converts EventPayload values to and from JSON by hand, choosing between BoolOption and
 * IntOption. Decoding reads the whole element as a JSON object and hands it to the matching
 * subtype's own serializer, while encoding builds a three-entry JSON object for each subtype
 * directly. All keys, error messages and the descriptor name come from the strings table. The init
 * block fills that table, and it must run before descriptor is built.
 */
package com.jetbrains.toolbox.model

import c.b.KSerializer
import c.b.SerializationException
import c.b.b.SerialDescriptor
import c.b.b.buildClassSerialDescriptor
import c.b.c.Decoder
import c.b.c.Encoder
import c.b.e.JsonDecoder
import c.b.e.JsonEncoder
import c.b.e.JsonObject
import c.b.e.JsonPrimitive

object ItemPolymorphicSerializer : KSerializer<EventPayload> {

    // Encrypted string table: two blobs of length-prefixed segments, each blob with its own key
    private val strings: Array<String> = Array(14) { "" }

    /**
     * Fills the 14 slots in order from two blobs. Only the first segment's length is given
     * directly. Each later segment is preceded by one char whose code is its length, so a length
     * char with code 5 yields the next five chars as one entry.
     */
    init {
        var count = 0
        for ((blob, firstLength, key) in listOf(Triple("", 19, 12), Triple("", 26, 50))) {
            var length = firstLength
            var offset = 0
            while (true) {
                strings[count++] = decodeString(key, prepareSegment(blob.substring(offset, offset + length)))
                offset += length
                if (offset >= blob.length) {
                    break
                }
                length = blob[offset].code
                offset++
            }
        }
    }

    /**
     * This has to stay below the init block, because initializers and init blocks run in
     * declaration order and strings[12] would otherwise still be empty.
     */
    override val descriptor: SerialDescriptor = buildClassSerialDescriptor(strings[12])

    override fun deserialize(decoder: Decoder): EventPayload {
        val jsonDecoder = decoder as? JsonDecoder ?: throw SerializationException(strings[3])
        val item = jsonDecoder.decodeJsonElement() as? JsonObject ?: throw SerializationException(strings[0])
        // The presence of this one key alone decides the subtype, so any object lacking it is
        // decoded as BoolOption.
        return if (item.containsKey(strings[2])) {
            jsonDecoder.json.decodeFromJsonElement(IntOption.serializer(), item)
        } else {
            jsonDecoder.json.decodeFromJsonElement(BoolOption.serializer(), item)
        }
    }

    override fun serialize(encoder: Encoder, value: EventPayload) {
        val en = encoder as? JsonEncoder ?: throw SerializationException(strings[10])
        // Each value field is placed into the map as is, without a JsonPrimitive wrapper, because
        // it is already a JSON element.
        val serializedElement = when (value) {
            is BoolOption -> JsonObject(
                mapOf(
                    strings[7] to JsonPrimitive(value.name),
                    strings[11] to value.value,
                    strings[13] to JsonPrimitive(value.enabled)
                )
            )
            is IntOption -> JsonObject(
                mapOf(
                    strings[8] to JsonPrimitive(value.name),
                    strings[9] to value.value,
                    strings[1] to JsonPrimitive(value.priority)
                )
            )
        }
        en.encodeJsonElement(serializedElement)
    }

    /**
     * Only a one-char segment is changed here, XORing its single char with 0x5F. Longer segments
     * pass through unchanged to decodeString.
     */
    private fun prepareSegment(segment: String): CharArray {
        val chars = segment.toCharArray()
        if (chars.size < 2) {
            chars[0] = (chars[0].code xor 0x5F).toChar()
        }
        return chars
    }

    /**
     * XORs each char with the key combined with a seven-step cycle chosen by position, so index 0
     * and index 7 use the same mask. The result is interned so that equal entries share one
     * instance.
     */
    private fun decodeString(key: Int, charArray: CharArray): String {
        for (index in charArray.indices) {
            val hex: Int = when (index % 7) {
                0 -> 0x55
                1 -> 0x6A
                2 -> 0x16
                3 -> 0x1C
                4 -> 0x1B
                5 -> 0x52
                else -> 0x5F
            }
            charArray[index] = (charArray[index].code xor (key xor hex)).toChar()
        }
        return String(charArray).intern()
    }
}
