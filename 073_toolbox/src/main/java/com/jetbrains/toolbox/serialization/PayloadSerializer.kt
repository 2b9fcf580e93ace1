/*
 * Chooses between two JsonSettings subtypes while reading and writing JSON. deserialize loads the
 * whole element as a JsonObject and decodes it with IntSetting's serializer when one key is
 * present, otherwise with BooleanSetting's. serialize builds the matching three-entry object and
 * writes it as one element, and keys and messages come from a string table filled once by
 * decodeStrings, prepare and unmask.
 */
package com.jetbrains.toolbox.serialization

import c.b.Ft
import c.b.b.FL
import c.b.b.FT
import c.b.bl
import c.b.c.Gn
import c.b.c.Gp
import c.b.e.JsonDecoder
import c.b.e.JsonEncoder
import c.b.e.JsonObject
import c.b.e.JsonPrimitive
import kotlin.XG
import kotlin.b.pH
import kotlin.oz

object PayloadSerializer : Ft<JsonSettings> {
    private val strings: Array<String> = decodeStrings()

    override val descriptor: FL = FT.a(strings[2])

    override fun deserialize(decoder: Gn): JsonSettings = when (decoder) {
        is JsonDecoder -> {
            // Any element that is not an object is rejected here, before the key is checked.
            val payload = decoder.decodeJsonElement() as? JsonObject ?: throw bl(strings[11])
            when {
                // That single key decides the subtype; an object without it, even an empty one,
                // goes to BooleanSetting.
                strings[5] in payload -> decoder.json.decodeFromJsonElement(IntSetting.Companion.serializer(), payload)
                else -> decoder.json.decodeFromJsonElement(BooleanSetting.Companion.serializer(), payload)
            }
        }
        else -> throw bl(strings[8])
    }

    override fun serialize(encoder: Gp, value: JsonSettings) {
        // Any encoder other than a JSON one throws, because the payload is written as one prebuilt
        // element.
        val jsonEncoder = encoder as? JsonEncoder ?: throw bl(strings[0])
        // Each subtype gets its type, its nested json and then its flag or int value; any other
        // subtype throws.
        val payload = when (value) {
            is BooleanSetting -> JsonObject(pH.a(oz.a(strings[13], JsonPrimitive(value.type)), oz.a(strings[12], value.json), oz.a(strings[1], JsonPrimitive(value.enabled))))
            is IntSetting -> JsonObject(pH.a(oz.a(strings[3], JsonPrimitive(value.type)), oz.a(strings[9], value.json), oz.a(strings[6], JsonPrimitive(value.value))))
            else -> throw XG()
        }
        jsonEncoder.encodeJsonElement(payload)
    }

    // The string table is packed as length-prefixed chunks in two blocks, each masked with its own key
    @Suppress("UNCHECKED_CAST")
    private fun decodeStrings(): Array<String> {
        val table = arrayOfNulls<String>(14)
        var count = 0
        var packed = ""
        var chunkLength = '$'.code
        var key = 14
        var index = -1
        var secondBlock = false
        while (true) {
            index++
            table[count++] = unmask(key, prepare(packed.substring(index, index + chunkLength)))
            index += chunkLength
            // The character after each chunk gives the next chunk's length; at the end of the
            // first block the loop restarts once on the second, then stops.
            if (index < packed.length) {
                chunkLength = packed[index].code
            } else if (!secondBlock) {
                secondBlock = true
                packed = ""
                chunkLength = 4
                key = 49
                index = -1
            } else {
                break
            }
        }
        return table as Array<String>
    }

    private fun prepare(text: String): CharArray {
        val chars = text.toCharArray()
        if (chars.size < 2) {
            // Chunks of two or more characters skip this extra XOR.
            chars[0] = (chars[0].code xor 0x1b).toChar()
        }
        return chars
    }

    private fun unmask(key: Int, chars: CharArray): String {
        for (i in chars.indices) {
            // The mask repeats every seven positions, so position 8 reuses position 1's mask,
            // combined with the block key.
            val mask = when (i % 7) {
                0 -> 23
                1 -> 18
                2 -> 69
                3 -> 93
                4 -> 60
                5 -> 112
                else -> 27
            }
            chars[i] = (chars[i].code xor (key xor mask)).toChar()
        }
        return String(chars).intern()
    }
}
