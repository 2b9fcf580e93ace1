/*
 * Serializes and deserializes SaveChannelSettings as a structure of three required elements: two
 * strings followed by a JSON object. init builds a name table once, taking the serial name from
 * index 3 and the element names from indices 4, 6 and 0, so descriptor exists before any call to
 * serialize or deserialize. Writing goes through SaveChannelSettings.writeSelf. Reading collects
 * the three values and a bit mask of which were seen, and passes both to the constructor.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")
@file:OptIn(InternalSerializationApi::class)

package com.jetbrains.toolbox

import kotlinx.serialization.InternalSerializationApi
import kotlinx.serialization.KSerializer
import kotlinx.serialization.UnknownFieldException
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.internal.GeneratedSerializer
import kotlinx.serialization.internal.PluginGeneratedSerialDescriptor
import kotlinx.serialization.internal.StringSerializer
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonObjectSerializer

object PayloadSerializer2 : GeneratedSerializer<SaveChannelSettings> {
    private val names: Array<String>
    override val descriptor: SerialDescriptor

    // XORs every char with the key mixed with a constant chosen by the char's position
    private fun decodeString(key: Int, cs: CharArray): String {
        for ((index, ch) in cs.withIndex()) {
            // Index 9 falls on position 2, so that char is XORed with key xor 0x44.
            val j = (index % 7)
            val mixedKey = when (j) {
                0 -> key xor 0x3b
                1 -> key xor 0x5f
                2 -> key xor 0x44
                3 -> key xor 0x7c
                4 -> key xor 0x50
                5 -> key xor 0x13
                else -> key xor 0xd
            }
            cs[index] = (ch.code xor mixedKey).toChar()
        }
        // The array is changed in place before the String is built, and interning shares equal
        // names.
        return String(cs).intern()
    }

    private fun prepareChars(s: String): CharArray {
        val cs = s.toCharArray()
        // A one-char input gets an extra XOR with 0xd, the same constant position 6 uses; the
        // input must not be empty, because cs[0] is touched.
        if (cs.size < 2) {
            cs[0] = (cs[0].code xor 0xd).toChar()
        }
        return cs
    }

    init {
        // The name table is stored in two encoded blocks; each chunk is prefixed by the length of the next one
        val decoded = Array(7) { "" }
        var count = 0
        var encoded = ""
        var length = encoded.length
        var chunkLength = 8
        // idx is incremented before each read, so -1 makes the first chunk start at 0, and later
        // increments skip each length char.
        var idx = -1
        var key = 80
        var lastBlock = false
        while (true) {
            idx++
            decoded[count++] = decodeString(key, prepareChars(encoded.substring(idx, idx + chunkLength)))
            idx += chunkLength
            if (idx < length) {
                // The char after a chunk gives the next chunk's length; a code of 8 at idx 8 makes
                // the next chunk 9..16.
                chunkLength = encoded[idx].code
            } else if (lastBlock) {
                break
            } else {
                encoded = ""
                length = encoded.length
                // The second block restarts at its own start with chunk length 5 and key 119, and
                // lastBlock makes the next exhaustion end the loop.
                chunkLength = 5
                idx = -1
                key = 119
                lastBlock = true
            }
        }
        names = decoded
        // The element count 3 must match the addElement calls below and the childSerializers
        // entries.
        val desc = PluginGeneratedSerialDescriptor(names[3], this, 3)
        // Passing false makes every element required.
        desc.addElement(names[4], false)
        desc.addElement(names[6], false)
        desc.addElement(names[0], false)
        descriptor = desc
    }

    override fun childSerializers(): Array<KSerializer<*>> {
        // The serializers are non-nullable and in element order; the order must match the
        // descriptor indices.
        return arrayOf<KSerializer<*>>(StringSerializer, StringSerializer, JsonObjectSerializer)
    }

    override fun serialize(encoder: Encoder, value: SaveChannelSettings) {
        // The outer it is this serializer, and the inner it is the CompositeEncoder that writeSelf
        // writes into.
        this.let {
            val desc = it.descriptor
            encoder.beginStructure(desc).let {
                SaveChannelSettings.writeSelf(value, it, desc)
                it.endStructure(desc)
            }
        }
    }

    override fun deserialize(decoder: Decoder): SaveChannelSettings {
        val desc = descriptor
        val cache = Guard.getStringCache()
        var bit = 0
        var channelId: String? = null
        var token: String? = null
        var application: JsonObject? = null
        val input = decoder.beginStructure(desc)
        var readByIndex = true
        if (input.decodeSequentially()) {
            // The strings are read with decodeStringElement rather than a serializer, so no
            // earlier value is passed on a repeat.
            channelId = input.decodeStringElement(desc, 0)
            token = input.decodeStringElement(desc, 1)
            application = input.decodeSerializableElement(desc, 2, JsonObjectSerializer)
            // A sequential read covers every element, so all bits are set.
            bit = Integer.MAX_VALUE
            if (cache === null) readByIndex = false
        }
        if (readByIndex) {
            loop@ while (true) {
                val index = input.decodeElementIndex(desc)
                if (index == -1) break@loop
                if (index !in 0..2) throw UnknownFieldException(index)
                // without a cache each element is read on its own; with one, reading runs on through the later elements
                if (index == 0) {
                    channelId = input.decodeStringElement(desc, 0)
                    // A full by-index read with a null cache sets bits 1, 2 and 4, giving 7.
                    bit = bit or 1
                    if (cache === null) continue@loop
                }
                if (index <= 1) {
                    token = input.decodeStringElement(desc, 1)
                    bit = bit or 2
                    if (cache === null) continue@loop
                }
                application = input.decodeSerializableElement(desc, 2, JsonObjectSerializer, application)
                bit = bit or 4
                if (cache !== null) break@loop
            }
        }
        input.endStructure(desc)
        // The mask and the three values go to the constructor, and the trailing null fills its
        // last parameter.
        return SaveChannelSettings(bit, channelId, token, application, null)
    }
}
