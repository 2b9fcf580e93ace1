/*
 * Serializes and deserializes SaveStorageRequest as a structure of three optional, nullable
 * elements: a JSON object, a string and an arbitrary JSON element, in that index order. The serial
 * name and element names come from a string table that init builds once, and the descriptor is
 * built from it straight after, so descriptor is set before any call to serialize or deserialize.
 * Writing is handed to SaveStorageRequest.write. Reading records which elements were seen in a bit
 * mask, which goes with the values to the SaveStorageRequest constructor.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")
@file:OptIn(InternalSerializationApi::class)

package com.jetbrains.toolbox

import kotlinx.serialization.InternalSerializationApi
import kotlinx.serialization.KSerializer
import kotlinx.serialization.UnknownFieldException
import kotlinx.serialization.builtins.nullable
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.internal.GeneratedSerializer
import kotlinx.serialization.internal.PluginGeneratedSerialDescriptor
import kotlinx.serialization.internal.StringSerializer
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonElementSerializer
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonObjectSerializer

object EnvelopeSerializer : GeneratedSerializer<SaveStorageRequest> {

    /**
     * Filled once by init; indices 6, 0, 4 and 2 give the serial name and the names of elements 0,
     * 1 and 2.
     */
    private val names: Array<String>
    override val descriptor: SerialDescriptor

    // XORs every char with the key mixed with a constant chosen by the char's position
    private fun decodeString(key: Int, cs: CharArray): String {
        for ((index, ch) in cs.withIndex()) {
            // The constant repeats every seven chars, so index 8 gets the same mix as index 1, key
            // xor 0x79.
            val j = (index % 7)
            val mixedKey = when (j) {
                0 -> key xor 0x43
                1 -> key xor 0x79
                2 -> key xor 0x1a
                3 -> key xor 0x42
                4 -> key xor 0x36
                5 -> key xor 0x38
                else -> key xor 0x6d
            }
            cs[index] = (ch.code xor mixedKey).toChar()
        }
        // The chars are changed in place, and interning makes equal names share one String
        // instance.
        return String(cs).intern()
    }

    private fun prepareChars(s: String): CharArray {
        val cs = s.toCharArray()
        // A one-char input is XORed with 0x6d here and then again at index 0 in decodeString; the
        // input must hold at least one char, since cs[0] is touched.
        if (cs.size < 2) {
            cs[0] = (cs[0].code xor 0x6d).toChar()
        }
        return cs
    }

    init {
        // The name table is stored in two encoded blocks; each chunk is prefixed by the length of the next one
        val decoded = Array(7) { "" }
        var count = 0
        var encoded = ""
        var length = encoded.length
        var chunkLength = 4
        // Starts at -1 because the loop increments idx before each read, and that same step skips
        // the length char in front of every later chunk.
        var idx = -1
        var key = 3
        var lastBlock = false
        while (true) {
            idx++
            decoded[count++] = decodeString(key, prepareChars(encoded.substring(idx, idx + chunkLength)))
            idx += chunkLength
            if (idx < length) {
                // For example, a 4-char chunk at 0..3 leaves idx at 4; if that char's code is 5,
                // the next pass reads 5..9.
                chunkLength = encoded[idx].code
            } else if (lastBlock) {
                break
            } else {
                encoded = ""
                length = encoded.length
                chunkLength = 5
                idx = -1
                key = 113
                lastBlock = true
            }
        }
        names = decoded
        // The 3 is the element count and must match the three addElement calls and the three
        // childSerializers entries.
        val desc = PluginGeneratedSerialDescriptor(names[6], this, 3)
        // Passing true marks each element optional, so the input may leave it out.
        desc.addElement(names[0], true)
        desc.addElement(names[4], true)
        desc.addElement(names[2], true)
        descriptor = desc
    }

    override fun childSerializers(): Array<KSerializer<*>> {
        // The order must match descriptor indices 0, 1 and 2, and each serializer is nullable to
        // match the nullable fields.
        return arrayOf<KSerializer<*>>(
            JsonObjectSerializer.nullable,
            StringSerializer.nullable,
            JsonElementSerializer.nullable
        )
    }

    override fun serialize(encoder: Encoder, value: SaveStorageRequest) {
        encoder.beginStructure(descriptor).let {
            SaveStorageRequest.write(value, it, descriptor)
            it.endStructure(descriptor)
        }
    }

    override fun deserialize(decoder: Decoder): SaveStorageRequest {
        val desc = descriptor
        var bitMask0 = 0
        var storage: JsonObject? = null
        val cache = Guard.getStringCache()
        var key: String? = null
        var value: JsonElement? = null
        val input = decoder.beginStructure(desc)
        var readByIndex = true
        if (input.decodeSequentially()) {
            storage = input.decodeNullableSerializableElement(desc, 0, JsonObjectSerializer)
            key = input.decodeNullableSerializableElement(desc, 1, StringSerializer)
            value = input.decodeNullableSerializableElement(desc, 2, JsonElementSerializer)
            // Sequential mode has read all three elements in order, so every bit is set at once.
            bitMask0 = Integer.MAX_VALUE
            // With a null cache the sequential read is complete and the index loop is skipped;
            // otherwise the loop runs as well.
            if (cache === null) readByIndex = false
        }
        if (readByIndex) {
            loop@ while (true) {
                val index = input.decodeElementIndex(desc)
                // -1 is the decoder's signal that the structure has ended.
                if (index == -1) break@loop
                if (index !in 0..2) throw UnknownFieldException(index)
                // without a cache each element is read on its own; with one, reading runs on through the later elements
                if (index == 0) {
                    // The earlier value is passed as previousValue, so a repeated index hands the
                    // decoder the first result.
                    storage = input.decodeNullableSerializableElement(desc, 0, JsonObjectSerializer, storage)
                    // Bit n records element n; with a null cache, input holding only elements 0
                    // and 2 ends with a mask of 1 or 4 = 5.
                    bitMask0 = bitMask0 or 1
                    if (cache === null) continue@loop
                }
                if (index <= 1) {
                    key = input.decodeNullableSerializableElement(desc, 1, StringSerializer, key)
                    bitMask0 = bitMask0 or 2
                    if (cache === null) continue@loop
                }
                value = input.decodeNullableSerializableElement(desc, 2, JsonElementSerializer, value)
                bitMask0 = bitMask0 or 4
                if (cache !== null) break@loop
            }
        }
        input.endStructure(desc)
        // The mask tells the constructor which elements were present; the trailing null fills its
        // last parameter.
        return SaveStorageRequest(bitMask0, storage, key, value, null)
    }
}
