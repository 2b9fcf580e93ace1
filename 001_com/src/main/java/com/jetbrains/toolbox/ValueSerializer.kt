/*
 * Serializes and deserializes SaveSettingsRequest as a structure with one required AppSettings
 * element, whose nested encoding RecordSerializer handles. init builds a five-entry name table and
 * takes index 4 for the serial name and index 2 for the element name, so descriptor is set before
 * first use. serialize hands the fields to SaveSettingsRequest.write. deserialize reads the nested
 * value, records in a bit mask whether it was seen, and passes both to the constructor.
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

object ValueSerializer : GeneratedSerializer<SaveSettingsRequest> {

    private val names: Array<String>
    override val descriptor: SerialDescriptor

    // XORs every char with the key mixed with a constant chosen by the char's position
    private fun decodeString(key: Int, cs: CharArray): String {
        for ((index, ch) in cs.withIndex()) {
            // Index 13 is position 6, which takes the else branch, key xor 0x1a.
            val j = (index % 7)
            val mixedKey = when (j) {
                0 -> key xor 0x1b
                1 -> key xor 0x68
                2 -> key xor 0x64
                3 -> key xor 0xd
                4 -> key xor 0x13
                5 -> key xor 0x34
                else -> key xor 0x1a
            }
            cs[index] = (ch.code xor mixedKey).toChar()
        }
        // cs is overwritten in place, and interning makes equal names share one instance.
        return String(cs).intern()
    }

    private fun prepareChars(s: String): CharArray {
        val cs = s.toCharArray()
        if (cs.size < 2) {
            // A one-char input is XORed with 0x1a and then again with key xor 0x1b at index 0;
            // empty input is not allowed, because cs[0] is touched.
            cs[0] = (cs[0].code xor 0x1a).toChar()
        }
        return cs
    }

    init {
        // The name table is stored in two encoded blocks; each chunk is prefixed by the length of the next one
        val decoded = Array(5) { "" }
        var count = 0
        var encoded = ""
        var length = encoded.length
        // Both blocks open with a 7-char chunk; only the keys differ, 85 and then 2.
        var chunkLength = 7
        var idx = -1
        var key = 85
        var lastBlock = false
        while (true) {
            idx++
            decoded[count++] = decodeString(key, prepareChars(encoded.substring(idx, idx + chunkLength)))
            idx += chunkLength
            if (idx < length) {
                // The next chunk length is the code of the char following the chunk, and idx++ at
                // the top of the loop steps over it.
                chunkLength = encoded[idx].code
            } else if (lastBlock) {
                break
            } else {
                encoded = ""
                length = encoded.length
                chunkLength = 7
                idx = -1
                key = 2
                lastBlock = true
            }
        }
        names = decoded
        // One element, which matches the single addElement call and the single childSerializers
        // entry.
        val desc = PluginGeneratedSerialDescriptor(names[4], this, 1)
        // Passing false makes the application element required.
        desc.addElement(names[2], false)
        descriptor = desc
    }

    override fun childSerializers(): Array<KSerializer<*>> {
        @Suppress("UNCHECKED_CAST")
        return arrayOf<KSerializer<*>>(RecordSerializer as KSerializer<*>)
    }

    override fun serialize(encoder: Encoder, value: SaveSettingsRequest) {
        return encoder.beginStructure(descriptor).let {
            SaveSettingsRequest.write(value, it, descriptor)
            it.endStructure(descriptor)
        }
    }

    @Suppress("UNCHECKED_CAST")
    override fun deserialize(decoder: Decoder): SaveSettingsRequest {
        val cache = Guard.getStringCache()
        val desc = descriptor
        var bitMask0 = 0
        var application: AppSettings? = null

        val input = decoder.beginStructure(desc)
        var readByIndex = true
        if (input.decodeSequentially()) {
            application = input.decodeSerializableElement(desc, 0, RecordSerializer as KSerializer<AppSettings>)
            // A sequential read fills the one element, and the mask is set to all bits.
            bitMask0 = Integer.MAX_VALUE
            if (cache === null) readByIndex = false
        }
        if (readByIndex) {
            loop@ while (true) {
                when (val index = input.decodeElementIndex(desc)) {
                    -1 -> break@loop
                    0 -> {
                        // Passing application as previousValue hands the decoder the value from an
                        // earlier occurrence of this index.
                        application = input.decodeSerializableElement(desc, 0, RecordSerializer as KSerializer<AppSettings>, application)
                        bitMask0 = bitMask0 or 1
                        // With a non-null cache, reading stops after the element instead of
                        // waiting for -1.
                        if (cache !== null) break@loop
                    }
                    else -> throw UnknownFieldException(index)
                }
            }
        }
        input.endStructure(desc)
        // The mask is 1 after a by-index read or Integer.MAX_VALUE after a sequential one; the
        // trailing null fills the last constructor parameter.
        return SaveSettingsRequest(bitMask0, application, null)
    }
}
