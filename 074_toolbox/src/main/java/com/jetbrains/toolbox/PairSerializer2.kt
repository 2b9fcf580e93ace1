/*
 * Serializes JsonPayload as a structure with two required JsonObject elements. Writing is
 * delegated to JsonPayload.writeSelf inside one composite structure. Reading takes the elements
 * either sequentially or by index, records which ones were seen in a bit mask, and passes that
 * mask as the first constructor argument. The value of SealedMessage.getFlag() changes how the
 * index loop proceeds. Descriptor and element names come from a string table decoded once in the
 * init block.
 */
package com.jetbrains.toolbox

import kotlinx.serialization.KSerializer
import kotlinx.serialization.UnknownFieldException
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.internal.GeneratedSerializer
import kotlinx.serialization.internal.PluginGeneratedSerialDescriptor
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonObjectSerializer

@Deprecated(message = "This synthesized declaration should not be used directly", level = DeprecationLevel.HIDDEN)
@Suppress("UNCHECKED_CAST")
object JsonPayloadSerializer : GeneratedSerializer<JsonPayload> {
    private val strings: Array<String>

    init {
        // Strings are kept encoded in two runs of length-prefixed chunks and decoded once here
        val decoded = arrayOfNulls<String>(6)
        var count = 0
        var encoded = ""
        var encodedLength = encoded.length
        // The first run starts with a 7-character chunk and key 89. The character following each
        // chunk gives the next chunk's length, and the pos++ skips it.
        var chunkLength = 7
        var pos = -1
        var key = 89
        var lastRun = false
        while (true) {
            pos++
            decoded[count++] = decode(key, unmask(encoded.substring(pos, pos + chunkLength)))
            pos += chunkLength
            if (pos < encodedLength) {
                chunkLength = encoded[pos].code
                continue
            }
            if (lastRun) {
                break
            }
            // After the first run, the loop switches once to the second run with first chunk
            // length 4 and key 73, then stops when that run is exhausted.
            lastRun = true
            encoded = ""
            encodedLength = encoded.length
            chunkLength = 4
            pos = -1
            key = 73
        }
        strings = decoded as Array<String>
    }

    /**
     * Element order fixes the indices: 0 is the license object and 1 the updates object, matching
     * childSerializers and the deserialize branches. Both elements are marked non-optional.
     */
    override val descriptor: SerialDescriptor = PluginGeneratedSerialDescriptor(strings[5], this, 2).apply {
        addElement(strings[4], false)
        addElement(strings[2], false)
    }

    override fun serialize(encoder: Encoder, value: JsonPayload) {
        val desc = descriptor
        val output = encoder.beginStructure(desc)
        // JsonPayload.writeSelf receives the open composite encoder and the descriptor and writes
        // the fields itself.
        JsonPayload.writeSelf(value, output, desc)
        output.endStructure(desc)
    }

    override fun deserialize(decoder: Decoder): JsonPayload {
        val desc = descriptor
        var id = 0
        val flag = SealedMessage.getFlag()
        var license: JsonObject? = null
        var updates: JsonObject? = null
        val input = decoder.beginStructure(desc)
        var readByIndex = true

        // In sequential mode both elements are read in declared order and id becomes
        // Int.MAX_VALUE, with every bit set. With a zero flag the index loop is skipped; with a
        // nonzero flag it still runs afterwards.
        if (input.decodeSequentially()) {
            license = input.decodeSerializableElement(desc, 0, JsonObjectSerializer)
            updates = input.decodeSerializableElement(desc, 1, JsonObjectSerializer)
            id = Int.MAX_VALUE
            if (flag == 0) {
                readByIndex = false
            }
        }
        if (readByIndex) {
            // Each indexed decode passes the previous value, so a repeated element is decoded with
            // the earlier value as its old value.
            loop@ while (true) {
                val d = input.decodeElementIndex(desc)
                when (d) {
                    -1 -> break@loop
                    // Bit 1 marks license as seen. With a zero flag the loop moves on to the next
                    // index; with a nonzero flag control falls through and updates is decoded at
                    // once.
                    0 -> {
                        license = input.decodeSerializableElement(desc, 0, JsonObjectSerializer, license)
                        id = id or 1
                        if (flag == 0) {
                            continue@loop
                        }
                    }
                    1 -> {
                    }
                    else -> throw UnknownFieldException(d)
                }
                // Reached for index 1, or for index 0 under a nonzero flag. It sets bit 2, and a
                // nonzero flag ends the loop after it. With flag 0 and input order updates then
                // license, id goes 0, 2, 3, and index -1 then breaks.
                updates = input.decodeSerializableElement(desc, 1, JsonObjectSerializer, updates)
                id = id or 2
                if (flag != 0) {
                    break@loop
                }
            }
        }
        input.endStructure(desc)
        // An element never seen stays null, and its bit stays clear in id.
        return JsonPayload(id, license, updates, null)
    }

    override fun childSerializers(): Array<KSerializer<*>> {
        return arrayOf(JsonObjectSerializer, JsonObjectSerializer)
    }

    private fun unmask(s: String): CharArray {
        val chars = s.toCharArray()
        // Single-character chunks get an extra XOR with 0x46.
        if (chars.size < 2) {
            chars[0] = (chars[0].code xor 0x46).toChar()
        }
        return chars
    }

    private fun decode(key: Int, chars: CharArray): String {
        for (i in chars.indices) {
            // With key 89 at index 3 the mask is 87, so the character is XORed with 14.
            val mask = when (i % 7) {
                0 -> 13
                1 -> 77
                2 -> 4
                3 -> 87
                4 -> 22
                5 -> 6
                else -> 70
            }
            chars[i] = (chars[i].code xor (key xor mask)).toChar()
        }
        return String(chars).intern()
    }
}
