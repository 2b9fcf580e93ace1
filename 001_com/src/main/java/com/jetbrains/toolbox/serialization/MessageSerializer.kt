/*
 * Converts JsonMessage values to and from JSON and works only with the JSON decoder and encoder.
 * Decoding reads one whole element, requires an object, and chooses the IntSetting or BoolSetting
 * serializer by whether one key is present. Encoding builds a three-entry object from the
 * subtype's fields. Every key and error text comes from the strings array, which is filled once
 * when the object initializes and before descriptor reads it.
 */
package com.jetbrains.toolbox.serialization

import c.b.Gj
import c.b.b.GB
import c.b.b.GJ
import c.b.bm
import c.b.c.Hd
import c.b.c.Hf
import c.b.e.JsonDecoder
import c.b.e.JsonElement
import c.b.e.JsonElementKt
import c.b.e.JsonEncoder
import c.b.e.JsonObject

import kotlin.Yx
import kotlin.b.p8
import kotlin.oN
import kotlin.oZ

public object MessageSerializer : Gj<JsonMessage> {
    /**
     * Filled by unpackStrings; descriptor and every key lookup below index into it, so reordering
     * its entries changes which key each index names.
     */
    private val strings: Array<String> = unpackStrings()

    public override val descriptor: GB = GJ.a(strings[10], emptyArray<GB>(), null, 4, null)

    public override fun deserialize(decoder: Hd): JsonMessage {
        val jsonDecoder: JsonDecoder = (decoder as? JsonDecoder) ?: throw bm(
            strings[11]
        )

        val local: JsonElement = jsonDecoder.decodeJsonElement()

        val jsonObject: JsonObject = (local as? JsonObject) ?: throw bm(
            strings[6]
        )
        // Only the presence of the strings[7] key is tested, not its value; any other object,
        // including an empty one, goes to the BoolSetting serializer.
        return if (jsonObject.containsKey(strings[7])) {
            jsonDecoder.json.decodeFromJsonElement(IntSetting.Companion2.serializer(), jsonObject)
        } else {
            jsonDecoder.json.decodeFromJsonElement(BoolSetting.Companion3.serializer(), jsonObject)
        }
    }

    public override fun serialize(encoder: Hf, value: JsonMessage) {
        val jsonEncoder: JsonEncoder = (encoder as? JsonEncoder) ?: throw bm(
            strings[1]
        )

        // Each subtype writes its type and payload under its own keys plus one extra field; a
        // subtype not listed here ends in the thrown exception.
        val local: JsonObject = when (value) {
            is BoolSetting -> {
                val pairs: Array<oN<String, JsonElement>> = arrayOf<oN<String, JsonElement>>(
                    oZ.a(
                        strings[8],
                        JsonElementKt.JsonPrimitive(value.type)
                    ),
                    oZ.a(strings[5], value.payload),
                    oZ.a(strings[3], JsonElementKt.JsonPrimitive(value.enabled))
                )
                // payload is already a JsonElement, so only type and enabled are wrapped as
                // primitives.
                JsonObject(p8.a(*pairs))
            }
            is IntSetting  -> {
                val listOfEntries: Array<oN<String, JsonElement>> = arrayOf<oN<String, JsonElement>>(
                    oZ.a(
                        strings[13],
                        JsonElementKt.JsonPrimitive(value.type)
                    ),
                    oZ.a(strings[2], value.payload),
                    oZ.a(strings[4], JsonElementKt.JsonPrimitive(value.priority))
                )
                JsonObject(p8.a(*listOfEntries))
            }
            else           -> throw Yx()
        }
        jsonEncoder.encodeJsonElement(local)
    }

    // Unpacks two blocks of length-prefixed entries, each block with its own key.
    private fun unpackStrings(): Array<String> {
        val result = arrayOfNulls<String>(14)
        var count = 0
        // count runs on across both blocks, so the second block's entries follow the first's. Each
        // block's first length comes from the triple, and each later length comes from the
        // character just before that entry.
        for ((packed, key, firstLength) in listOf(Triple("", 91, 7), Triple("", 69, 7))) {
            var length = firstLength
            var pos = 0
            while (true) {
                result[count++] = decodeString(key, decodeChars(packed.substring(pos, pos + length)))
                pos += length
                if (pos >= packed.length) {
                    break
                }
                length = packed[pos].code
                pos++
            }
        }
        @Suppress("UNCHECKED_CAST")
        return result as Array<String>
    }

    private fun decodeString(key: Int, chars: CharArray): String {
        for (i in chars.indices) {
            // Each character is xored with key xor a constant picked by index mod 7; with key 91
            // and index 8, 8 % 7 = 1 and the mask is 91 xor 20 = 79.
            chars[i] = (chars[i].code xor (key xor when (i % 7) {
                0 -> 112
                1 -> 20
                2 -> 38
                3 -> 53
                4 -> 75
                5 -> 108
                else -> 37
            })).toChar()
        }

        return String(chars).intern()
    }

    /**
     * A one-character entry is xored with 0x25 here and then again in decodeString.
     */
    private fun decodeChars(s: String) = s.toCharArray().also {
        // a single character gets one more xor
        if (it.size < 2) it[0] = (it[0].code xor 0x25).toChar()
    }
}
